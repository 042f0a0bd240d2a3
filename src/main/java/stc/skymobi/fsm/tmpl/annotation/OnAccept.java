package stc.skymobi.fsm.tmpl.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 接受一个事件。<br />
 * 接口描述为：<br />
 * Class&lt;?&gt; acceptXXX(FiniteStateMachine fsm, FSMContext ctx, YYY evt);
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnAccept {

}
