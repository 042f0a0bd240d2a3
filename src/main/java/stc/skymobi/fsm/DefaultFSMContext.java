/*
 * Holds one transaction's state name, key, executor, snapshot and timing, and tracks timeouts with
 * a stamp counter. startTimer stamps an event and keeps the canceler returned by the machine's
 * scheduleTimeout. Each state change runs cancelTimer, which also bumps the stamp, so
 * isTimeoutActive rejects timeouts from an earlier state. destroy marks the context dead, after
 * which setCurrentState throws, and may post a destroy event carrying the context itself.
 */
package stc.skymobi.fsm;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.event.TimeoutEvent;
import stc.skymobi.util.DefaultPropertiesSupport;

/**
 * 默认的上下文实现。
 */
public class DefaultFSMContext extends DefaultPropertiesSupport implements
		MutableFSMContext {
	/** 上下文创建时间。*/
	protected final long createTime = System.currentTimeMillis();
	/** 上次最后一次使用此上下文的时间。*/
	protected long lastModify = System.currentTimeMillis();
	/** 当前状态机。*/
	protected final FiniteStateMachine fsm;
	/** 当前节点名字。*/
	private String currentStateName;
	/** 事务结束原因。*/
	private Object reason;
	/** 上下文关联的key。*/
	private Object key;
	private Object snapshot;
	/** 超时任务的标志。*/
	private int stamp;
	/** 运行时线程池。*/
	private final AtomicReference<ExecutorService> serviceRef = new AtomicReference<ExecutorService>();
	/** 定时器。*/
	private Runnable canceler = null;
	/** 事件总线。*/
	private EventBus eventBus;
	/** 此上下文是否可用。*/
	private final AtomicBoolean alive = new AtomicBoolean(true);
	/** 销毁的消息事件。*/
	private String eventOfDestroy = null;
	
	public String getEventOfDestroy() {
		return eventOfDestroy;
	}

	@Override
	public void setEventOfDestroy(String eventOfDestroy) {
		this.eventOfDestroy = eventOfDestroy;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	/** 构造函数。*/
	public DefaultFSMContext(FiniteStateMachine fsm) {
		super();
		this.fsm = fsm;
	}

	@Override
	public String getCurrentState() {
		return currentStateName;
	}

	@Override
	public void setCurrentState(String stateName) {
		if (isDestroyed()) {
			throw new RuntimeException("invalid call setCurrentState method for dead Context");
		}
		// Compared by reference, so an equal but distinct string still counts as a change and
		// cancels the timer.
		if (currentStateName != stateName) {
			cancelTimer();
			this.currentStateName = stateName;
			lastModify = System.currentTimeMillis();
		}
	}

	@Override
	public List<Object> destroy() {
		// lastModify is frozen here, which fixes getTimeToLive for a dead context.
		alive.set(false);
		this.snapshot = null;
		serviceRef.set(null);
		this.lastModify = System.currentTimeMillis();
		if (null != eventBus && null != eventOfDestroy) {
			eventBus.fireEvent(eventOfDestroy, this);
		}
		return null;
	}

	@Override
	public Object getEndReason() {
		return this.reason;
	}

	@Override
	public void setEndReason(Object reason) {
		this.reason = reason;
	}

	@Override
	public void setKey(Object key){
		this.key = key;
	}

	@Override
	public void setService(ExecutorService service) {
		serviceRef.set(service);
	}

	@Override
	public void setSnapshot(Object snapshot) {
		this.snapshot = snapshot;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public ExecutorService getService() {
		return serviceRef.get();
	}

	@Override
	public Object getSnapshot() {
		return snapshot;
	}

	@Override
	public void cancelTimer() {
		if (null != canceler) {
			canceler.run();
			canceler = null;
		}
		// Bumped even with no canceler. Example: stamp is 3 after startTimer, a state change makes
		// it 4, so a timeout stamped 3 that was already emitted is no longer active.
		++stamp;
	}

	@Override
	public void clearTimer() {
		// Forgets the canceler without running it, leaving the registered timeout in place.
		canceler = null;
	}

	@Override
	public void startTimer(TimeoutEvent event, long delay) {
		// Each timer takes a new stamp, so only the latest started timeout matches
		// isTimeoutActive.
		event.setStamp(++stamp);
		canceler = fsm.scheduleTimeout(event, delay);
	}

	@Override
	public boolean isTimeoutActive(TimeoutEvent event) {
		return event.getStamp() == stamp;
	}

	@Override
	public long getCreateTime() {
		return this.createTime;
	}

	@Override
	public long getLastModify() {
		return this.lastModify;
	}

	@Override
	public void fireEventWithTimeout(TimeoutEvent tm, long timeout, String event, Object... args) {
		// A timeout of zero or less fires the event with no timer. The timer starts first, so a
		// reply that changes state while the event is fired cancels it.
		if (timeout > 0) {
			startTimer(tm, timeout);
		}
		if (null != eventBus && null != event) {
			eventBus.fireEvent(event, args);
		}
	}

	@Override
	public boolean isDestroyed() {
		return !alive.get();
	}

	@Override
	public long getTimeToLive() {
		// Example: created at 1000 and destroyed at 1500 gives 500 from then on; while alive it
		// grows with the clock.
		return isDestroyed() ? lastModify - createTime : System.currentTimeMillis() - createTime;
	}
}
