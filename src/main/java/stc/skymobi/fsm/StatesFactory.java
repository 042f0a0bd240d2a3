package stc.skymobi.fsm;

/**
 * 状态工厂
 * 
 */
public interface StatesFactory {
	/**
	 * 创建状态实例
	 * 
	 * @return 返回状态实例数组
	 */
	public State[] createStates();
}
