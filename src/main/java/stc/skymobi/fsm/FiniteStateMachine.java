package stc.skymobi.fsm;

import stc.skymobi.fsm.event.TimeoutEvent;

/**
 * 有限状态机接口定义
 * 
 */
public interface FiniteStateMachine {

	/**
	 * 接收新的事件
	 * 
	 * @param event
	 *            接收事件
	 */
	public void acceptEvent(Object event);

	/**
	 * 在状态机中处理一个定时事件
	 * 
	 * @param timeout
	 *            定时任务
	 * @param delayed
	 *            延迟时间
	 */
	public Runnable scheduleTimeout(TimeoutEvent timeout, long delayed);

}
