package stc.skymobi.fsm;

/**
 * 状态机会话对象工厂
 *
 */
public interface FSMContextFactory {
	/** 创建一个状态机会话实例 */
	MutableFSMContext createFSMContext(FiniteStateMachine fsm, Object identify);
}
