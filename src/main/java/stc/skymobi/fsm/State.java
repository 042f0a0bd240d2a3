package stc.skymobi.fsm;

/**
 * 状态接口定义
 * 
 */
public interface State {

	/**
	 * 进入当前状态，在这个方法里进行与状态进入过程相关的逻辑的初始化，如定时自动状态转移触发等
	 * 
	 * @param context
	 *            上下文
	 */
	public boolean enter(FiniteStateMachine fsm, FSMContext context);

	/**
	 * 离开当前状态，用于清理状态机器的一些对象以进行资源回收
	 * 
	 * @param context
	 *            上下文
	 */
	public void leave(FiniteStateMachine fsm, FSMContext context);

	/**
	 * 处理外部事件
	 * 
	 * @param context
	 *            上下文
	 * @param event
	 *            外部事件的引用
	 * @return 返回事件处理结果状态名, 如果为null, 即不进行状态转移
	 */
	public String acceptEvent(FiniteStateMachine fsm, FSMContext context,
			Object event);
}
