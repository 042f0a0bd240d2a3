/*
 * Checks that FSMEventsActor passes only the bus events named in setEvents on to the machine. The
 * "other" event is left out, so its message never reaches the state.
 */
package stc.skymobi.fsm.actors;

import static org.junit.Assert.assertEquals;
import static stc.skymobi.fsm.Fixtures.await;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.DefaultFSM;
import stc.skymobi.fsm.Fixtures;
import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.Fixtures.ScriptedState;

public class FSMEventsActorTest {
	@Test
	public void eventsFiredOnTheBusReachTheMachine() throws Exception {
		final List<String> log = Fixtures.newLog();
		EventBus bus = new EventBus();
		DefaultFSM fsm = Fixtures.defaultFSM(new ScriptedState("A", log));
		new FSMEventsActor(bus, "actor", fsm).setEvents(Arrays.asList("request", "reply"));
		UUID id = UUID.randomUUID();
		bus.fireEvent("request", new Msg(id, "stay"));
		// Not a listed event name, so "ignored" never appears in the log.
		bus.fireEvent("other", new Msg(id, "ignored"));
		bus.fireEvent("reply", new Msg(id, "end"));
		await(() -> log.size() == 4);
		assertEquals(Arrays.asList("A.enter", "A.accept:stay", "A.accept:end", "A.leave"), log);
		fsm.stop();
	}
}
