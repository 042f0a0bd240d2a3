package stc.skymobi.fsm.tmpl.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 接受到{@link TimeoutEvent}事件。<br />
 * 接口描述为：方法名随意。<br />
 * Class&lt;?&gt; xxxYYY(FiniteStateMachine fsm, FSMContext ctx);
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OnTimeout {

}
