/*
 * Stand-in for the maker's event-bus library, which no registry serves: written from its callers
 * in this project, it keeps only what they call.
 */
package stc.skymobi.ebus.actors;

import java.util.Map;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.util.ClosureEx;

/**
 * 多事件接收者：每个事件名对应一个处理者，在总线上发出该事件时执行。
 */
public class MultiEventActor {
	private final EventBus eventBus;
	private final String name;

	public MultiEventActor(EventBus eventBus, String name) {
		this.eventBus = eventBus;
		this.name = name;
	}

	/** 把每个处理者注册到总线上它的事件名下。*/
	public void setClosures(Map<String, ClosureEx> closures) {
		for (Map.Entry<String, ClosureEx> entry : closures.entrySet()) {
			eventBus.registerObserver(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
