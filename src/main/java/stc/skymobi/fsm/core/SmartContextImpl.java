/*
 * Serializes event handling per context. processEvent queues the event, and only the caller that
 * flips the active flag from false to true submits a task to the service. That task dispatches one
 * pending event, and the dispatcher is expected to call endOfDispatchEvent afterwards, which
 * clears the flag and rearms if more events are queued. So at most one event per context is in
 * flight at a time. Active intervals are summed for getTimeToActive and reported to an optional
 * listener, and destroy deactivates the context and returns the events still queued.
 */
package stc.skymobi.fsm.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.Closure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.fsm.DefaultFSMContext;
import stc.skymobi.fsm.FiniteStateMachine;

/**
 * 智能状态机会话实现类
 * 
 */
public class SmartContextImpl extends DefaultFSMContext implements SmartContext {

	private static final Logger LOG = LoggerFactory.getLogger(SmartContextImpl.class);
	/** 工作队列中未处理的事件 */
	private final Queue<Object> _pendingEvents = new ConcurrentLinkedQueue<Object>();
	/** 控制激活的原子对象 */
	private final AtomicBoolean _isActive = new AtomicBoolean(false);
	/** 状态监听器对象 */
	private SmartContext.StatusListener _statusListener = null;
	/** 上次激活开始时间 */
	private volatile long _lastActiveTime;
	/** 累计激活时间 */
	private final AtomicLong _activeTime = new AtomicLong(0);
	/** 状态的生存时间 */
	private final Map<String, Long> _stateLiveTime = new HashMap<String, Long>();

	public SmartContextImpl(FiniteStateMachine fsm) {
		super(fsm);
	}

	@Override
	public List<Object> destroy() {
		// Deactivating first adds the last active interval to the total and notifies the listener
		// before the base context is torn down.
		setUnactive();
		super.destroy();
		// Returns null rather than an empty list when nothing is pending.
		if (!_pendingEvents.isEmpty()) {
			List<Object> ret = new ArrayList<Object>(_pendingEvents);
			_pendingEvents.clear();
			return ret;
		} else {
			return null;
		}
	}

	/**
	 * 在当前状态上下文中，依次弹出队列头部待处理的事件。
	 * 
	 * @return 返回等待处理的事件，如果事件队列已经处理完毕，返回 null 表示不再有待处理的事件。
	 */
	private Object popPendingEvent() {
		if (isDestroyed())
			return null;
		return _pendingEvents.poll();
	}
	/**
	 * 将当前等待处理的事件放入队列
	 * @param event 待处理的事件
	 */
	private void pushPendingEvent(Object event) {
		if (!isDestroyed())
			_pendingEvents.add(event);
		else {
			LOG.warn("ctx {} of {} already destroy, ignore pending event {} ",this,fsm,event);
		}
	}
	/**
	 * 判断等待处理的事件队列中是否存在待处理的事件。
	 */
	private boolean hasPendingEvent() {
		if (isDestroyed())
			return false;
		return !_pendingEvents.isEmpty();
	}

	private void dispatchPendingEvent(final Closure dispatchEvent) {
		Object nextEvent = popPendingEvent();
		// An empty queue ends the active period, then rechecks for an event pushed meanwhile;
		// otherwise the event is dispatched and the context stays active until endOfDispatchEvent.
		if (null != nextEvent)
			dispatchEvent.execute(nextEvent);
		else
			endOfDispatchEvent(dispatchEvent);
	}

	private void schedulePendingEvent(final Closure dispatchEvent) {
		getService().submit(new Runnable() {
			public void run() {
				dispatchPendingEvent(dispatchEvent);
			}
		});
	}

	private void checkIfSchedulePendingEvent(Closure dispatchEvent) {
		// The queue is checked first so that an idle context with nothing to do is not activated.
		// The compareAndSet in setActived then lets only one of several concurrent callers
		// schedule the task.
		if (hasPendingEvent() && setActived())
			schedulePendingEvent(dispatchEvent);
	}

	@Override
	public boolean setActived() {
		if (isDestroyed())
			return false;
		// Of two threads racing here, only one gets true and becomes the dispatcher.
		boolean ret = _isActive.compareAndSet(false, true);
		if (ret) {
			_lastActiveTime = System.currentTimeMillis();
			if (null != _statusListener)
				try {
					_statusListener.onActive(this);
				} catch (Exception e) {
					LOG.warn("throw exception when invoke this.statusListener.onActive", e);
				}
		}
		return ret;
	}

	@Override
	public void setStateLiveTime(String stateName, long ttl) {
		_stateLiveTime.put(stateName, ttl);
	}

	private void setUnactive() {
		if (_isActive.compareAndSet(true, false)) {
			// Example: activated at 1000 ms and deactivated at 1250 ms adds 250 to the accumulated
			// active time.
			_activeTime.addAndGet(System.currentTimeMillis() - _lastActiveTime);
			if (null != _statusListener)
				try {
					_statusListener.onUnactive(this);
				} catch (Exception e) {
					LOG.warn("throw exception when invoke this.statusListener.onUnactive", e);
				}
		}
	}

	public void endOfDispatchEvent(Closure dispatchEvent) {
		// The flag is cleared before the queue is rechecked. An event pushed while the context was
		// active saw setActived fail, so without this recheck it would wait for the next
		// processEvent.
		setUnactive();
		checkIfSchedulePendingEvent(dispatchEvent);
	}

	public void processEvent(Object event, Closure dispatchEvent) {
		pushPendingEvent(event);
		checkIfSchedulePendingEvent(dispatchEvent);
	}

	public void setStatusListener(SmartContext.StatusListener listener) {
		_statusListener = listener;
	}

	public long getTimeToActive() {
		return _activeTime.get();
	}

	public Map<String, Long> getStateLiveTime() {
		// Callers get a read-only view that still reflects later setStateLiveTime calls.
		return Collections.unmodifiableMap(_stateLiveTime);
	}
}
