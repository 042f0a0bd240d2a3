package stc.skymobi.fsm;

import java.util.List;
import java.util.concurrent.ExecutorService;

import stc.skymobi.fsm.event.TimeoutEvent;
import stc.skymobi.util.MutablePropertyable;

/**
 * 状态机会话数据的相关接口
 *
 */
public interface FSMContext extends MutablePropertyable {

	/** 返回当前状态的名字 */
	String getCurrentState();

	/** 返回创建时间戳（毫秒数） */
	long getCreateTime();

	/** 返回最后更新时间戳（毫秒数） */
	long getLastModify();

	/** 获得结束原因 */
	Object getEndReason();

	/** 设置结束原因 */
	void setEndReason(Object endReason);

	/** 启动一个延时事件，在延迟时间后触发 */
	void startTimer(TimeoutEvent event, long delayed);

	/** 取消当前活动的定时器 */
	void cancelTimer();

	/** 清除当前活动的定时器 */
	void clearTimer();

	/**
	 * 判断给定事件是否为有效的定时任务
	 * 
	 * @param timeout
	 *            定时任务事件
	 * @return true 有效，false 无效
	 */
	boolean isTimeoutActive(TimeoutEvent timeout);

	/** 返回标识 */
	Object getKey();

	/** 返回状态机的快照 */
	Object getSnapshot();

	/** 获得状态内部服务线程池 */
	ExecutorService getService();

	/** 销毁会话，返回尚未来得及处理的事件列表，没有待处理事件时可能返回 null。 */
	List<Object> destroy();

	/**
	 * 发起事件，在指定的延时后由定时器触发
	 * 
	 * @param event
	 *            定时任务事件
	 * @param delay
	 *            延迟执行的时间
	 * @param eventName
	 *            触发事件的名字
	 * @param parameters
	 *            触发事件的参数
	 */
	void fireEventWithTimeout(final TimeoutEvent event, long delay,
			final String eventName, final Object... parameters);

	/**
	 * 查询会话是否已经销毁。
	 * 
	 * @return true，该会话已经被销毁了，false，正常会话。
	 * */
	boolean isDestroyed();

	/**
	 * 获得会话的存活时间，时间单位为毫秒
	 */
	long getTimeToLive();
}
