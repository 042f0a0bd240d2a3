/*
 * Returns the @StateDescription name of a state when it has one, and its toString() otherwise.
 */
package stc.skymobi.fsm;

import stc.skymobi.fsm.annotation.StateDescription;

/**
 * 状态机工具方法。
 */
public class FSMUtils {
	/** 返回状态的名字：状态类带有 @StateDescription 时取其 name，否则取状态的 toString()。*/
	public static String getStateNameOfInstance(State state) {
		StateDescription desc = state.getClass().getAnnotation(StateDescription.class);
		return null != desc ? desc.name() : state.toString();
	}
}
