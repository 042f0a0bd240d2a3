package stc.skymobi.fsm.core;

import java.util.Map;

import org.apache.commons.collections.Closure;

import stc.skymobi.fsm.MutableFSMContext;

/**
 * 一个有状态的接口，维护活动属性，该接口无意设计成业务对象的基础接口，主要还是以内部功能的附加属性。
 * 
 */
public interface SmartContext extends MutableFSMContext {

	/**
	 * 设置状态监听对象
	 * 
	 * @param listener
	 *            状态监听器
	 */
	public void setStatusListener(StatusListener listener);

	/**
	 * 尝试将当前状态机上下文设置成激活状态，如果当前已经是激活状态或已销毁，返回 false，否则返回 true
	 * 
	 * @return true 正常设置，false 已经处于激活状态或已销毁。
	 */
	public boolean setActived();

	/**
	 * 派遣事件完成后会调用此方法
	 * 
	 * @param dispatchEvent
	 *            事件分发实施
	 */
	public void endOfDispatchEvent(Closure dispatchEvent);

	/**
	 * 处理事件，如果当前正在激活状态，本方法总是能接受待处理的事件，否则本方法将负责激活该状态机并按照事件的顺序交付给状态机逐个处理。
	 * 
	 * @param event
	 *            新的事件
	 * @param dispatchEvent
	 *            事件分发实施
	 */
	public void processEvent(Object event, Closure dispatchEvent);

	/** 返回累计处于激活状态的时间，时间单位为毫秒 */
	public long getTimeToActive();

	/** 获得状态存活时间 */
	public Map<String, Long> getStateLiveTime();

	/** 设置状态存活时间 */
	public void setStateLiveTime(String stateName, long ttl);

	/**
	 * 状态监听器，用于感知上下文状态的改变
	 * 
	 */
	public interface StatusListener {
		/**
		 * 当上下文被设置成激活状态时，本方法会被触发。
		 * 
		 * @param context
		 *            上下文
		 */
		void onActive(SmartContext context);

		/**
		 * 当上下文被设置成非激活状态时，本方法被触发。
		 * 
		 * @param context
		 *            上下文
		 */
		void onUnactive(SmartContext context);
	}
}
