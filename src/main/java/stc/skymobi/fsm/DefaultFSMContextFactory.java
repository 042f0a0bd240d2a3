/*
 * Builds a DefaultFSMContext set to the configured initial state and given the bus it uses in
 * fireEventWithTimeout and destroy.
 */
package stc.skymobi.fsm;

import stc.skymobi.ebus.EventBus;

/**
 * 默认上下文工厂实现。
 */
public class DefaultFSMContextFactory implements FSMContextFactory {
	/** 初始节点的名字。*/
	private String initStateName;
	/** 事件总线。*/
	private EventBus eventBus;

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public MutableFSMContext createFSMContext(FiniteStateMachine fsm, Object event) {
		DefaultFSMContext ctx = new DefaultFSMContext(fsm);
		// The event is not consulted; every context starts in the same initial state.
		ctx.setCurrentState(this.initStateName);
		ctx.setEventBus(eventBus);
		return ctx;
	}

	public String getInitStateName() {
		return initStateName;
	}

	/** 设置起始状态。 */
	public void setInitStateName(String initStateName) {
		this.initStateName = initStateName;
	}

	/** 设置起始状态。 */
	public void setInitState(State state) {
		// Stores the name derived from the instance, the same name the repository keys it under.
		this.initStateName = FSMUtils.getStateNameOfInstance(state);
	}

	@Override
	public String toString() {
		return "DefaultFSMContextFactory [initStateName=" + initStateName + "]";
	}
}
