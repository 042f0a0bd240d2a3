package stc.skymobi.fsm.statistic;

/**
 * Counters keyed by a context variable name; each call shifts that variable by the given step,
 * counting transactions that start, end or are dropped.
 */
public interface FSMStatisticer {
	/**
	 * 表示已被处理的事务开始自增。
	 * 
	 * @param varName
	 *            事务(FSMContext)中的变量名
	 * @param varInctBy
	 *            事务(FSMContext)中的变量"自增量"
	 */
	void incHandledTransactionStart(String varName, int varInctBy);

	/**
	 * 表示已被处理的事务结束自增或减。
	 * 
	 * @param varName
	 *            事务(FSMContext)中的变量名
	 * @param varInctBy
	 *            事务(FSMContext)中的变量"自增量"
	 * @param processResult
	 *            事务处理结果。目前支援两种：<br />
	 *            <code>String</code>类型表示事务已被停止,其值为停止的状态名;<br />
	 *            <code>Boolean.TRUE</code>类型表示事务已被成功处理。<br />
	 *            其他:优先以<code>String</code>类型处理，其他类型不处理
	 */
	void incHandledTransactionEnd(String varName, int varInctBy,
			Object processResult);

	/**
	 * 表示丢弃一个事务。
	 * 
	 * @param varName
	 *            事务(FSMContext)中的变量名
	 * @param varInctBy
	 *            事务(FSMContext)中的变量"自增量"
	 */

	void incBypassTransaction(String varName, int varInctBy);
}
