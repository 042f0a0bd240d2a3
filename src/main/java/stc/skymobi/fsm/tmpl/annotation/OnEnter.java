package stc.skymobi.fsm.tmpl.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 进入一个状态时。<br />
 * 接口描述为：<br />
 * boolean enterXXX(FiniteStateMachine fsm, FSMContext ctx);<br />
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnEnter {

}
