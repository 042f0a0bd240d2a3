/*
 * Turns annotated template objects into State instances. A registered object counts as a source if
 * its own class carries @StateTemplate. Each @StateTemplate class nested in its class or
 * superclasses is also instantiated, with the object as the enclosing instance. Each source
 * becomes a StateAdapter whose callbacks are found by annotation across its whole class hierarchy,
 * and which is named after its simple class name. createStates puts the init template first and
 * keeps the others in discovery order.
 */
package stc.skymobi.fsm.tmpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.fsm.FSMContext;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.State;
import stc.skymobi.fsm.StatesFactory;
import stc.skymobi.fsm.tmpl.annotation.OnAccept;
import stc.skymobi.fsm.tmpl.annotation.OnEnter;
import stc.skymobi.fsm.tmpl.annotation.OnLeave;
import stc.skymobi.fsm.tmpl.annotation.OnTimeout;
import stc.skymobi.fsm.tmpl.annotation.StateTemplate;
import stc.skymobi.fsm.tmpl.state.StateAdapter;

/**
 * 提供Fsm中的状态列表
 * 状态列表来源于一个或多个提供模板的类。
 * 其<code>state</code>通过<code>StateAdapter</code>实现。
 * 
 */
public class TemplateStatesFactory implements StatesFactory{
    private final static Logger logger = LoggerFactory.getLogger(TemplateStatesFactory.class);
    /**
     * setTemplate appends to this list, while setTemplateCollection replaces everything added so
     * far.
     */
    private List<Object> templates = new ArrayList<Object>();

    /**
     * @param template
     *            the template to set
     */
    public void setTemplate(Object template) {
        this.templates.add(template);
    }

    /**
     * @param templates
     *            the templates to set
     */
    public void setTemplateCollection(Collection<Object> templates) {
        this.templates.clear();
        this.templates.addAll(templates);
    }

    /**
     * 获取类中的所有方法列表。
     * 一直找到声明<code> Object</code> 为止。
     */
    public static Method[] getAllMethodsOfClass(Class<?> cls) {
        // Each superclass's declared methods, private ones included, are prepended. The result
        // runs from the topmost ancestor below Object down to cls. An annotated override and its
        // annotated overridden method therefore both reach processMethod.
        Method[] methods = new Method[] {};
        for (Class<?> itr = cls; null != itr && !itr.equals(Object.class); itr = itr.getSuperclass()) {
            methods = ArrayUtils.addAll(itr.getDeclaredMethods(), methods);
        }
        return methods;
    }

    /**
     * This is the enter, leave and timeout signature. The first parameter must be exactly
     * FiniteStateMachine; the second may be FSMContext or any subtype.
     */
    private boolean checkParams(Class<?>[] params) {
        return 2 == params.length && FiniteStateMachine.class.equals(params[0])
                && FSMContext.class.isAssignableFrom(params[1]);
    }

    /**
     * Only the first annotation found, checked in the order OnEnter, OnLeave, OnAccept, OnTimeout,
     * is applied. A bad signature is logged and skipped. A second method for the same callback
     * makes the StateAdapter setter throw.
     */
    private void processMethod(StateAdapter state, Method m) {
        OnEnter spe = m.getAnnotation(OnEnter.class);
        OnLeave spl = m.getAnnotation(OnLeave.class);
        OnAccept spa = m.getAnnotation(OnAccept.class);
        OnTimeout spt = m.getAnnotation(OnTimeout.class);
        Class<?>[] params = m.getParameterTypes();
        if (null != spe) {
            if (checkParams(params)) {
                state.setMethodOfEnter(m);
            } else {
                logger.error("method {} mismatch params, can't used as OnEnter method", m);
            }
            return;
        }

        if (null != spl) {
            if (checkParams(params)) {
                state.setMethodOfLeave(m);
            } else {
                logger.error("method {} mismatch params, can't used as OnLeave method", m);
            }
            return;
        }
        // The third parameter type is the dispatch key. For example, acceptStart(fsm, ctx,
        // Message) is registered under Message.class.
        if (null != spa) {
            if (3 == params.length && FiniteStateMachine.class.equals(params[0])
                    && FSMContext.class.isAssignableFrom(params[1])) {
                state.addMethodOfAccept(params[2], m);
            } else {
                logger.warn("method {} mismatch params, can't used as OnAccept method", m);
            }
            return;
        }
        if (null != spt) {
            if (checkParams(params)) {
                state.setMethodOfTimeout(m);
            } else {
                logger.error("method {} mismatch params, can't used as OnTimeout method", m);
            }
            return;
        }
    }

    private boolean isStateTemplate(Class<?> c) {
        return null != c.getAnnotation(StateTemplate.class);
    }

    private boolean isInitState(Class<?> c) {
        return null != c.getAnnotation(StateTemplate.class)
                && c.getAnnotation(StateTemplate.class).init();
    }

    /**
     * 对内置类创建实例。
     */
    private Object createInnerInstance(Class<?> inner, Object outer) throws Exception {
        // The first declared constructor is called with outer as its only argument. That fits an
        // inner class whose sole constructor takes the enclosing instance. Any other constructor
        // shape throws, and createStates logs the failure.
        Constructor<?> ctor = inner.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        return ctor.newInstance(outer);
    }

    /**
     * 在对象中寻找<code>@OnXXX</code>标识，用以映射。
     */
    private State processTemplate(Object template) throws Exception {
        StateAdapter state = new StateAdapter();
        state.setTarget(template);

        Class<?> c = template.getClass();

        Method[] methods = getAllMethodsOfClass(c);
        for (Method m : methods) {
            if (logger.isDebugEnabled()) {
                logger.debug("process method " + m);
            }
            processMethod(state, m);
        }
        // The state's name comes from the template class's simple name.
        state.setNameOfClass(c);
        return state;
    }

    @Override
    public State[] createStates() {
        List<Object> sources = new ArrayList<Object>();
        for (Object outer : templates) {
            // One object can be a state itself and also a container of nested state classes.
            if (isStateTemplate(outer.getClass())) {
                sources.add(outer);
            }

            Class<?> eachCls = outer.getClass();
            // The walk stops at Object. Nested templates declared in superclasses are created with
            // the same outer object.
            while (!eachCls.equals(Object.class)) {
                for (Class<?> c : eachCls.getDeclaredClasses()) {
                    if (isStateTemplate(c)) {
                        try {
                            sources.add(createInnerInstance(c, outer));
                        }
                        catch (Exception e) {
                            logger.error("createInnerInstance:", e);
                        }
                    }
                }
                eachCls = eachCls.getSuperclass();
            }
        }
        boolean isInitStateDefined = false;
        List<State> ret = new ArrayList<State>();
        for (Object template : sources) {
            if (logger.isDebugEnabled()) {
                logger.debug(template.getClass() + " is state template. try generate state");
            }
            State state = null;
            // Exceptions from processTemplate, including the RuntimeException a StateAdapter
            // setter throws on duplicate callbacks, are logged here, and that template yields no
            // state.
            try {
                state = processTemplate(template);
            }
            catch (Exception e) {
                logger.error("processTemplate:", e);
            }
            if (null != state) {
                if (isInitState(template.getClass())) {
                    if (isInitStateDefined) {
                        // A second init template is not caught here, so it aborts createStates
                        // entirely.
                        throw new RuntimeException("more than one init state template.");
                    }
                    isInitStateDefined = true;
                    // The init state goes to index 0 and the rest keep discovery order. With
                    // templates [A, B(init), C], the result is [B, A, C].
                    ret.add(0, state);
                    continue;
                }
                ret.add(state);

            }
        }
        // Without an init template, the first discovered state stays at index 0 and is used as the
        // initial state.
        if (!isInitStateDefined) {
            logger.warn("Non Init State defined, just use first State as init state.");
        }
        return ret.toArray(new State[ret.size()]);
    }
}
