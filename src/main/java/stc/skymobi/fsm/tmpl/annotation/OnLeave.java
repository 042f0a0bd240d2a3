package stc.skymobi.fsm.tmpl.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 离开一个状态时。<br />
 * 接口描述为：<br />
 * void leaveXXX(FiniteStateMachine fsm, FSMContext ctx);
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnLeave {

}
