package stc.skymobi.fsm.event;

/**
 * 超时事件
 * 
 */
public interface TimeoutEvent {
	/** 返回一个印戳，用来标识当前有效的超时事件 */
	public int getStamp();

	/** 设置一个印戳，用来标识当前有效的超时事件 */
	public void setStamp(int stamp);
}
