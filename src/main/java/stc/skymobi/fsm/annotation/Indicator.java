/*
 * Runtime-retained annotation carrying one string key, readable through reflection.
 */
package stc.skymobi.fsm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 指示键 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Indicator {
	public String key();
}
