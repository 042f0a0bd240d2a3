/*
 * Checks that DefaultFSM and SmartFSM both publish one snapshot per state change under "changed",
 * and the ending context under "destroyed", in the same order. The two machines are wired
 * differently: DefaultFSM gets the destroy event name on every context it creates, while SmartFSM
 * takes it through its own setter. A shared helper then drives one transaction and compares the
 * notices.
 */
package stc.skymobi.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stc.skymobi.fsm.Fixtures.await;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.beanutils.PropertyUtils;
import org.junit.Test;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.Fixtures.BusSmartFSM;
import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.Fixtures.ScriptedState;
import stc.skymobi.fsm.transformer.BaseSnapshot;
import stc.skymobi.fsm.transformer.DefaultSnapshotFactory;
import stc.skymobi.fsm.transformer.SpecialSnapshotFactory;

public class NoticesTest {
	private final List<String> log = Fixtures.newLog();
	private final List<String> notices = Fixtures.newLog();
	private final EventBus bus = new EventBus();
	private final UUID id = UUID.randomUUID();

	@Test
	public void defaultFSMPublishesEachChangeAndTheDestroy() throws Exception {
		DefaultFSM fsm = Fixtures.defaultFSM(new ScriptedState("A", log), new ScriptedState("B", log));
		// Reuses the factory that Fixtures built and gives it the bus, so its contexts can fire
		// their destroy event. The lambda sets the event name on each new context.
		final DefaultFSMContextFactory contextFactory = (DefaultFSMContextFactory) fsm.getContextFactory();
		contextFactory.setEventBus(bus);
		fsm.setContextFactory((machine, event) -> {
			MutableFSMContext ctx = contextFactory.createFSMContext(machine, event);
			ctx.setEventOfDestroy("destroyed");
			return ctx;
		});
		fsm.setEventBus(bus);
		fsm.setEventStateChanged("changed");
		fsm.setSnapshotFactory(new DefaultSnapshotFactory());
		runAndCheckNotices(fsm, "default");
		fsm.stop();
	}

	@Test
	public void smartFSMPublishesEachChangeAndTheDestroy() throws Exception {
		BusSmartFSM fsm = Fixtures.smartFSM(bus, new ScriptedState("A", log), new ScriptedState("B", log));
		fsm.setEventStateChanged("changed");
		fsm.setEventOfDestroyContext("destroyed");
		// SpecialSnapshotFactory is subclassed only to supply the BaseSnapshot instances it fills.
		fsm.setSnapshotFactory(new SpecialSnapshotFactory() {
			@Override
			protected BaseSnapshot createSnapshot() {
				return new BaseSnapshot();
			}
		});
		runAndCheckNotices(fsm, "smart");
		fsm.stop();
	}

	private void runAndCheckNotices(FiniteStateMachine fsm, String name) throws Exception {
		// Reads properties by name so that either snapshot type works. Failures are added as
		// notices, so they show up in the final comparison.
		bus.registerObserver("changed", args -> {
			try {
				Object snapshot = args[0];
				assertTrue(PropertyUtils.getProperty(snapshot, "time") instanceof Date);
				notices.add(PropertyUtils.getProperty(snapshot, "key") + " "
						+ PropertyUtils.getProperty(snapshot, "fsm") + " "
						+ PropertyUtils.getProperty(snapshot, "fromState") + ">"
						+ PropertyUtils.getProperty(snapshot, "toState") + " on "
						+ PropertyUtils.getProperty(snapshot, "eventRecved"));
			} catch (Exception e) {
				notices.add(e.toString());
			}
		});
		bus.registerObserver("destroyed", args -> notices.add("destroyed " + ((FSMContext) args[0]).getKey()));
		fsm.acceptEvent(new Msg(id, "go:B"));
		fsm.acceptEvent(new Msg(id, "end"));
		// Four notices are expected: creation, A to B, the end, and the destroy.
		await(() -> notices.size() == 4);
		String prefix = id + " " + name + " ";
		// The key is the UUID text. The creation snapshot has a blank from-state, and the ending
		// one has a blank to-state.
		assertEquals(Arrays.asList(prefix + ">A on go:B", prefix + "A>B on go:B", prefix + "B> on end",
				"destroyed " + id), notices);
	}
}
