/*
 * Runtime-retained annotation whose name element names a state, readable through reflection.
 */
package stc.skymobi.fsm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 声明一个状态，用来指定该状态的名字 */
@Retention(RetentionPolicy.RUNTIME)
public @interface StateDescription {
	public String name();
}
