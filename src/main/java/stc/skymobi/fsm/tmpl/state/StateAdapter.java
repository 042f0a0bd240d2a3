/*
 * Adapts a plain object to State by holding reflective Method handles for each callback and
 * invoking them on the target. TemplateStatesFactory fills it through the setters, which allow one
 * enter, one leave and one timeout method, plus one accept method per event type. acceptEvent
 * dispatches an event by its class hierarchy and returns the next state's name, which is the
 * simple name of the Class the handler returns. Handler failures are logged rather than
 * propagated.
 */
package stc.skymobi.fsm.tmpl.state;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.fsm.FSMContext;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.State;
import stc.skymobi.fsm.event.TimeoutEvent;

/**
 * FSM 状态适配器。
 * 用于将一个POJO适配为<code>State</code>状态。
 * 这些POJO内，标有<code>@OnXXXXX</code>的方法，会根据其实现被映射到<code>State</code>中去。
 * 
 * @see State
 * 
 */
public class StateAdapter implements State {
    /**
     * A null class gives null. Nested classes Outer.Executing and Other.Executing both map to
     * "Executing".
     */
    public static String innerClassToName(Class<?> c) {
        return null != c ? c.getSimpleName() : null;
    }

    private final static Logger logger = LoggerFactory.getLogger(StateAdapter.class);

    /** 原始类目标 */
    private Object target;

    /** 进入时调用的方法 */
    private Method methodOfEnter = null;

    /** 离开时调用的方法 */
    private Method methodOfLeave = null;

    /** 超时时调用的方法 */
    private Method methodOfTimeout = null;

    /** 接受某类事件时调用的方法。对应某个特定类型的事件。 */
    private Map<Class<?>, Method> methodsOfAccepts = new HashMap<Class<?>, Method>();

    /** 状态名称 */
    private String name;

    public String getName() {
        return name;
    }

    public void setNameOfClass(Class<?> c) {
        this.name = innerClassToName(c);
    }

    public Method getMethodOfTimeout() {
        return methodOfTimeout;
    }

    /**
     * The enter, leave and timeout setters each accept only one method. setAccessible lets private
     * template methods be invoked.
     */
    public void setMethodOfTimeout(Method methodOfTimeout) {
        if (null != this.methodOfTimeout) {
            throw new RuntimeException("more than one timeout method.");
        }
        this.methodOfTimeout = methodOfTimeout;
        this.methodOfTimeout.setAccessible(true);
    }

    public Method getMethodOfEnter() {
        return methodOfEnter;
    }

    public void setMethodOfEnter(Method methodOfEnter) {
        if (null != this.methodOfEnter) {
            throw new RuntimeException("more than one enter method.");
        }
        this.methodOfEnter = methodOfEnter;
        this.methodOfEnter.setAccessible(true);
    }

    public Method getMethodOfLeave() {
        return methodOfLeave;
    }

    public void setMethodOfLeave(Method methodOfLeave) {
        if (null != this.methodOfLeave) {
            throw new RuntimeException("more than one leave method.");
        }
        this.methodOfLeave = methodOfLeave;
        this.methodOfLeave.setAccessible(true);
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    /**
     * @param c
     *            事件类型
     * @param methodOfAccept
     *            方法。<strong>一种事件只能对应一个方法</strong>
     */
    public void addMethodOfAccept(Class<?> c, Method methodOfAccept) {
        // Access is granted before the duplicate check, so a rejected method is still made
        // accessible.
        methodOfAccept.setAccessible(true);
        if (null != methodsOfAccepts.get(c)) {
            throw new RuntimeException("more than one accept method for [" + c + "].");
        }
        methodsOfAccepts.put(c, methodOfAccept);
    }

    /**
     * Only the keys are returned, in HashMap order, which is unspecified.
     */
    public Class<?>[] getAcceptedEventTypes() {
        return methodsOfAccepts.keySet().toArray(new Class<?>[] {});
    }

    private Method getMethodOf(Class<?> c) {
        if (null == c) {
            return null;
        }
        Method m = methodsOfAccepts.get(c);
        if (null != m) {
            return m;
        }
        Class<?>[] intfs = c.getInterfaces();
        for (Class<?> intf : intfs) {
            m = methodsOfAccepts.get(intf);
            if (null != m) {
                return m;
            }
        }
        return getMethodOf(c.getSuperclass());
    }

    private String onTimeout(FiniteStateMachine fsm, FSMContext ctx, TimeoutEvent event)
            throws Exception {
        // An inactive (stale) timeout keeps the current state by returning this state's own name.
        // An active one clears the timer first and then asks the timeout method for the next
        // state.
        if (ctx.isTimeoutActive(event)) {
            ctx.clearTimer();
            if (null != methodOfTimeout) {
                Class<?> nextStateClass = (Class<?>) methodOfTimeout.invoke(target, fsm, ctx);
                return innerClassToName(nextStateClass);
            }
            else {
                logger.warn("can not found method for timeout event, stop ctx");
                return null;
            }

        }
        else {
            return name;
        }
    }

    @Override
    public String acceptEvent(FiniteStateMachine fsm, FSMContext ctx, Object event) {
        try {
            if (null == event) {
                return null;
            }
            if (event instanceof TimeoutEvent) {
                return onTimeout(fsm, ctx, (TimeoutEvent) event);
            }
            Class<?> c = event.getClass();
            Method m = getMethodOf(c);
            if (null == m) {
                logger.warn("can not found accept method for type {}, just ignore", c);
                return null;
            }
            // The timer is cancelled before the handler runs, even if the handler then throws.
            ctx.cancelTimer();
            // If the handler returns null, the result is a null state name.
            Class<?> nextStateClass = (Class<?>) m.invoke(target, fsm, ctx, event);
            return innerClassToName(nextStateClass);
        }
        catch (Exception e) {
            logger.error("acceptEvent:", e);
            return null;
        }
    }

    @Override
    public boolean enter(FiniteStateMachine fsm, FSMContext ctx) {
        try {
            if (null == methodOfEnter) {
                return true;
            }
            // A null Boolean result causes an unboxing exception, which is caught, so enter
            // returns false. Having no enter method counts as success.
            return ((Boolean) methodOfEnter.invoke(target, fsm, ctx)).booleanValue();
        }
        catch (Exception e) {
            logger.error("enter:", e);
            return false;
        }

    }

    @Override
    public void leave(FiniteStateMachine fsm, FSMContext ctx) {
        try {
            if (null == methodOfLeave) {
                return;
            }
            // Exceptions from the leave method are logged and swallowed.
            methodOfLeave.invoke(target, fsm, ctx);
        }
        catch (Exception e) {
            logger.error("leave:", e);
        }
    }

    @Override
    public String toString() {
        // This returns null until setNameOfClass has been called.
        return name;
    }
}
