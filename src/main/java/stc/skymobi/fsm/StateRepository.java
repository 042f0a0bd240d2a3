package stc.skymobi.fsm;

/**
 * 一个状态机状态仓库的接口，根据状态名获取实际的状态处理对象。
 * 
 */
public interface StateRepository {
	/** 按状态名获得状态引用 */
	State find(String stateName);
}
