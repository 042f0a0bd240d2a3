package stc.skymobi.fsm.tmpl.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用来标识一个状态模板，通过这个标识，在寻找状态模板时，可以知道当前模板是否是一个<code>State</code>。
 * 这个名称，同时被作为<code>State.acceptEvent()</code>方法返回值。<br />
 * 例如，以下声明了一个名为<i>Executing</i>的状态。<br />
 * 
 * <pre>
 * &#064;StateTemplate
 * public class Executing
 * {
 * 	&#064;OnAccept
 * 	public Class&lt;?&gt; acceptStart(FiniteStateMachine fsm, FSMContext ctx, Message msg)
 * 	{
 * 		logger.debug(&quot;do started trasaction [id:{}], timeout:{}.&quot;, ctx.getTraId(), msg
 * 				.getParameters().get(Message.DEFAULT_TIMEOUT_KEY));
 * 		return null;
 * 	}
 * 
 * 	&#064;OnAccept
 * 	public Class&lt;?&gt; acceptCommand(FiniteStateMachine fsm, FSMContext ctx, Message msg)
 * 	{
 * 		logger.debug(&quot;do command trasaction [id:{}]. to end.&quot;, ctx.getTraId());
 * 		return FINISH.class;
 * 	}
 * 
 * 	&#064;OnEnter
 * 	public boolean enter(FiniteStateMachine fsm, FSMContext ctx)
 * 	{
 * 		logger.debug(&quot;do enter Executing fsm [id:{}].&quot;, ctx.getTraId());
 * 		return true;
 * 	}
 * 
 * 	&#064;OnLeave
 * 	public void leave(FiniteStateMachine fsm, FSMContext ctx)
 * 	{
 * 		logger.debug(&quot;do leave Executing fsm [id:{}].&quot;, ctx.getTraId());
 * 	}
 * }
 * </pre>
 * @see State
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface StateTemplate {
    /**
     * 是否是初始状态。<br />
     * 初始状态默认为第一个状态。
     * @return The init
     */
    boolean init() default false;
}
