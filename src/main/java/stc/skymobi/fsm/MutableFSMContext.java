package stc.skymobi.fsm;

import java.util.concurrent.ExecutorService;

/**
 * 可变状态机会话接口。这里描述了多个与可变会话对象相关的接口。对于绝大多数业务编码来说，并不需要关注这里描述的接口，
 * 但对于某些需要定制状态机框架本身的功能时，则需要了解。
 * 
 * @see stc.skymobi.fsm.FSMContext
 */
public interface MutableFSMContext extends FSMContext {
	/**
	 * 设置最新状态的名字
	 * 
	 * @param state
	 *            状态名
	 */
	void setCurrentState(String state);

	/**
	 * 设置当前标识
	 * 
	 * @param identify
	 *            新标识
	 */
	void setKey(Object identify);

	/**
	 * 设置当前快照
	 * 
	 * @param snapshot
	 *            新快照
	 */
	void setSnapshot(Object snapshot);

	/**
	 * 设置线程池服务实例。
	 * 
	 * @param service
	 *            线程池
	 */
	void setService(ExecutorService service);

	/**
	 * 设置结束事件
	 * 
	 * @param eventOfDestroy
	 *            结束事件
	 */
	public void setEventOfDestroy(String eventOfDestroy);
}
