/*
 * Routes named events from an event bus into a finite state machine. setEvents maps each given
 * event name to one shared Functor built from the machine and the name acceptEvent, then hands
 * that map to the MultiEventActor base class.
 */
package stc.skymobi.fsm.actors;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.ebus.actors.MultiEventActor;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.util.ClosureEx;
import stc.skymobi.util.Functor;

/**
 * 状态机事件接收者，从事件总线上读取状态机事件，直接送入状态机接口。
 * 
 */
public class FSMEventsActor extends MultiEventActor {

	private FiniteStateMachine fsm;

	public FSMEventsActor(EventBus ebus, String name, FiniteStateMachine fsm) {
		super(ebus, name);
		this.fsm = fsm;
	}

	public void setEvents(Collection<String> events) {
		Map<String, ClosureEx> closures = new HashMap<String, ClosureEx>();
		// The machine is read here, so it must be set through the constructor before setEvents
		// runs.
		Functor functor = new Functor(fsm, "acceptEvent");
		for (String event : events)
			closures.put(event, functor);
		super.setClosures(closures);
	}

}
