package stc.skymobi.fsm;

/**
 * FSM 仪表盘，提供给管理程序有关FSM各项性能指标的访问接口。
 * 
 */
public interface FSMDashboard {
	/** 获得当前线程池中正在执行工作的线程数量 */
	public int getExecutorActiveThreadCount();

	/** 获得当前线程池中线程的最大值 */
	public int getExecutorLargestPoolSize();

	/** 获得线程池中核心线程数 */
	public int getExecutorCorePoolSize();

	/** 获得线程池中最大线程数 */
	public int getExecutorMaximumPoolSize();

	/** 获得当前线程池中线程数量 */
	public int getExecutorCurrentPoolSize();

	/** 工作队列中总共处理的任务数 */
	public long getExecutorHandledTaskCount();

	/** 工作队列中已处理完的任务数 */
	public long getExecutorCompletedTaskCount();

	/** 获得工作队列中排队的任务数 */
	public int getExecutorPendingTaskCount();

	/** 在规定时间段内处理的事件数 */
	public long getDealHandledCount();

	/** 在规定时间段内处完事件数 */
	public long getDealCompletedCount();

	/** 在规定时间段内短路事件数 */
	public long getDealBypassCount();

	/** 在规定时间段内最长生存数据 */
	public long getDealLargestTimeToLive();

	/** 在规定时间段内最长有效数据 */
	public long getDealLargestTimeToActive();

	/** 在规定时间段内最最短生存数据 */
	public long getDealSmallestTimeToLive();

	/** 在规定时间段内最最短有效数据 */
	public long getDealSmallestTimeToActive();

	/** 在规定时间段内数据平均生存时间 */
	public long getDealAverageTimeToLive();

	/** 在规定时间段内数据平均有效时间 */
	public long getDealAverageTimeToActive();

	/** 重置在规定时间段内的统计极值（最长和最短时间），开始下一周期的统计 */
	public void resetDealTimeExtremum();

	/** 返回处理事件时统计信息 */
	public String getDealTimeCountAsString();

	/** 重置各种时间的计数统计 */
	public void resetDealTimeCounter();

	/** 返回结束原因统计信息 */
	public String getDealEndReasonCountAsString();

	/** 重置结束原因的计数统计信息 */
	public void resetDealEndReasonCounter();

	/** 获得当前存活的作业总数 */
	public int getJobTotalCount();

	/** 获得当前未被激活的作业数量 */
	public int getJobInactiveCount();

	/** 获得当前激活的作业数量 */
	public int getJobActiveCount();

	/** 获得激活作业数量的最大值 */
	public int getJobLargestActiveCount();

	/** 获得当前周期内激活作业数量的最大值 */
	public int getJobPeriodLargestActiveCount();

	/** 获得超时事件数量 */
	public int getJobTimeoutEventCount();

	/** 返回作业明细。 */
	public String[] getJobsDetail();

	/** 内部服务任务数 */
	public int getInnerServiceTaskCount();

}
