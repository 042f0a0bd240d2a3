package stc.skymobi.fsm;

/**
 * context key 抽取器。
 */
public interface ContextKeyFactory {
	/**
	 * 根据事件，获取与之联系的上下文key
	 * @param event 事件
	 * @return 上下文key
	 */
	Object transformToKey(Object event);
	/**
	 * 当完成一笔状态机交互时，将发送本方法来获取key，在此，允许外界删除与key关联信息。
	 * @param key 上下文key
	 */
	void removeKey(Object key);
}
