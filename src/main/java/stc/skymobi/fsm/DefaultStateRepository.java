/*
 * Looks up states by the name FSMUtils derives from each instance.
 */
package stc.skymobi.fsm;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 默认的状态仓库实现。
 */
public class DefaultStateRepository implements StateRepository {
	private Map<String, State> states = new HashMap<String, State>();

	public void setStates(Collection<State> states) {
		// Replaces all states; two instances with the same derived name keep the later one, and
		// find returns null for an unknown name.
		this.states.clear();
		for (State state : states) {
			this.states.put(FSMUtils.getStateNameOfInstance(state), state);
		}
	}

	public Collection<State> getStates() {
		return Collections.unmodifiableCollection(this.states.values());
	}

	@Override
	public State find(String name) {
		return states.get(name);
	}

	@Override
	public String toString() {
		return "DefaultStateRepository [states=" + states.keySet() + "]";
	}
}
