/*
 * Runs many independent state-machine instances, one context per key taken from each incoming
 * event. acceptEvent finds the context for the event's key, or creates one for an accepted first
 * event. A new context is pinned to one single-thread executor chosen round-robin, and initContext
 * or dispatchEvent is queued there, so a key's events run in order on one thread. States are found
 * by name in the repository, and a null next state or a false enter ends the context through
 * removeContext. Timeouts wait in a map checked on a separate timer thread and come back through
 * acceptEvent.
 */
package stc.skymobi.fsm;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.Closure;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.event.TimeoutEvent;
import stc.skymobi.fsm.statistic.FSMStatisticer;

/**
 * 默认的状态机实现。
 */
public class DefaultFSM implements FiniteStateMachine {
	private static final Logger logger = LoggerFactory.getLogger(DefaultFSM.class);

	/** 与一个交易回合对应的context。*/
	private Map<Object, MutableFSMContext> contextHolder = new ConcurrentHashMap<Object, MutableFSMContext>();

	/** 运行时名字。*/
	private String name;
	/** 状态机标识*/
	private int fsmId;

	public Transformer getSnapshotFactory() {
		return snapshotFactory;
	}

	/**
	 * The factory receives the context and returns the bean that fireStateChanged fills and posts;
	 * while it is null no context gets a snapshot, so no state change is posted.
	 */
	public void setSnapshotFactory(Transformer snapshotFactory) {
		this.snapshotFactory = snapshotFactory;
	}

	/** 用于从事件中提取key。*/
	private ContextKeyFactory keyFactory;

	/** 检查初始事件是否允许。*/
	private Predicate initeventAcceptor;

	/** 创建运行时上下文的工厂。*/
	private FSMContextFactory contextFactory;

	/** 存放状态。*/
	private StateRepository stateRepository;

	/** 用于调度处理事件的线程池。*/
	private ExecutorService[] execServices = null;
	/** 线程池容量。*/
	private int executorPoolSize = 1;
	/** 当前使用的线程id。*/
	private AtomicInteger serviceIdx= new AtomicInteger(0);

	/** 事件总线。*/
	private EventBus eventBus;

	/** 状态改变通知事件名字。*/
	private String eventStateChanged;

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public String getEventStateChanged() {
		return eventStateChanged;
	}

	/**
	 * Bus event name for state changes; when it or eventBus is null, fireStateChanged posts
	 * nothing.
	 */
	public void setEventStateChanged(String eventStateChanged) {
		this.eventStateChanged = eventStateChanged;
	}

	/** 是否发出状态切换事件。*/
	private boolean logStateChanged = true;

	/** 当前状态机管理的上下文实例个数。*/
	private AtomicInteger ctxCount = new AtomicInteger(0);

	/** 当业务处于繁忙状态时，事务处理将被终止，此标志用于确定是否检查状态机是否繁忙。*/
	private boolean checkBusy = true;

	/** 繁忙阀值。*/
	private int busyThreshold = 1000;

	/** 繁忙处理器。*/
	private Closure busyHandler = null;

	/** 对象状态创建工厂。*/
	private Transformer snapshotFactory = null;

	/** 已处理及已旁路的事务个数。*/
	private AtomicInteger handledTransactionCount = new AtomicInteger(0);
	/**
	 * Counts first events dropped by handleMorethanLimit, while handledTransactionCount counts
	 * contexts actually published; a context that loses the putIfAbsent race in acceptEvent is
	 * counted in neither.
	 */
	private AtomicInteger bypassTransactionCount = new AtomicInteger(0);

	/** 外部事务统计的实现。*/
	private FSMStatisticer statisticer;

	/** 用于处理超时任务的线程池。*/
	private ScheduledExecutorService timerExecService = null;

	/** 保存超时事件。*/
	private Map<TimeoutEvent, Long> timerEvents = new HashMap<TimeoutEvent, Long>();

	/** 检查超时事件的时间间隔。*/
	private long timerEventCheckInterval = 1000L;

	/**
	 * 获取状态机名称。
	 * @return 状态机名称
	 */
	public String getName() {
		return name;
	}

	/** 构造函数。*/
	public DefaultFSM(String name, int id) {
		super();
		// The name also prefixes the thread names, as name-0, name-1 and name-timer.
		this.name = name;
		this.fsmId = id;
	}

	/** 创建服务.*/
	private ExecutorService createServiceOf(final int idx) {
		return Executors.newFixedThreadPool(1, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name + "-" + idx);
			}
		});
	}

	/** 启动状态机。*/
	public void start() {
		// The pool size is read only here, so setExecutorPoolSize takes effect at the next start;
		// each slot is its own one-thread pool, which keeps a pinned context's events ordered.
		execServices = new ExecutorService[executorPoolSize];
		for (int idx = 0;idx < executorPoolSize;idx ++) {
			execServices[idx] = createServiceOf(idx);
		}
		timerExecService = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, name + "-timer");
			}
		});
		// The check task re-arms itself after each run, so this single call keeps timeout checks
		// going until stop.
		scheduleCheckTimeoutEvents();
	}

	/** 停止状态机。*/
	public void stop() {
		// shutdownNow discards queued tasks, so pending events and timer registrations are
		// dropped; with the array set to null, acceptEvent needs a new start before it can place
		// contexts again.
		timerExecService.shutdownNow();
		for (ExecutorService service : execServices) {
			service.shutdownNow();
		}
		execServices = null;
	}

	/** 获取线程池容量。*/
	public int getExecutorPoolSize() {
		return executorPoolSize;
	}

	/** 设置线程池容量。*/
	public void setExecutorPoolSize(int poolSize) {
		executorPoolSize = poolSize;
	}

	/** 获取状态集合的字符串表示。*/
	public String getStateRepositoryAsString() {
		return stateRepository.toString();
	}

	/** 获取状态集合。*/
	public StateRepository getStateRepository() {
		return stateRepository;
	}

	/** 设置状态集合。 */
	public void setStateRepository(StateRepository sr) {
		stateRepository = sr;
	}

	public FSMContextFactory getContextFactory() {
		return contextFactory;
	}

	/** 获取context构造器的字符串表示。 */
	public String getContextFactoryAsString() {
		return this.contextFactory.toString();
	}

	public void setContextFactory(FSMContextFactory cf) {
		this.contextFactory = cf;
	}

	public ContextKeyFactory getKeyFactory() {
		return this.keyFactory;
	}

	/** 设置context key抽取器。 */
	public void setKeyFactory(ContextKeyFactory kf) {
		this.keyFactory = kf;
	}

	/** 获取当前实例的数量。*/
	public int getContextCount() {
		return ctxCount.get();
	}

	/** 获取pending context的详细信息。 */
	public String[] getPendingContextDetail() {
		List<String> ret = new ArrayList<String>();
		// A new formatter per call, since SimpleDateFormat keeps internal state and this can run
		// while other threads use the map.
		SimpleDateFormat formater = new SimpleDateFormat("yyMMdd-HH:mm:ss.SSS");
		// Each line reads key:[state]create:<time>/last:<time>; the concurrent map's iterator is
		// weakly consistent, so contexts added or removed meanwhile may or may not appear.
		for (Map.Entry<Object, MutableFSMContext> entry : contextHolder.entrySet()) {
			StringBuilder sb = new StringBuilder();
			sb.append(entry.getKey().toString());
			sb.append(":[");
			FSMContext ctx = entry.getValue();
			sb.append(ctx.getCurrentState());
			sb.append("]create:");
			sb.append(formater.format(new Date(ctx.getCreateTime())));
			sb.append("/last:");
			sb.append(formater.format(new Date(ctx.getLastModify())));
			ret.add(sb.toString());
		}
		return ret.toArray(new String[0]);
	}

	/** 分配一个serivce。*/
	private int getAndIncServiceIndex() {
		// Round-robin over the executors, e.g. with 3 executors the indices run 0,1,2,0,...; floorMod
		// keeps the index in range once the counter passes Integer.MAX_VALUE and turns negative.
		return Math.floorMod(serviceIdx.getAndIncrement(), execServices.length);
	}

	/** 调度处理context的线程池。*/
	private ExecutorService selectService() {
		// Needs start to have filled execServices.
		return execServices[getAndIncServiceIndex()];
	}

	/** 删除不可用的context。 */
	private void removeContext(MutableFSMContext ctx) {
		// Every ending path comes here: an unknown state, enter returning false, or a null next
		// state.
		if (null != statisticer) {
			try {
				statisticer.incHandledTransactionEnd(name, fsmId, ctx.getEndReason());
			} catch(Exception e) {
				logger.error("[" + name + "]incHandledTransactionEnd:", e);
			}
		}
		Object key = ctx.getKey();
		// The key factory is told first, then the entry is removed; ctxCount drops only if the key
		// was still mapped, so a repeated removal does not decrement twice.
		keyFactory.removeKey(key);
		if (null != contextHolder.remove(key)) {
			ctxCount.decrementAndGet();
		}
		// destroy runs after the key is unmapped, so a new event for the key already starts a
		// fresh context; a failure in destroy is only logged.
		try {
			ctx.destroy();
		} catch(Exception e) {
			logger.error("[" + name + "]removeContext:", e);
		}
	}

	private State getStateOf(String stateName) {
		return stateRepository.find(stateName);
	}

	/** 向总线提交状态发生切换的情况。*/
	private void fireStateChanged(FSMContext ctx, String fromState, String toState, Object event) {
		// Nothing is posted when state-change logging is off, no bus or event name is set, or the
		// context has no snapshot because snapshotFactory is unset or failed.
		if (!logStateChanged || null == eventBus || null == eventStateChanged  ) {
			return;
		}
		Object snapshot = ctx.getSnapshot();
		if (null == snapshot) {
			return;
		}
		// The snapshot must be a bean with writable fsm, fromState, toState, eventRecved and time
		// properties; the first one missing or failing is logged, the ones after it stay unset,
		// and the snapshot is posted anyway.
		try {
			PropertyUtils.setProperty(snapshot, "fsm", name);
			PropertyUtils.setProperty(snapshot, "fromState", fromState);
			PropertyUtils.setProperty(snapshot, "toState", toState);
			PropertyUtils.setProperty(snapshot, "eventRecved", null != event ? event.toString() : "");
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

	/** 为状态机提供一个快照。*/
	private void initSnapshot(MutableFSMContext ctx) {
		// Replaces the context's snapshot with a fresh one; a factory exception is logged and the
		// old snapshot stays in place.
		if (!logStateChanged || null == snapshotFactory) {
			return;
		}
		try {
			ctx.setSnapshot(snapshotFactory.transform(ctx));
		} catch (Exception e) {
			logger.error("[" + name + "]initSnapshot:", e);
		}
	}

	private void initContext(MutableFSMContext ctx, Object event) {
		// Runs on the context's own executor for the event that created it, ending the context at
		// once if its initial state name is not in the repository.
		State state = getStateOf(ctx.getCurrentState());
		if (null == state) {
			logger.warn("Can not found valid state for [" + ctx.getCurrentState()
					+ "] , remove context [" + ctx + "]");
			removeContext(ctx);
			return ;
		}
		// A snapshot must exist before the first fireStateChanged, which posts nothing without
		// one.
		initSnapshot(ctx);
		boolean ret = false;
		try {
			// An exception from enter counts as false and ends the context.
			ret = state.enter(this, ctx);
		} catch (Exception e) {
			logger.error(ctx.getCurrentState() + ".enter:", e);
		}
		if (!ret) {
			if (logger.isDebugEnabled()) {
				logger.debug("enter return false, ctx [" + ctx + "] will end normally.");
			}
			removeContext(ctx);
			return;
		}
		// The from-state is empty because the context had no earlier state; the fresh snapshot
		// that follows means the next transition writes into a new object instead of the one just
		// posted.
		fireStateChanged(ctx, "", ctx.getCurrentState(), event);
		initSnapshot(ctx);
		// The creating event also goes to the initial state's acceptEvent, so it can trigger the
		// first transition right away.
		dispatchEvent(ctx, event);
	}

	private void dispatchEvent(MutableFSMContext ctx, Object event) {
		// Example: in state A, acceptEvent returns B: A.leave, state set to B, B.enter, A to B
		// posted, and the context ends if enter returned false. Returning A again does nothing
		// more; returning null runs A.leave, posts A to empty and removes the context.
		State currentState = getStateOf(ctx.getCurrentState());
		if (null == currentState) {
			logger.error("Internal Error: Can not found valid state for ["
					+ ctx.getCurrentState() + "] , remove context [" + ctx + "]");
			removeContext(ctx);
			return;
		}
		String nextStateName = null;
		try {
			// An exception from acceptEvent leaves nextStateName null and so ends the context.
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
		} else if (!nextStateName.equals(ctx.getCurrentState())) {
			State nextState = getStateOf(nextStateName);
			if (null == nextState) {
				logger.error("Internal Error: Can not found valid state for ["
						+ nextStateName + "] , just ignore");
			} else {
				try {
					currentState.leave(this, ctx);
				} catch (Exception e) {
					logger.error(ctx.getCurrentState() + ".leave:", e);
				}
				String prevStateName = ctx.getCurrentState();
				// Setting the state before enter cancels any timer started in the old state, so
				// its timeouts no longer count as active.
				ctx.setCurrentState(nextStateName);
				boolean ret = false;
				try {
					ret = nextState.enter(this, ctx);
				} catch (Exception e) {
					logger.error(ctx.getCurrentState() + ".enter:", e);
				}
				// The change is posted even when enter returned false, just before the context is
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

	private void incBypassTransaction() {
		bypassTransactionCount.incrementAndGet();
		if (null != statisticer) {
			try {
				statisticer.incBypassTransaction(name, fsmId);
			} catch(Exception e) {
				logger.error("[" + name + "]incBypassTransaction:", e);
			}
		}
	}

	private void incHandledTransactionStart() {
		handledTransactionCount.incrementAndGet();
		if (null != statisticer) {
			try {
				statisticer.incHandledTransactionStart(name, fsmId);
			} catch(Exception e) {
				logger.error("[" + name + "]incHandledTransactionStart:", e);
			}
		}
	}

	/** 状态机繁忙是否需要处理。*/
	private boolean handleMorethanLimit(Object event) {
		// Checked only for events that would create a context; events for existing contexts are
		// never refused. Example: threshold 1000 with 1000 live contexts, so the event is counted
		// as bypassed, handed to busyHandler, and no context is made.
		if (checkBusy && getContextCount() >= busyThreshold) {
			incBypassTransaction();
			if (null != busyHandler) {
				try {
					busyHandler.execute(event);
				} catch(Exception e) {
					logger.error(busyHandler.toString() + ".execute:", e);
				}
			} else {
				logger.error("reach ctx limit, and missing BusyHandler.");
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void acceptEvent(final Object event) {
		// A null key means the event maps to no context and is dropped.
		Object key = keyFactory.transformToKey(event);
		if (null == key) {
			logger.warn("event " + event + " can not transform key, just ignore");
			return;
		}
		// Creation is atomic: if another thread made a context for the same key in between, the
		// event goes to that one.
		final MutableFSMContext ctx = contextHolder.get(key);
		// With no live context, only an event passing initeventAcceptor, under the busy limit and
		// yielding a context from contextFactory starts a new one.
		if (null == ctx) {
			if (!initeventAcceptor.evaluate(event)) {
				if (logger.isDebugEnabled()) {
					logger.debug("event [" + event + "] not acceptable, just ignore");
				}
				return;
			}
			if (handleMorethanLimit(event)) {
				if (logger.isDebugEnabled()) {
					logger.debug("FSM[" + name + "] busy, event[" + event + "] has been dropped.");
				}
				return;
			}
			final MutableFSMContext initCtx = contextFactory.createFSMContext(this, event);
			if (null == initCtx) {
				logger.warn("Can not create context for event " + event + " , just ignore");
				return;
			}
			ExecutorService service = selectService();
			if (null == service) {
				throw new RuntimeException("Internal Error: can not select a valid executor service.");
			}
			// Executor and key are set before the context is published, so any later event for the
			// key finds its service.
			initCtx.setService(service);
			initCtx.setKey(key);
			// On losing the race, the retry finds the winning context and queues the event there;
			// the context built here is dropped unpublished, though its round-robin slot was
			// already used.
			if (null != contextHolder.putIfAbsent(key, initCtx)) {
				acceptEvent(event);
				return;
			}
			// Counted only after a successful publish, so ctxCount follows contextHolder's size.
			ctxCount.incrementAndGet();
			incHandledTransactionStart();
			// Initialisation runs on the pinned executor, so later events for this key queue
			// behind it.
			service.submit(new Runnable() {
				@Override
				public void run() {
					initContext(initCtx, event);
				}
			});
		} else {
			// Queued on the same executor as the context's earlier work, which keeps per-key
			// order.
			ctx.getService().submit(new Runnable() {
				@Override
				public void run() {
					dispatchEvent(ctx, event);
				}
			});
		}
	}

	/** 注册一个timeout事件，期望在delay ms后发送此事件。 */
	private void doScheduleTimeout(TimeoutEvent event, long delay) {
		// Stores the absolute deadline; this runs only on the timer thread, the only thread that
		// changes timerEvents.
		timerEvents.put(event, System.currentTimeMillis() + delay);
	}

	/** 取消一个已注册的timeout事件。 */
	private void doCancelTimeout(TimeoutEvent event) {
		// A miss means the event already fired or was never registered.
		if (null == timerEvents.remove(event) && logger.isWarnEnabled()) {
			logger.warn("Can not found matched timeout event[" + event + "], maybe has been emited.");
		}
	}

	/** 注册超时检查任务。*/
	private void scheduleCheckTimeoutEvents() {
		// A one-shot task that re-arms itself in doCheckTimeoutEvents, so the interval counts from
		// the end of each check.
		timerExecService.schedule(new Runnable() {
			@Override
			public void run() {
				doCheckTimeoutEvents();
			}
		}, timerEventCheckInterval, TimeUnit.MILLISECONDS);
	}

	/** 检查超时事件。*/
	private void doCheckTimeoutEvents() {
		// A timeout fires at the first check at or after its deadline, up to one interval late.
		// Example: interval 1000 and a deadline 2500 after a check, it fires at the third check,
		// about 3000 later.
		long now = System.currentTimeMillis();
		try {
			for (Iterator<Map.Entry<TimeoutEvent, Long>> iter = timerEvents.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry<TimeoutEvent, Long> entry = iter.next();
				if (entry.getValue() <= now) {
					// Removed before delivery, so each registered timeout is delivered once and
					// then routed like any other event.
					iter.remove();
					acceptEvent(entry.getKey());
				}
			}
		} catch (Exception e) {
			logger.error("doCheckTimeoutEvents:", e);
		} finally {
			// Rescheduled in finally, so an exception cannot stop later checks.
			scheduleCheckTimeoutEvents();
		}
	}

	/** 注册一个timeout事件，期望在delay ms后发送此事件。 */
	@Override
	public Runnable scheduleTimeout(final TimeoutEvent event, final long delay) {
		// Registration and the returned canceler both run on the single timer thread, so a cancel
		// runs after its own registration.
		timerExecService.submit(new Runnable() {
			@Override
			public void run() {
				doScheduleTimeout(event, delay);
			}
		});
		return new Runnable() {
			@Override
			public void run() {
				timerExecService.submit(new Runnable() {
					@Override
					public void run() {
						doCancelTimeout(event);
					}
				});
			}
		};
	}

	private int getPendingTaskCountOf(ExecutorService exec) {
		if (exec instanceof ThreadPoolExecutor) {
			// Counts tasks waiting in the queue, not the running one; the pools from
			// createServiceOf are ThreadPoolExecutor instances.
			return ((ThreadPoolExecutor) exec).getQueue().size();
		} else {
			throw new RuntimeException("Internal Error-EventReactor : exec is !NOT! ScheduledThreadPoolExecutor class");
		}
	}

	/** 获取执行队列内已经pending的任务数量。*/
	public int[] getPendingTaskCount() {
		// One count per executor, in round-robin order; needs start.
		int[] ret = new int[execServices.length];
		int idx = 0;
		for (ExecutorService exec : execServices) {
			ret[idx++] = getPendingTaskCountOf(exec);
		}
		return ret;
	}

	/** 获取处理初始事件的acceptor字符串表示。*/
	public String getIniteventAcceptorAsString() {
		return this.initeventAcceptor.toString();
	}

	public Predicate getIniteventAcceptor() {
		return initeventAcceptor;
	}

	/** 设置初始事件筛选器。 */
	public void setIniteventAcceptor(Predicate acceptor) {
		this.initeventAcceptor = acceptor;
	}

	public Closure getBusyHandler() {
		return busyHandler;
	}

	/** 设置当状态机处于繁忙的处理器。 */
	public void setBusyHandler(Closure busyHandler) {
		this.busyHandler = busyHandler;
	}

	public boolean isLogStateChanged() {
		return logStateChanged;
	}

	/** 是否向事件总线提交状态切换事件。 */
	public void setLogStateChanged(boolean logStateChanged) {
		this.logStateChanged = logStateChanged;
	}

	public boolean isCheckBusy() {
		return checkBusy;
	}

	/** 是否检查状态机是否繁忙。 */
	public void setCheckBusy(boolean checkBusy) {
		this.checkBusy = checkBusy;
	}

	public int getBusyThreshold() {
		return busyThreshold;
	}

	/** 设置状态机繁忙的阀值。*/
	public void setBusyThreshold(int busyThreshold) {
		this.busyThreshold = busyThreshold;
	}

	/** 获取已经处理的事务个数。*/
	public int getHandledTransactionCount() {
		return handledTransactionCount.get();
	}

	/** 获取已经旁路的事务个数。*/
	public int getBypassTransactionCount() {
		return bypassTransactionCount.get();
	}

	public FSMStatisticer getStatisticer() {
		return statisticer;
	}

	/** 设置状态统计器实例。*/
	public void setStatisticer(FSMStatisticer statisticer) {
		this.statisticer = statisticer;
	}

	/** 获取当前状机的标示id.*/
	public int getFsmId() {
		return fsmId;
	}

	public long getTimerEventCheckInterval() {
		return timerEventCheckInterval;
	}

	/** 设置超时事件时间间隔，多久检测一次是否有必要超时。*/
	public void setTimerEventCheckInterval(long timerEventCheckInterval) {
		// Takes effect when the next check is rescheduled, since each scheduling reads this value.
		this.timerEventCheckInterval = timerEventCheckInterval;
	}

	/** 获取当前pending超时事件个数。*/
	public int getPendingTimeoutEvent() {
		return this.timerEvents.size();
	}

	/** 获取超时检查线程池当前任务数量。*/
	public int getPendingTimerTaskCount() {
		if (timerExecService instanceof ScheduledThreadPoolExecutor) {
			// Includes the pending check task and any queued timer registrations or cancels.
			return ((ScheduledThreadPoolExecutor) timerExecService).getQueue().size();
		} else {
			throw new RuntimeException("Internal Error-EventReactor : timerExecService is !NOT! ScheduledThreadPoolExecutor class");
		}
	}

	@Override
	public String toString() {
		return this.name;
	}
}
