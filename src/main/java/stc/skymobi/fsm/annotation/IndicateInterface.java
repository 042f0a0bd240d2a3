package stc.skymobi.fsm.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** 指定当前状态对象实现的状态机接口 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IndicateInterface {
	/** 指示的接口类型 */
	public Class<?> type();
}
