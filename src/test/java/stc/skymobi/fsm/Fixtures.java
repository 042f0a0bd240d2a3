package stc.skymobi.fsm;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.collections.PredicateUtils;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.core.SmartContext;
import stc.skymobi.fsm.core.SmartContextImpl;
import stc.skymobi.fsm.core.SmartFSM;
import stc.skymobi.fsm.tmpl.SimpleFSMProcessor;
import stc.skymobi.fsm.transformer.UUIDTransformer;
import stc.skymobi.util.Identifyable;

/**
 * Events, states and machines shared by the tests.
 */
public class Fixtures {
	/** An event of one transaction: its id and a command. */
	public static class Msg implements Identifyable {
		final UUID id;
		final String text;

		public Msg(UUID id, String text) {
			this.id = id;
			this.text = text;
		}

		/**
		 * UUIDTransformer keys transactions by this id, so events with the same id share one
		 * context.
		 */
		@Override
		public UUID getIdentification() {
			return id;
		}

		@Override
		public String toString() {
			// States log the event through toString(), so this text is what the tests compare.
			return text;
		}
	}

	/** A state that logs its calls; an event "go:X" moves to X, "end" ends, anything else stays. */
	public static class ScriptedState implements State {
		final String name;
		final List<String> log;
		boolean enterResult = true;

		public ScriptedState(String name, List<String> log) {
			this.name = name;
			this.log = log;
		}

		@Override
		public boolean enter(FiniteStateMachine fsm, FSMContext context) {
			log.add(name + ".enter");
			return enterResult;
		}

		@Override
		public void leave(FiniteStateMachine fsm, FSMContext context) {
			log.add(name + ".leave");
		}

		@Override
		public String acceptEvent(FiniteStateMachine fsm, FSMContext context, Object event) {
			log.add(name + ".accept:" + event);
			String text = event.toString();
			if ("end".equals(text)) {
				// "done" becomes the end reason reported to the statisticer and the dashboard.
				context.setEndReason("done");
				return null;
			}
			// "go:X" names X as the next state. Any other text returns the state's own name and
			// stays.
			return text.startsWith("go:") ? text.substring(3) : name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A SmartFSM keyed by event ids, whose contexts fire their events on its bus. */
	public static class BusSmartFSM extends SmartFSM {
		public BusSmartFSM(EventBus bus) {
			// The name "smart" and id 2 show up in snapshots and in JMX object names.
			super("smart", 2);
			setKeyFactory(new UUIDTransformer());
			setEventBus(bus);
		}

		@Override
		protected SmartContext createFSMContext() {
			SmartContextImpl ctx = new SmartContextImpl(this);
			// Contexts fire their events, such as those from fireEventWithTimeout, on this bus.
			ctx.setEventBus(getEventBus());
			return ctx;
		}
	}

	/** Wires the template's states into the machine, as a caller does. */
	public static <T extends FiniteStateMachine> T process(T fsm, Object template, EventBus bus) throws Exception {
		SimpleFSMProcessor processor = new SimpleFSMProcessor();
		processor.setTemplate(template);
		processor.setFsm(fsm);
		// Tests pass null here when the template fires no events.
		processor.setEventBus(bus);
		processor.process();
		return fsm;
	}

	/** A started DefaultFSM keyed by event ids, checking its timers every 10 ms. */
	public static DefaultFSM startedDefaultFSM() {
		DefaultFSM fsm = new DefaultFSM("default", 1);
		fsm.setKeyFactory(new UUIDTransformer());
		fsm.setTimerEventCheckInterval(10);
		fsm.start();
		return fsm;
	}

	public static List<String> newLog() {
		// The list is synchronized because states append from the machine's threads while the test
		// thread reads it.
		return Collections.synchronizedList(new ArrayList<String>());
	}

	/** A started DefaultFSM keyed by event ids, accepting any first event, starting in states[0]. */
	public static DefaultFSM defaultFSM(State... states) {
		DefaultFSM fsm = startedDefaultFSM();
		// Any event may open a transaction, not only those the init state accepts.
		fsm.setIniteventAcceptor(PredicateUtils.truePredicate());
		DefaultFSMContextFactory contextFactory = new DefaultFSMContextFactory();
		// states must not be empty, because states[0] is the init state.
		contextFactory.setInitState(states[0]);
		fsm.setContextFactory(contextFactory);
		DefaultStateRepository repository = new DefaultStateRepository();
		repository.setStates(Arrays.asList(states));
		fsm.setStateRepository(repository);
		return fsm;
	}

	/** A SmartFSM keyed by event ids, accepting any first event, starting in states[0]. */
	public static BusSmartFSM smartFSM(EventBus bus, State... states) {
		BusSmartFSM fsm = new BusSmartFSM(bus);
		fsm.setIniteventAcceptor(PredicateUtils.truePredicate());
		// SmartFSM finds its init state by name, so states[0].toString() must be the name the
		// repository knows it by.
		fsm.setInitStateName(states[0].toString());
		DefaultStateRepository repository = new DefaultStateRepository();
		repository.setStates(Arrays.asList(states));
		// Unlike defaultFSM, this machine is not started here.
		fsm.setStateRepository(repository);
		return fsm;
	}

	/** Waits up to five seconds for the condition. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			// The test fails only after five seconds. A condition is rechecked every 5 ms.
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met in time");
			}
			Thread.sleep(5);
		}
	}
}
