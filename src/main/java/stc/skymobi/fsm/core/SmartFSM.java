/*
 * An abstract state-machine engine that routes each incoming event to a per-key context and moves
 * that context through states taken from a StateRepository. acceptEvent maps an event to a key
 * through keyFactory. If no context exists for the key, initeventAcceptor and a busy check decide
 * whether to create one; a new context is stored in contextHolder and initContext runs on
 * workService. Events for an existing context go through processEvent, which calls back into
 * dispatchEvent to run leave/enter, publish state-change snapshots and remove the context when it
 * ends. A one-thread innerService owns timeout bookkeeping and the end-reason and time histograms,
 * checks timeouts periodically and shrinks workService's core size; start and stop register and
 * remove JMX beans and shut down both executors.
 */
package stc.skymobi.fsm.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ObjectName;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.MBeanExporter;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.ContextKeyFactory;
import stc.skymobi.fsm.FSMContext;
import stc.skymobi.fsm.FSMDashboard;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.MutableFSMContext;
import stc.skymobi.fsm.State;
import stc.skymobi.fsm.StateRepository;
import stc.skymobi.fsm.annotation.IndicateInterface;
import stc.skymobi.fsm.annotation.Indicator;
import stc.skymobi.fsm.event.TimeoutEvent;

/**
 * Subclasses supply only createFSMContext. keyFactory, initeventAcceptor, initStateName and
 * stateRepository must be set before events arrive, because acceptEvent and dispatchEvent use them
 * without null checks.
 */
public abstract class SmartFSM implements FiniteStateMachine {

	private static final Logger logger = LoggerFactory.getLogger(SmartFSM.class);

	/**
	 * Live contexts keyed by the value from keyFactory. Caller threads, the timer thread and
	 * worker threads all touch this map, and putIfAbsent in acceptEvent keeps it at one context
	 * per key.
	 */
	private final Map<Object, SmartContext> contextHolder = new ConcurrentHashMap<Object, SmartContext>();
	/**
	 * Pending timeout events mapped to an absolute expiry in epoch milliseconds; it is written
	 * only by tasks running on innerService.
	 */
	private final Map<TimeoutEvent, Long> timeoutHolder = new HashMap<TimeoutEvent, Long>();
	private final String name;
	private final int fsmId;
	/**
	 * Cleared only by stop; within this class only isRunning reads it.
	 */
	private volatile boolean running = true;
	private volatile ContextKeyFactory keyFactory;
	private volatile Predicate initeventAcceptor;
	private volatile String initStateName;
	private volatile StateRepository stateRepository;
	private final ThreadPoolExecutor workService; // for customer processing
	private final ScheduledThreadPoolExecutor innerService; // internal use only
	private volatile EventBus eventBus;
	private volatile String eventStateChanged;
	private volatile boolean logStateChanged = true;
	/**
	 * When non-null, it is handed to every new context through setEventOfDestroy in
	 * createSmartContext.
	 */
	private volatile String eventOfDestroyContext = null;

	/**
	 * Upper bound for workService's maximum size and the cap on core-size growth in
	 * incActiveJobCount; its value of 100 is read by the constructor as the initial maximum.
	 */
	private volatile int executorPoolSizeLimit = 100;

	/**
	 * Number of contexts in contextHolder: raised after a successful putIfAbsent and lowered only
	 * when removeContext actually removes the entry.
	 */
	private final AtomicInteger totalJobCount = new AtomicInteger(0);
	/**
	 * Contexts that have reported onActive without a matching onUnactive; the busy check and pool
	 * sizing depend on it.
	 */
	private final AtomicInteger activeJobCount = new AtomicInteger(0);
	private final AtomicInteger largestActiveJobCount = new AtomicInteger(0);
	/**
	 * Peak active count since the last periodic reset, which also sets the core size that reset
	 * shrinks to.
	 */
	private final AtomicInteger periodLargestActiveJobCount = new AtomicInteger(0);
	private volatile boolean checkBusy = true;
	/**
	 * With checkBusy on, a new context is refused once activeJobCount reaches this value.
	 */
	private volatile int busyThreshold = 200;
	/**
	 * Receives each event refused by the busy check; when it is null, the refusal is only logged.
	 */
	private volatile Closure busyHandler = null;
	/**
	 * Turns a context into the snapshot bean sent on the event bus; it is used only while
	 * logStateChanged is true.
	 */
	private volatile Transformer snapshotFactory = null;

	/**
	 * Contexts created and submitted for initialisation.
	 */
	private final AtomicInteger dealHandledCount = new AtomicInteger(0);
	/**
	 * Calls to removeContext, which serve as the divisor for both dashboard averages.
	 */
	private final AtomicInteger dealCompletedCount = new AtomicInteger(0);
	/**
	 * Events refused by checkIfExceedLimit.
	 */
	private final AtomicInteger dealBypassCount = new AtomicInteger(0);

	/**
	 * Period in milliseconds of the timeout scan; the same value is used as its initial delay.
	 */
	private long intervalOfCheckTimeoutEvent = 50L;
	private ScheduledFuture<?> futureOfCheckTimeoutEvent = null;
	/**
	 * Period in milliseconds of resetLargestActiveJobCount.
	 */
	private long intervalOfAdjustExecutorCorePoolSize = 1000L;
	private ScheduledFuture<?> futureOfAdjustExecutorCorePoolSize = null;

	/**
	 * -1 and Integer.MAX_VALUE are the "nothing recorded yet" values that updateAllDealStatistics
	 * replaces with the first completed context's times.
	 */
	private volatile long dealLargestTimeToLive = -1L;
	private volatile long dealLargestTimeToActive = -1L;
	private volatile long dealSmallestTimeToLive = Integer.MAX_VALUE;
	private volatile long dealSmallestTimeToActive = Integer.MAX_VALUE;
	/**
	 * Sums of all completed contexts' times; the dashboard divides them by dealCompletedCount.
	 */
	private final AtomicLong dealTotalTimeToLive = new AtomicLong(0);
	private final AtomicLong dealTotalTimeToActive = new AtomicLong(0);

	/**
	 * Maps a duration to a histogram bucket key; a null key means the value is not counted. A
	 * tuple keeps whichever transformer was set when that tuple was first created.
	 */
	private volatile Transformer transformerOfTTL = null;
	private volatile Transformer transformerOfTTA = null;
	/**
	 * Completion counts per end reason keyed by reason.toString(); it is touched only on
	 * innerService.
	 */
	private final Map<Object, AtomicLong> erCounters = new HashMap<Object, AtomicLong>();

	/**
	 * Holds the transformer that buckets times for one end reason or one state, together with the
	 * count for each bucket key it has produced.
	 */
	private static class ERTuple {
		Transformer trans;
		Map<Object, AtomicLong> counter = new HashMap<Object, AtomicLong>();
	}

	/**
	 * Keyed by reason.toString() for the first two maps and by state name for the state-aware one;
	 * they are accessed only on innerService.
	 */
	private final Map<String, ERTuple> erTuplesOfTTL = new HashMap<String, ERTuple>();
	private final Map<String, ERTuple> erTuplesOfTTA = new HashMap<String, ERTuple>();
	private final Map<String, ERTuple> erTuplesOfStateAwareTTL = new HashMap<String, ERTuple>();

	private volatile MBeanExporter mbeanExporter = null;
	private volatile String objectNamePrefix;
	/**
	 * Names that registerMBean actually registered, so that unregisterAllMBean can remove exactly
	 * those.
	 */
	private final List<ObjectName> objectNameList = new ArrayList<ObjectName>();

	/**
	 * Example: prefix "stc.skymobi:type=smartfsm,name=a,id=1" with suffix "module=fsm" gives
	 * "stc.skymobi:type=smartfsm,name=a,id=1,module=fsm".
	 */
	private String createObjectName(String suffix) {
		return objectNamePrefix + "," + suffix;
	}

	/**
	 * Example: reason "x" and suffix "category=all" give
	 * "<prefix>,module=deal,result=x,category=all".
	 */
	private String createObjectNameForDeal(Object reason, String suffix) {
		return objectNamePrefix + ",module=deal,result=" + reason.toString() + "," + suffix;
	}

	/**
	 * createSmartContext installs this listener on each context. Every onActive raises
	 * activeJobCount and may grow the core pool; every onUnactive lowers the count but leaves the
	 * pool alone.
	 */
	private final SmartContext.StatusListener ctxStatusListener = new SmartContext.StatusListener() {
		@Override
		public void onActive(SmartContext ctx) {
			incActiveJobCount();
		}

		@Override
		public void onUnactive(SmartContext ctx) {
			decActiveJobCount();
		}
	};

	/**
	 * Does nothing when no exporter is set. Any failure, including a malformed name, is logged and
	 * the name is not recorded, so start continues with the remaining beans.
	 */
	private void registerMBean(String on, Object mbean) {
		MBeanExporter exporter = mbeanExporter;
		if (null != exporter) {
			try {
				ObjectName objectName = new ObjectName(on);
				exporter.registerManagedResource(mbean, objectName);
				objectNameList.add(objectName);
			} catch (Exception e) {
				logger.error("registerMBean", e);
			}
		}
	}

	/**
	 * Unregisters through the exporter's MBeanServer. A failure for one name is logged and the
	 * loop moves on, and the list is cleared afterwards.
	 */
	private void unregisterAllMBean() {
		MBeanExporter exporter = mbeanExporter;
		if (null != exporter) {
			for (ObjectName on : objectNameList) {
				try {
					exporter.getServer().unregisterMBean(on);
				} catch (Exception e) {
					logger.error("unregisterAllObjectName:", e);
				}
			}
			objectNameList.clear();
		}
	}

	/**
	 * Both executors are built and both periodic jobs are scheduled here, so timeout scanning and
	 * pool adjustment run from construction, before start is called.
	 */
	public SmartFSM(final String fsmName, final int fsmId) {

		this.name = fsmName;
		this.fsmId = fsmId;
		objectNamePrefix = "stc.skymobi:type=smartfsm,name=" + this.name + ",id=" + this.fsmId;

		// Because the queue is unbounded, ThreadPoolExecutor never grows past the core size except
		// to start a first thread from zero. The thread count therefore follows the core size that
		// enlargePoolSize and reducePoolSize set; keep-alive is 1 second.
		workService = new ThreadPoolExecutor(0, executorPoolSizeLimit, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						return new Thread(r, name);
					}
				});
		// A single thread runs all timer, timeout and statistics tasks in submission order; that
		// ordering is what lets the plain maps go unlocked.
		innerService = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name + "-timer");
			}
		});

		rescheduleCheckTimeoutEvent();
		rescheduleAdjustThreadPoolCoreSize();

	}

	/**
	 * Registers only if setMbeanExporter was called beforehand; the FSM itself is exported under
	 * module=fsm.
	 */
	public void start() {
		registerMBean(createObjectName("module=dashboard"), new DashboardImpl());
		registerMBean(createObjectName("module=fsm"), this);
	}

	/**
	 * shutdownNow interrupts running tasks and discards queued ones, so pending timeouts, queued
	 * statistics updates and queued initContext tasks are dropped.
	 */
	public void stop() {
		if (!innerService.isShutdown()) {
			innerService.shutdownNow();
		}

		if (!workService.isShutdown()) {
			workService.shutdownNow();
		}

		unregisterAllMBean();
		running = false;

		if (logger.isInfoEnabled()) {
			logger.info("fsm {}/{} stopped.", name, fsmId);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public String getEventOfDestroyContext() {
		return eventOfDestroyContext;
	}

	public void setEventOfDestroyContext(String eventOfDestroyContext) {
		this.eventOfDestroyContext = eventOfDestroyContext;
	}

	public String getInitStateName() {
		return initStateName;
	}

	public void setInitStateName(String initState) {
		this.initStateName = initState;
	}

	public Transformer getSnapshotFactory() {
		return snapshotFactory;
	}

	public void setSnapshotFactory(Transformer snapshotFactory) {
		this.snapshotFactory = snapshotFactory;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public String getEventStateChanged() {
		return eventStateChanged;
	}

	public void setEventStateChanged(String eventStateChanged) {
		this.eventStateChanged = eventStateChanged;
	}

	public String getName() {
		return name;
	}

	public int getExecutorPoolSizeLimit() {
		return executorPoolSizeLimit;
	}

	/**
	 * Non-positive values are ignored. The core size is lowered first because ThreadPoolExecutor
	 * rejects a maximum below the current core size: with core 40 and a new limit of 10, the core
	 * becomes 10 and then the maximum becomes 10.
	 */
	public void setExecutorPoolSizeLimit(int poolSize) {
		if (poolSize > 0) {
			this.executorPoolSizeLimit = poolSize;
			reducePoolSize(poolSize);
			workService.setMaximumPoolSize(poolSize);
		}
	}

	/**
	 * Requires a repository to have been set.
	 */
	public String getStateRepositoryAsString() {
		return stateRepository.toString();
	}

	public StateRepository getStateRepository() {
		return stateRepository;
	}

	public void setStateRepository(StateRepository stateRepository) {
		this.stateRepository = stateRepository;
	}

	public ContextKeyFactory getKeyFactory() {
		return keyFactory;
	}

	public void setKeyFactory(ContextKeyFactory keyFactory) {
		this.keyFactory = keyFactory;
	}

	public Predicate getIniteventAcceptor() {
		return initeventAcceptor;
	}

	public void setIniteventAcceptor(Predicate initeventAcceptor) {
		this.initeventAcceptor = initeventAcceptor;
	}

	public Closure getBusyHandler() {
		return busyHandler;
	}

	public void setBusyHandler(Closure busyHandler) {
		this.busyHandler = busyHandler;
	}

	public boolean isLogStateChanged() {
		return logStateChanged;
	}

	public void setLogStateChanged(boolean logStateChanged) {
		this.logStateChanged = logStateChanged;
	}

	public boolean isCheckBusy() {
		return checkBusy;
	}

	public void setCheckBusy(boolean checkBusy) {
		this.checkBusy = checkBusy;
	}

	public int getBusyThreshold() {
		return busyThreshold;
	}

	public void setBusyThreshold(int busyThreshold) {
		this.busyThreshold = busyThreshold;
	}

	public Transformer getTransformerOfTimeToLive() {
		return transformerOfTTL;
	}

	public void setTransformerOfTimeToLive(Transformer transformerOfTimeToLive) {
		this.transformerOfTTL = transformerOfTimeToLive;
	}

	public Transformer getTransformerOfTimeToActive() {
		return transformerOfTTA;
	}

	public void setTransformerOfTimeToActive(Transformer transformerOfTimeToActive) {
		this.transformerOfTTA = transformerOfTimeToActive;
	}

	public int getFsmId() {
		return fsmId;
	}

	/**
	 * Keep-alive applies to threads above the core size, so it matters when reducePoolSize lowers
	 * the core.
	 */
	public long getExecutorKeepAliveTime() {
		if (null != workService)
			return workService.getKeepAliveTime(TimeUnit.MILLISECONDS);
		else
			return -1L;
	}

	public void setExecutorKeepAliveTime(long time) {
		if (null != workService) {
			workService.setKeepAliveTime(time, TimeUnit.MILLISECONDS);
		}
	}

	public long getIntervalOfCheckTimeoutEvent() {
		return intervalOfCheckTimeoutEvent;
	}

	/**
	 * Synchronized so that two setters cannot interleave the cancel and replace of the shared
	 * future. If rescheduling fails, for example with a non-positive interval, the old task is
	 * already cancelled and the error is only logged.
	 */
	public synchronized void setIntervalOfCheckTimeoutEvent(long intervalOfCheckTimeoutEvent) {
		this.intervalOfCheckTimeoutEvent = intervalOfCheckTimeoutEvent;
		rescheduleCheckTimeoutEvent();
	}

	public long getIntervalOfAdjustExecutorCorePoolSize() {
		return intervalOfAdjustExecutorCorePoolSize;
	}

	public synchronized void setIntervalOfAdjustExecutorCorePoolSize(long intervalOfAdjustThreadPoolCoreSize) {
		this.intervalOfAdjustExecutorCorePoolSize = intervalOfAdjustThreadPoolCoreSize;
		rescheduleAdjustThreadPoolCoreSize();
	}

	/**
	 * Lock-free maximum: it retries the CAS only while the stored value is below currentCount.
	 * Example: stored 5, current 7, another thread stores 9 first; the CAS fails, the reread gives
	 * 9 and the loop stops.
	 */
	private static void updateLargestCount(AtomicInteger largestCount, int currentCount) {
		int cnt = largestCount.get();
		boolean modified = false;
		while (!modified && cnt < currentCount) {
			modified = largestCount.compareAndSet(cnt, currentCount);
			cnt = largestCount.get();
		}
	}

	/**
	 * Double-checked under the executor's monitor so that a concurrent grow and shrink cannot
	 * interleave their check and set; this method only ever raises the core size.
	 */
	private void enlargePoolSize(int currentPoolSize) {
		if (null != workService && currentPoolSize > workService.getCorePoolSize()) {
			synchronized (workService) {
				if (currentPoolSize > workService.getCorePoolSize()) {
					workService.setCorePoolSize(currentPoolSize);
				}
			}
		}
	}

	/**
	 * Mirror of enlargePoolSize that only ever lowers the core size.
	 */
	private void reducePoolSize(int currentPoolSize) {
		if (null != workService && currentPoolSize < workService.getCorePoolSize()) {
			synchronized (workService) {
				if (currentPoolSize < workService.getCorePoolSize()) {
					workService.setCorePoolSize(currentPoolSize);
				}
			}
		}
	}

	/**
	 * The core size follows the active count, capped by the limit. With limit 100, the 150th
	 * activation asks for 100; with core 2 and 3 active, the core rises to 3.
	 */
	private void incActiveJobCount() {
		int nowCount = activeJobCount.incrementAndGet();
		updateLargestCount(largestActiveJobCount, nowCount);
		updateLargestCount(periodLargestActiveJobCount, nowCount);
		enlargePoolSize(Math.min(nowCount, executorPoolSizeLimit));
	}

	/**
	 * Does not shrink the pool; shrinking happens only in the periodic resetLargestActiveJobCount.
	 */
	private void decActiveJobCount() {
		activeJobCount.decrementAndGet();
	}

	/**
	 * Each period restarts the peak at the current active count and shrinks the core to it: a peak
	 * of 50 with 8 active now gives a core of 8. Exceptions are caught because
	 * scheduleWithFixedDelay stops all later runs after one escapes.
	 */
	private void resetLargestActiveJobCount() {
		try {
			periodLargestActiveJobCount.set(activeJobCount.get());
			reducePoolSize(periodLargestActiveJobCount.get());
		} catch (Exception e) {
			logger.error("resetLargestActiveJobCount:", e);
		}
	}

	/**
	 * cancel(true) may interrupt a scan in progress. Errors such as a shut-down executor or a
	 * non-positive interval are only logged.
	 */
	private void rescheduleCheckTimeoutEvent() {
		try {
			if (null != futureOfCheckTimeoutEvent) {
				futureOfCheckTimeoutEvent.cancel(true);
			}
			futureOfCheckTimeoutEvent = innerService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					doCheckTimeoutEvents();
				}
			}, intervalOfCheckTimeoutEvent, intervalOfCheckTimeoutEvent, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.error("rescheduleCheckTimeoutEvent:", e);
		}

	}

	private void rescheduleAdjustThreadPoolCoreSize() {
		try {
			if (null != futureOfAdjustExecutorCorePoolSize) {
				futureOfAdjustExecutorCorePoolSize.cancel(true);
			}
			futureOfAdjustExecutorCorePoolSize = innerService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					resetLargestActiveJobCount();
				}
			}, intervalOfAdjustExecutorCorePoolSize, intervalOfAdjustExecutorCorePoolSize, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			logger.error("rescheduleAdjustThreadPoolCoreSize:", e);
		}

	}

	/**
	 * Exports a single AtomicLong as the DealCount attribute. It wraps the same counter that
	 * erCounters holds, so increments show up live.
	 */
	public static class LongCounter {
		final AtomicLong atomicCounter;

		public LongCounter(AtomicLong al) {
			atomicCounter = al;
		}

		public long getDealCount() {
			return atomicCounter.get();
		}
	}

	/**
	 * Called once per distinct reason text; the counter starts at zero and is registered under
	 * category=all.
	 */
	private AtomicLong createAndRegisterEndReasonCounter(Object reason) {
		AtomicLong al = new AtomicLong(0L);
		registerMBean(createObjectNameForDeal(reason, "category=all"), new LongCounter(al));
		return al;
	}

	/**
	 * Reasons whose toString() texts match share one counter, and the first sighting of a text
	 * also registers its MBean.
	 */
	private void countDealForEndReason(Object reason) {
		String key = reason.toString();
		AtomicLong counter = erCounters.get(key);
		if (null == counter) {
			counter = createAndRegisterEndReasonCounter(reason);
			erCounters.put(key, counter);
		}
		counter.incrementAndGet();
	}

	private static Class<?> getIndicateType(Class<?> cls) {
		IndicateInterface anno = cls.getAnnotation(IndicateInterface.class);
		if (null != anno) {
			return anno.type();
		} else {
			return null;
		}
	}

	/**
	 * Handles calls on a dynamic proxy of the transformer's indicate interface, turning each
	 * getter into a lookup of one bucket count.
	 */
	private class CountersGetterImpl implements InvocationHandler {
		private final Map<Object, AtomicLong> counters;

		public CountersGetterImpl(Map<Object, AtomicLong> counters) {
			this.counters = counters;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			Class<?> returnType = method.getReturnType();
			int nargs = (args == null) ? 0 : args.length;
			// Accepted getters begin with "get", have more than three characters, take no
			// arguments and return long or Long. Any other method logs a warning and returns 0.
			if (methodName.startsWith("get") && methodName.length() > 3 && nargs == 0
					&& (returnType.equals(long.class) || returnType.equals(Long.class))) {
				Indicator indicator = method.getAnnotation(Indicator.class);
				String key;
				// The bucket key comes from @Indicator's key or from the name after "get", so
				// getSlow reads bucket "Slow". The lookup matches only buckets whose transformer
				// key equals that string.
				if (null != indicator) {
					key = indicator.key();
				} else {
					key = methodName.substring(3);
				}
				// 为确保counters上的数据一致性，以提交到High Active Thread中的方式访问
				try {
					// Blocks the caller until innerService runs the lookup. A missing bucket gives
					// 0, and a rejected or failed task such as after stop is logged and gives 0L.
					return innerService.submit(new Callable<Long>() {
						@Override
						public Long call() throws Exception {
							AtomicLong ret = counters.get(key);
							return (null != ret ? ret.get() : 0);
						}
					}).get();
				} catch (Exception e) {
					logger.error("DealTimeInvocationHandler.invoke:", e);
					return 0L;
				}
			} else {
				logger.warn("Invalid method {} while valid is : getXXX\r\n Or invalid parameters count {}", methodName, nargs);
				return 0;
			}
		}
	}

	private ERTuple createAndRegisterEndReasonTuple(Transformer transformer, Object reason, String category) {
		ERTuple tuple = new ERTuple();
		tuple.trans = transformer;
		if (null == transformer) {
			return tuple;
		}
		Class<?> cls = getIndicateType(tuple.trans.getClass());
		if (null != cls) {
			registerMBean(createObjectNameForDeal(reason, "category=" + category), Proxy.newProxyInstance(cls.getClassLoader(),
					new Class[] { cls }, new CountersGetterImpl(tuple.counter)));
		} else {
			logger.error("can't get IndicateType for [" + tuple.trans.getClass() + "]");
		}
		return tuple;
	}

	/**
	 * Buckets the time a context spent in each state. The first sighting of a state name creates
	 * its tuple under reason "stateAwareTTL,state=<name>" using the TTL transformer. The map
	 * passed in is cleared afterwards.
	 */
	private void countTimeForEndReason(Transformer defaultTransformer, Map<String, Long> stateLiveTime) {
		for (String stateName : stateLiveTime.keySet()) {
			ERTuple tuple = erTuplesOfStateAwareTTL.get(stateName);
			if (tuple == null) {
				tuple = createAndRegisterEndReasonTuple(defaultTransformer, "stateAwareTTL,state=" + stateName, "ttl");
				erTuplesOfStateAwareTTL.put(stateName, tuple);
			}
			Transformer trans = tuple.trans;
			if (null != trans) {
				Object key = trans.transform(stateLiveTime.get(stateName));
				if (null != key) { // transformer返回null值时不计数
					AtomicLong count = tuple.counter.get(key);
					if (null == count) {
						count = new AtomicLong(0L);
						tuple.counter.put(key, count);
					}
					count.incrementAndGet();
				}
			}
		}
		stateLiveTime.clear();
	}

	/**
	 * Counts one duration under a reason: if the transformer maps 120 to key K, the counter for K
	 * in that reason's tuple rises by one. A tuple is created lazily from the transformer current
	 * at first sighting.
	 */
	private void countTimeForEndReason(long value, Object reason, Transformer defaultTransformer, Map<String, ERTuple> tuples,
			String category) {
		String keyOfTuple = reason.toString();
		ERTuple tuple = tuples.get(keyOfTuple);
		if (null == tuple) {
			tuple = createAndRegisterEndReasonTuple(defaultTransformer, reason, category);
			tuples.put(keyOfTuple, tuple);
		}
		Transformer trans = tuple.trans;
		if (null != trans) {
			Object key = trans.transform(value);
			if (null != key) { // transformer返回null值时不计数
				AtomicLong count = tuple.counter.get(key);
				if (null == count) {
					count = new AtomicLong(0L);
					tuple.counter.put(key, count);
				}
				count.incrementAndGet();
			}
		}
	}

	/**
	 * A null reason becomes "" so that toString() can be called on it. This runs only on
	 * innerService, after the context has been removed.
	 */
	private void doCountDeal(Object reason, long timeToLive, long timeToActive, Map<String, Long> stateLiveTime) {
		if (null == reason)
			reason = "";
		countDealForEndReason(reason);
		countTimeForEndReason(timeToLive, reason, transformerOfTTL, erTuplesOfTTL, "ttl");
		countTimeForEndReason(timeToActive, reason, transformerOfTTA, erTuplesOfTTA, "tta");
		countTimeForEndReason(transformerOfTTL, stateLiveTime);
	}

	/**
	 * Zeroes every bucket but keeps the buckets and their MBeans registered.
	 */
	private static void resetCounters(Map<String, ERTuple> tuples) {
		for (ERTuple tuple : tuples.values()) {
			for (AtomicLong count : tuple.counter.values()) {
				count.set(0L);
			}
		}
	}

	private void doResetDealTimeCounter() {
		resetCounters(erTuplesOfTTL);
		resetCounters(erTuplesOfTTA);
		resetCounters(erTuplesOfStateAwareTTL);
	}

	/**
	 * Each bucket is written as one line: "<reason or state>/<bucket>:\t<count> \r\n".
	 */
	private static void appendCounters(StringBuilder sb, Map<String, ERTuple> tuples) {
		for (Map.Entry<String, ERTuple> tuple : tuples.entrySet()) {
			for (Map.Entry<Object, AtomicLong> entry : tuple.getValue().counter.entrySet()) {
				sb.append(tuple.getKey()).append("/").append(entry.getKey());
				sb.append(":\t");
				sb.append(entry.getValue().get());
				sb.append(" \r\n");
			}
		}
	}

	/**
	 * Output has three sections in fixed order: TTL per reason, TTA per reason, then TTL per
	 * state.
	 */
	private String doGetDealTimeCountAsString() {
		StringBuilder sb = new StringBuilder();
		sb.append("timeToLive:\r\n");
		appendCounters(sb, erTuplesOfTTL);
		sb.append("timeToActive:\r\n");
		appendCounters(sb, erTuplesOfTTA);
		sb.append("stateTimeToLive:\r\n");
		appendCounters(sb, erTuplesOfStateAwareTTL);
		return sb.toString();
	}

	private void doResetDealEndReasonCounter() {
		for (AtomicLong counter : erCounters.values()) {
			counter.set(0L);
		}
	}

	/**
	 * Writes one "<reason>:\t<count> \r\n" line per reason, in HashMap order.
	 */
	private String doGetDealEndReasonCountAsString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, AtomicLong> entry : erCounters.entrySet()) {
			sb.append(entry.getKey());
			sb.append(":\t");
			sb.append(entry.getValue().get());
			sb.append(" \r\n");
		}
		return sb.toString();
	}

	/**
	 * Synchronized so that each compare-then-write of the extremes is not interleaved between
	 * contexts finishing at once. The reason and per-state times are captured now, and the
	 * histogram work is handed to innerService.
	 */
	private synchronized void updateAllDealStatistics(SmartContext ctx) {
		final long timeToLive = ctx.getTimeToLive();
		final long timeToActive = ctx.getTimeToActive();

		if (timeToLive > dealLargestTimeToLive) {
			dealLargestTimeToLive = timeToLive;
		}
		if (timeToLive < dealSmallestTimeToLive) {
			dealSmallestTimeToLive = timeToLive;
		}
		if (timeToActive > dealLargestTimeToActive) {
			dealLargestTimeToActive = timeToActive;
		}
		if (timeToActive < dealSmallestTimeToActive) {
			dealSmallestTimeToActive = timeToActive;
		}
		dealTotalTimeToLive.addAndGet(timeToLive);
		dealTotalTimeToActive.addAndGet(timeToActive);

		final Object reason = ctx.getEndReason();
		final Map<String, Long> stateLiveTime = ctx.getStateLiveTime();
		// 以提交到innerService线程中的方式访问counters，确保一致性
		innerService.submit(new Runnable() {
			@Override
			public void run() {
				doCountDeal(reason, timeToLive, timeToActive, stateLiveTime);
			}
		});
	}

	/**
	 * Ends a context: the key is released and the context is dropped from the holder. The total is
	 * lowered only if this call found the entry. Events still held by the context are fed back
	 * through acceptEvent, which may start a fresh context for the same key if initeventAcceptor
	 * accepts them.
	 */
	private void removeContext(SmartContext ctx) {
		Object key = ctx.getKey();
		keyFactory.removeKey(key);
		if (null != contextHolder.remove(key)) {
			totalJobCount.decrementAndGet();
		}
		try {
			List<Object> pendings = ctx.destroy();
			if (null != pendings) {
				if (logger.isInfoEnabled()) {
					logger.info("ctx {} destroy and {} events left, try re-accept by fsm {}", ctx, pendings.size(), this);
				}
				for (Object event : pendings) {
					if (logger.isDebugEnabled()) {
						logger.debug("fsm {} re-accept event {}", this, event);
					}
					acceptEvent(event);
				}
			}
		} catch (Exception e) {
			logger.error("[" + name + "]removeContext:", e);
		}
		// Completion and statistics are recorded on every call, even if destroy threw.
		dealCompletedCount.incrementAndGet();
		updateAllDealStatistics(ctx);
	}

	private State getStateOf(String stateName) {
		return stateRepository.find(stateName);
	}

	/**
	 * Publishes only when logging is on, a bus and an event name are set, and the context has a
	 * snapshot. An empty fromState marks creation and an empty toState marks the end. A missing
	 * bean property is logged, but the event is still fired.
	 */
	private void fireStateChanged(FSMContext ctx, String fromState, String toState, Object event) {
		if (logStateChanged && (null != eventBus) && (null != eventStateChanged)) {
			Object snapshot = ctx.getSnapshot();
			if (null != snapshot) {
				try {
					PropertyUtils.setProperty(snapshot, "fsm", name);
					PropertyUtils.setProperty(snapshot, "fromState", fromState);
					PropertyUtils.setProperty(snapshot, "toState", toState);
					PropertyUtils.setProperty(snapshot, "eventRecved", (null != event ? event.toString() : ""));
					PropertyUtils.setProperty(snapshot, "time", new Date());
				} catch (IllegalAccessException e) {
					logger.error("fireStateChanged:", e);
				} catch (InvocationTargetException e) {
					logger.error("fireStateChanged:", e);
				} catch (NoSuchMethodException e) {
					logger.error("fireStateChanged:", e);
				}
				eventBus.fireEvent(eventStateChanged, snapshot);
			}
		}
	}

	/**
	 * Replaces the context's snapshot with a new bean from the factory, so the bean just sent on
	 * the event bus is not reused for the next change; factory errors are logged.
	 */
	private void initSnapshot(MutableFSMContext ctx) {
		if (logStateChanged && (null != snapshotFactory)) {
			try {
				ctx.setSnapshot(snapshotFactory.transform(ctx));
			} catch (Exception e) {
				logger.error("[" + name + "]initSnapshot:", e);
			}
		}
	}

	/**
	 * Runs on workService for a new context. An unknown initial state or a false or throwing enter
	 * ends the context without dispatching the event. Otherwise the creation change is published
	 * and the creating event is dispatched into the initial state.
	 */
	private void initContext(SmartContext ctx, Object event) {
		State state = getStateOf(ctx.getCurrentState());
		if (null == state) {
			logger.warn("Can not found valid state for [" + ctx.getCurrentState() + "] , remove context [" + ctx + "]");
			removeContext(ctx);
		} else {
			initSnapshot(ctx);
			boolean ret = false;
			try {
				ret = state.enter(this, ctx);
			} catch (Exception e) {
				logger.error(ctx.getCurrentState() + ".enter:", e);
			}
			if (!ret) {
				if (logger.isDebugEnabled()) {
					logger.debug("enter return false, ctx [" + ctx + "] will end normally.");
				}
				removeContext(ctx);
			} else {
				fireStateChanged(ctx, "", ctx.getCurrentState(), event);
				initSnapshot(ctx);
				dispatchEvent(ctx, event);
			}
		}
	}

	/**
	 * The current state's acceptEvent decides the outcome. A null result ends the context after
	 * leave. The same name stays put with no leave or enter. An unknown target is logged and the
	 * context stays. A real transition runs leave, records time in the old state, switches,
	 * enters, publishes and renews the snapshot.
	 */
	private void dispatchEvent(final SmartContext ctx, Object event) {
		long stateBegin = System.currentTimeMillis();
		State currentState = getStateOf(ctx.getCurrentState());
		if (null == currentState) {
			logger.error("Internal Error: Can not found valid state for [" + ctx.getCurrentState() + "] , remove context [" + ctx + "]");
			removeContext(ctx);
			return;
		}

		String nextStateName = null;
		try {
			nextStateName = currentState.acceptEvent(this, ctx, event);
		} catch (Exception e) {
			logger.error(ctx.getCurrentState() + ".acceptEvent:", e);
		}
		if (null == nextStateName) {
			try {
				currentState.leave(this, ctx);
			} catch (Exception e) {
				logger.error(ctx.getCurrentState() + ".leave:", e);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("ctx [" + ctx + "] will end normally.");
			}
			fireStateChanged(ctx, ctx.getCurrentState(), "", event);
			removeContext(ctx);
		} else {
			if (nextStateName.equals(ctx.getCurrentState())) {
				// 什么也不做
			} else {
				State nextState = getStateOf(nextStateName);
				if (null == nextState) {
					logger.error("Internal Error: Can not found valid state for [" + nextStateName + "] , just ignore");
				} else {
					try {
						currentState.leave(this, ctx);
					} catch (Exception e) {
						logger.error(ctx.getCurrentState() + ".leave:", e);
					}
					// Time in the initial state is measured from the start of this dispatch; other
					// states measure from getLastModify. Example: leaving at 5000 with lastModify
					// 3200 records 1800 ms.
					if (getInitStateName().equalsIgnoreCase(ctx.getCurrentState())) {
						ctx.setStateLiveTime(ctx.getCurrentState(), System.currentTimeMillis() - stateBegin);
					} else {
						ctx.setStateLiveTime(ctx.getCurrentState(), System.currentTimeMillis() - ctx.getLastModify());
					}
					String prevStateName = ctx.getCurrentState();
					ctx.setCurrentState(nextStateName);
					boolean ret = false;
					try {
						ret = nextState.enter(this, ctx);
					} catch (Exception e) {
						logger.error(ctx.getCurrentState() + ".enter:", e);
					}
					// The change is published even when enter failed, before the context is
					// removed.
					fireStateChanged(ctx, prevStateName, ctx.getCurrentState(), event);
					initSnapshot(ctx);
					if (!ret) {
						if (logger.isDebugEnabled()) {
							logger.debug("enter return false, ctx [" + ctx + "] will end normally.");
						}
						removeContext(ctx);
					}
				}
			}
		}

		// Reached on every path, including after the context was ended above. The closure lets the
		// context feed further events back into dispatchEvent, and an exception here ends the
		// context.
		try {
			ctx.endOfDispatchEvent(new Closure() {
				@Override
				public void execute(Object input) {
					dispatchEvent(ctx, input);
				}
			});
		} catch (Exception e) {
			logger.error("ctx.endOfDispatchEvent{}, try end ctx", e);
			removeContext(ctx);
		}
	}

	private void incDealBypass() {
		dealBypassCount.incrementAndGet();
	}

	private void incDealHandledStart() {
		dealHandledCount.incrementAndGet();
	}

	/**
	 * Applies only to creating new contexts, so events for existing contexts are never refused.
	 * With threshold 200 and 200 active, the next new key is refused, counted as bypassed and
	 * given to busyHandler.
	 */
	private boolean checkIfExceedLimit(final Object event) {
		boolean ret = false;
		if (checkBusy) {
			if (activeJobCount.get() >= busyThreshold) {
				ret = true;
				incDealBypass();
				if (null != busyHandler) {
					try {
						busyHandler.execute(event);
					} catch (Exception e) {
						logger.error(busyHandler.toString() + ".execute:", e);
					}
				} else {
					logger.error("reach active ctx limit, and missing BusyHandler.");
				}
			}
		}
		return ret;
	}

	/**
	 * Entry point, called from outside, from the timer thread for expired timeouts and from
	 * removeContext for leftover events. An event whose key is null is logged and dropped.
	 */
	@Override
	public void acceptEvent(final Object event) {
		final Object key = keyFactory.transformToKey(event);
		if (null == key) {
			logger.warn("event " + event + " can not transform key, just ignore");
		} else {
			final SmartContext ctx = contextHolder.get(key);
			if (null == ctx) {
				if (!initeventAcceptor.evaluate(event)) {
					if (logger.isDebugEnabled()) {
						logger.debug("event [" + event + "] not acceptable, just ignore");
					}
				} else if (checkIfExceedLimit(event)) {
					if (logger.isDebugEnabled()) {
						logger.debug("FSM[" + name + "] busy, event[" + event + "] has been dropped.");
					}
				} else {
					final SmartContext initCtx = createSmartContext();
					if (null == initCtx) {
						logger.warn("Can not create context for event " + event + " , just ignore");
					} else {
						// Service, key and active mark are set before putIfAbsent publishes the
						// context, so another thread that finds it in the map sees it fully set
						// up.
						initCtx.setService(workService);
						initCtx.setKey(key);
						initCtx.setActived();
						if (null != contextHolder.putIfAbsent(key, initCtx)) {
							// 另一线程已为此KEY新增上下文：释放本上下文的活动计数，事件交给它
							initCtx.endOfDispatchEvent(null);
							// On the retry, contextHolder.get returns the winning context, so the
							// event goes through processEvent; the losing context is never counted
							// in totalJobCount.
							acceptEvent(event);
							return;
						}
						// 之前KEY不存在，新增一个
						totalJobCount.incrementAndGet();
						incDealHandledStart();
						// Entering the initial state and the first dispatch run on a worker, not
						// on the caller's thread.
						workService.submit(new Runnable() {
							@Override
							public void run() {
								initContext(initCtx, event);
							}
						});
					}
				}
			} else {
				try {
					// The closure is how the context calls back into dispatchEvent; a failure here
					// ends the context.
					ctx.processEvent(event, new Closure() {
						@Override
						public void execute(Object input) {
							dispatchEvent(ctx, input);
						}
					});
				} catch (Exception e) {
					logger.error("ctx.processEvent error, try end ctx", e);
					removeContext(ctx);
				}
			}
		}
	}

	/**
	 * Expiry equals now plus delay: 10000 + 3000 gives 13000, fired by the first scan at or after
	 * 13000, so up to one check interval late. Scheduling an equal event again overwrites its
	 * expiry.
	 */
	private void doScheduleTimeout(TimeoutEvent event, long delay) {
		// 为避免使用锁，此方法在innerService线程中执行
		timeoutHolder.put(event, System.currentTimeMillis() + delay);
	}

	/**
	 * Cancelling an event that already fired or was already cancelled only logs a warning.
	 */
	private void doCancelTimeout(TimeoutEvent event) {
		// 为避免使用锁，此方法在innerService线程中执行
		if (null == timeoutHolder.remove(event)) {
			if (logger.isWarnEnabled()) {
				logger.warn("Can not found matched timeout event[" + event + "], maybe has been emited.");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("cancel timeout event[" + event + "] succeed.");
			}
		}
	}

	/**
	 * Each expired entry is removed before acceptEvent, so it fires once, and it is then routed
	 * like any other event on the timer thread. New timeouts arrive as separate innerService
	 * tasks, so they never change the map during this loop.
	 */
	private void doCheckTimeoutEvents() {
		long now = System.currentTimeMillis();
		try {
			Iterator<Map.Entry<TimeoutEvent, Long>> iter = timeoutHolder.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<TimeoutEvent, Long> entry = iter.next();
				if (entry.getValue() <= now) {
					iter.remove();
					acceptEvent(entry.getKey());
				}
			}
		} catch (Exception e) {
			logger.error("doCheckTimeoutEvents:", e);
		}
	}

	/**
	 * Both scheduling and the returned canceller submit to the same single thread in order. A
	 * cancel issued after scheduleTimeout therefore always finds the entry unless it has already
	 * expired.
	 */
	@Override
	public Runnable scheduleTimeout(final TimeoutEvent event, final long delay) {
		// 以提交到innerService线程中的方式访问timeoutHolder
		innerService.submit(new Runnable() {
			@Override
			public void run() {
				doScheduleTimeout(event, delay);
			}
		});
		return new Runnable() {
			@Override
			public void run() {
				innerService.submit(new Runnable() {
					@Override
					public void run() {
						doCancelTimeout(event);
					}
				});
			}
		};
	}

	/**
	 * A view over the FSM's counters and executors, with resets. Histogram reads and resets go
	 * through innerService and block until done; the other values are read directly.
	 */
	public class DashboardImpl implements FSMDashboard {

		@Override
		public long getDealAverageTimeToActive() {
			long ret = -1L;
			int completed = dealCompletedCount.get();
			if (completed > 0) {
				ret = dealTotalTimeToActive.get() / completed;
			}
			return ret;
		}

		@Override
		public long getDealAverageTimeToLive() {
			long ret = -1L;
			int completed = dealCompletedCount.get();
			if (completed > 0) {
				ret = dealTotalTimeToLive.get() / completed;
			}
			return ret;
		}

		@Override
		public long getDealBypassCount() {
			return dealBypassCount.get();
		}

		@Override
		public long getDealCompletedCount() {
			return dealCompletedCount.get();
		}

		@Override
		public long getDealHandledCount() {
			return dealHandledCount.get();
		}

		@Override
		public long getDealLargestTimeToActive() {
			return dealLargestTimeToActive;
		}

		@Override
		public long getDealLargestTimeToLive() {
			return dealLargestTimeToLive;
		}

		@Override
		public long getDealSmallestTimeToActive() {
			return dealSmallestTimeToActive;
		}

		@Override
		public long getDealSmallestTimeToLive() {
			return dealSmallestTimeToLive;
		}

		@Override
		public int getExecutorActiveThreadCount() {
			return workService.getActiveCount();
		}

		@Override
		public long getExecutorCompletedTaskCount() {
			return workService.getCompletedTaskCount();
		}

		@Override
		public int getExecutorCorePoolSize() {
			return workService.getCorePoolSize();
		}

		@Override
		public int getExecutorCurrentPoolSize() {
			return workService.getPoolSize();
		}

		@Override
		public long getExecutorHandledTaskCount() {
			return workService.getTaskCount();
		}

		@Override
		public int getExecutorLargestPoolSize() {
			return workService.getLargestPoolSize();
		}

		@Override
		public int getExecutorMaximumPoolSize() {
			return workService.getMaximumPoolSize();
		}

		@Override
		public int getExecutorPendingTaskCount() {
			int ret = -1;
			if (null != workService) {
				ret = workService.getQueue().size();
			}
			return ret;
		}

		@Override
		public int getJobActiveCount() {
			return activeJobCount.get();
		}

		@Override
		public int getJobInactiveCount() {
			return (getJobTotalCount() - getJobActiveCount());
		}

		@Override
		public int getJobTotalCount() {
			return totalJobCount.get();
		}

		@Override
		public int getJobLargestActiveCount() {
			return largestActiveJobCount.get();
		}

		/**
		 * Peak since the last periodic reset, which runs every
		 * intervalOfAdjustExecutorCorePoolSize.
		 */
		@Override
		public int getJobPeriodLargestActiveCount() {
			return periodLargestActiveJobCount.get();
		}

		@Override
		public int getJobTimeoutEventCount() {
			return timeoutHolder.size();
		}

		@Override
		public String[] getJobsDetail() {
			List<String> ret = new ArrayList<String>();
			// A new formatter is made per call because SimpleDateFormat is not thread-safe. Each
			// line reads "<key>:[<state>]create:<time>/last:<time>".
			SimpleDateFormat formater = new SimpleDateFormat("yyMMdd-HH:mm:ss.SSS");
			for (Map.Entry<Object, SmartContext> entry : contextHolder.entrySet()) {
				StringBuilder sb = new StringBuilder();
				sb.append(entry.getKey().toString()).append(":[");
				FSMContext ctx = entry.getValue();
				sb.append(ctx.getCurrentState()).append("]create:");
				sb.append(formater.format(new Date(ctx.getCreateTime()))).append("/last:");
				sb.append(formater.format(new Date(ctx.getLastModify())));
				ret.add(sb.toString());
			}
			return ret.toArray(new String[0]);
		}

		@Override
		public int getInnerServiceTaskCount() {
			int ret = -1;
			if (null != innerService) {
				ret = innerService.getQueue().size();
			}
			return ret;
		}

		/**
		 * Restores the "nothing recorded" values; totals, and so the averages, are left unchanged.
		 */
		@Override
		public void resetDealTimeExtremum() {
			dealLargestTimeToLive = -1;
			dealLargestTimeToActive = -1;
			dealSmallestTimeToLive = Integer.MAX_VALUE;
			dealSmallestTimeToActive = Integer.MAX_VALUE;
		}

		/**
		 * Blocks until innerService builds the text; it returns null if the task fails or is
		 * rejected, for example after stop.
		 */
		@Override
		public String getDealTimeCountAsString() {
			try {
				return innerService.submit(new Callable<String>() {
					@Override
					public String call() throws Exception {
						return doGetDealTimeCountAsString();
					}
				}).get();
			} catch (Exception e) {
				logger.error("Dashboard.getDealTimeCountAsString:", e);
				return null;
			}
		}

		@Override
		public void resetDealTimeCounter() {
			try {
				innerService.submit(new Runnable() {
					@Override
					public void run() {
						doResetDealTimeCounter();
					}
				}).get();
			} catch (Exception e) {
				logger.error("Dashboard.resetDealTimeCounter:", e);
			}
		}

		@Override
		public String getDealEndReasonCountAsString() {
			try {
				return innerService.submit(new Callable<String>() {
					@Override
					public String call() throws Exception {
						return doGetDealEndReasonCountAsString();
					}
				}).get();
			} catch (Exception e) {
				logger.error("Dashboard.getDealEndReasonCountAsString:", e);
				return null;
			}
		}

		@Override
		public void resetDealEndReasonCounter() {
			try {
				innerService.submit(new Runnable() {
					@Override
					public void run() {
						doResetDealEndReasonCounter();
					}
				}).get();
			} catch (Exception e) {
				logger.error("Dashboard.resetDealEndReasonCounter:", e);
			}
		}

	}

	/**
	 * Each call returns a new view that is not registered as an MBean.
	 */
	public FSMDashboard createDashboard() {
		return new DashboardImpl();
	}

	public MBeanExporter getMbeanExporter() {
		return mbeanExporter;
	}

	public void setMbeanExporter(MBeanExporter mbeanExport) {
		this.mbeanExporter = mbeanExport;
	}

	public String getObjectNamePrefix() {
		return objectNamePrefix;
	}

	/**
	 * Affects only names built later, so it must be set before start and before the first deal
	 * counters register.
	 */
	public void setObjectNamePrefix(String objectNamePrefix) {
		this.objectNamePrefix = objectNamePrefix;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Each call must return a new non-null context, because createSmartContext uses it at once.
	 */
	protected abstract SmartContext createFSMContext();

	/**
	 * Each new context starts in initStateName, receives the destroy event if one is configured,
	 * and reports activity through ctxStatusListener.
	 */
	private SmartContext createSmartContext() {
		SmartContext ctx = createFSMContext();
		ctx.setCurrentState(initStateName);
		if (null != eventOfDestroyContext) {
			ctx.setEventOfDestroy(eventOfDestroyContext);
		}
		ctx.setStatusListener(ctxStatusListener);
		return ctx;
	}

}
