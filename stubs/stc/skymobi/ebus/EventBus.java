/*
 * Stand-in for the maker's event-bus library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.ebus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stc.skymobi.util.ClosureEx;

/**
 * 事件总线：按事件名把事件参数交给注册在该名下的处理者。
 */
public class EventBus {
	private final Map<String, List<ClosureEx>> receivers = new ConcurrentHashMap<String, List<ClosureEx>>();

	/** 在事件名下注册处理者。*/
	public void registerObserver(String event, ClosureEx closure) {
		List<ClosureEx> list = receivers.get(event);
		if (null == list) {
			receivers.putIfAbsent(event, new CopyOnWriteArrayList<ClosureEx>());
			list = receivers.get(event);
		}
		list.add(closure);
	}

	/** 发出事件，在调用者线程中依次交给该事件名下的每个处理者。*/
	public void fireEvent(String event, Object... args) {
		List<ClosureEx> list = receivers.get(event);
		if (null != list) {
			for (ClosureEx closure : list) {
				closure.execute(args);
			}
		}
	}
}
