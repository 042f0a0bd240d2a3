/*
 * Tests DefaultFSM using ScriptedState fixtures that write to one shared log. Each test builds a
 * started machine through Fixtures.defaultFSM and drives one transaction with Msg events that
 * share a UUID. Events are handled asynchronously, so each test waits with await before checking
 * the log or the counters, and stops the machine at the end.
 */
package stc.skymobi.fsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stc.skymobi.fsm.Fixtures.await;
import static stc.skymobi.fsm.Fixtures.defaultFSM;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.Closure;
import org.junit.Test;

import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.Fixtures.ScriptedState;
import stc.skymobi.fsm.annotation.StateDescription;
import stc.skymobi.fsm.statistic.FSMStatisticer;

public class DefaultFSMTest {
	/**
	 * A synchronized list, because the states write to it from the machine's threads while the
	 * test reads it.
	 */
	private final List<String> log = Fixtures.newLog();

	/** Records what the machine tells its statisticer. */
	private final FSMStatisticer statisticer = new FSMStatisticer() {
		@Override
		public void incHandledTransactionStart(String varName, int varInctBy) {
			log.add("start " + varName + "/" + varInctBy);
		}

		@Override
		public void incHandledTransactionEnd(String varName, int varInctBy, Object processResult) {
			log.add("end " + varName + "/" + varInctBy + " " + processResult);
		}

		@Override
		public void incBypassTransaction(String varName, int varInctBy) {
			log.add("bypass " + varName + "/" + varInctBy);
		}
	};

	@Test
	public void transactionMovesThroughStatesAndEndsOnNull() throws Exception {
		final DefaultFSM fsm = defaultFSM(new ScriptedState("A", log), new ScriptedState("B", log));
		UUID id = UUID.randomUUID();
		fsm.acceptEvent(new Msg(id, "go:B"));
		fsm.acceptEvent(new Msg(id, "stay"));
		// Five entries means B has accepted "stay" and the context is still alive.
		await(() -> log.size() == 5);
		assertEquals(1, fsm.getContextCount());
		fsm.acceptEvent(new Msg(id, "end"));
		await(() -> fsm.getContextCount() == 0);
		// A move to another state calls leave and then enter. Staying calls neither. A null from
		// acceptEvent calls leave and ends the context, with no enter after it.
		assertEquals(Arrays.asList("A.enter", "A.accept:go:B", "A.leave", "B.enter", "B.accept:stay",
				"B.accept:end", "B.leave"), log);
		fsm.stop();
	}

	@Test
	public void newTransactionPastBusyThresholdGoesToHandler() throws Exception {
		final DefaultFSM fsm = defaultFSM(new ScriptedState("A", log));
		fsm.setStatisticer(statisticer);
		// With a threshold of 1 and one live context, events for new keys go to the busy handler.
		// Events for the existing key are still accepted.
		fsm.setBusyThreshold(1);
		fsm.setBusyHandler(new Closure() {
			@Override
			public void execute(Object input) {
				log.add("busy " + input);
			}
		});
		UUID first = UUID.randomUUID();
		fsm.acceptEvent(new Msg(first, "stay"));
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "second"));
		fsm.acceptEvent(new Msg(first, "again"));
		await(() -> log.contains("A.accept:again"));
		// The handler receives the event itself, whose text is "second", and the statisticer
		// counts a bypass.
		assertTrue(log.contains("busy second"));
		assertTrue(log.contains("bypass default/1"));
		assertEquals(1, fsm.getBypassTransactionCount());
		assertEquals(1, fsm.getHandledTransactionCount());
		// With busy checking off, "third" opens a second context even though the threshold is
		// still 1.
		fsm.setCheckBusy(false);
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "third"));
		await(() -> fsm.getContextCount() == 2);
		fsm.stop();
	}

	@Test
	public void monitoringCountsPendingWorkAndTellsStatisticer() throws Exception {
		final DefaultFSM fsm = defaultFSM(new ScriptedState("A", log));
		fsm.setStatisticer(statisticer);
		UUID id = UUID.randomUUID();
		fsm.acceptEvent(new Msg(id, "stay"));
		await(() -> log.contains("A.accept:stay"));
		assertEquals(1, fsm.getContextCount());
		String[] detail = fsm.getPendingContextDetail();
		assertEquals(1, detail.length);
		// Each detail line begins with the key, followed by the current state in brackets and the
		// creation mark.
		assertTrue(detail[0], detail[0].startsWith(id + ":[A]create:"));
		assertArrayEquals(new int[] { 0 }, fsm.getPendingTaskCount());
		assertEquals(0, fsm.getPendingTimeoutEvent());
		fsm.setTimerEventCheckInterval(60000);
		Thread.sleep(50);
		assertEquals(1, fsm.getPendingTimerTaskCount());
		fsm.acceptEvent(new Msg(id, "end"));
		// "end" sets the end reason "done", which reaches the statisticer's end call after leave.
		await(() -> log.contains("end default/1 done"));
		assertEquals(Arrays.asList("start default/1", "A.enter", "A.accept:stay", "A.accept:end", "A.leave",
				"end default/1 done"), log);
		assertEquals(1, fsm.getHandledTransactionCount());
		assertEquals(0, fsm.getContextCount());
		fsm.stop();
	}

	@Test
	public void enterReturningFalseEndsTheTransaction() throws Exception {
		ScriptedState a = new ScriptedState("A", log);
		ScriptedState refusing = new ScriptedState("B", log);
		// B will refuse to be entered, so a move into it ends the transaction.
		refusing.enterResult = false;
		final DefaultFSM fsm = defaultFSM(a, refusing);
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "go:B"));
		// The context ends right after B.enter, and B.leave is never called.
		await(() -> log.contains("B.enter") && fsm.getContextCount() == 0);
		// Now the initial state refuses too, so a new transaction ends right after A.enter, and
		// "never" is never accepted.
		a.enterResult = false;
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "never"));
		await(() -> log.size() == 5 && fsm.getContextCount() == 0);
		assertEquals(Arrays.asList("A.enter", "A.accept:go:B", "A.leave", "B.enter", "A.enter"), log);
		fsm.stop();
	}

	@Test
	public void unknownNextStateKeepsTheCurrentOne() throws Exception {
		final DefaultFSM fsm = defaultFSM(new ScriptedState("A", log));
		UUID id = UUID.randomUUID();
		// No state is called "Nowhere". The context stays in A without calling leave, and A goes
		// on handling events.
		fsm.acceptEvent(new Msg(id, "go:Nowhere"));
		fsm.acceptEvent(new Msg(id, "stay"));
		await(() -> log.contains("A.accept:stay"));
		assertEquals(Arrays.asList("A.enter", "A.accept:go:Nowhere", "A.accept:stay"), log);
		assertEquals(1, fsm.getContextCount());
		fsm.stop();
	}

	/** A state known by its description, not by its toString(). */
	@StateDescription(name = "named")
	static class Described extends ScriptedState {
		Described(List<String> log) {
			super("described", log);
		}
	}

	@Test
	public void describedStateIsFoundByItsName() throws Exception {
		final DefaultFSM fsm = defaultFSM(new Described(log), new ScriptedState("B", log));
		UUID id = UUID.randomUUID();
		fsm.acceptEvent(new Msg(id, "go:B"));
		fsm.acceptEvent(new Msg(id, "go:named"));
		// Seven entries means the context is back in the described state after the round trip.
		await(() -> log.size() == 7);
		assertEquals(Arrays.asList("described.enter", "described.accept:go:B", "described.leave", "B.enter",
				"B.accept:go:named", "B.leave", "described.enter"), log);
		fsm.stop();
	}
}
