/*
 * Runs one template on both machine kinds to check timers. A waiting request times out exactly
 * once, while a cancelled request and one answered during its fire never time out.
 * fireEventWithTimeout publishes the event on the bus and starts the context's timer, and a second
 * startTimer makes the first one stale.
 */
package stc.skymobi.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static stc.skymobi.fsm.Fixtures.await;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.junit.Test;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.Fixtures.BusSmartFSM;
import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.event.UUIDTimeoutEvent;
import stc.skymobi.fsm.tmpl.annotation.OnAccept;
import stc.skymobi.fsm.tmpl.annotation.OnTimeout;
import stc.skymobi.fsm.tmpl.annotation.StateTemplate;

public class TimeoutTest {
	private final List<String> log = Fixtures.newLog();
	private final EventBus bus = new EventBus();

	/** A request sends itself on the bus and waits 300 ms; "cancel" stops the wait; "ping" is answered at once. */
	public class Template {
		@StateTemplate(init = true)
		class Waiting {
			@OnAccept
			Class<?> accept(FiniteStateMachine fsm, FSMContext ctx, Msg msg) {
				if ("cancel".equals(msg.text)) {
					ctx.cancelTimer();
				} else if ("ping".equals(msg.text)) {
					// The "ping" observer cancels the timer while the event is being fired, so
					// this 1 ms timeout never fires.
					ctx.fireEventWithTimeout(new UUIDTimeoutEvent(msg.id), 1, "ping", ctx);
				} else {
					// The first timer goes stale when the second one is started.
					ctx.startTimer(new UUIDTimeoutEvent(msg.id), 1);
					ctx.fireEventWithTimeout(new UUIDTimeoutEvent(msg.id), 300, "sent", msg);
				}
				return Waiting.class;
			}

			@OnTimeout
			Class<?> timeout(FiniteStateMachine fsm, FSMContext ctx) {
				// Records which key timed out, so the test can count timeouts per key.
				log.add("timeout " + ctx.getKey());
				return null;
			}
		}
	}

	@Test
	public void defaultFSMTimerEndsWaitingContext() throws Exception {
		final DefaultFSM fsm = Fixtures.process(Fixtures.startedDefaultFSM(), new Template(), bus);
		timeoutScenario(fsm, () -> fsm.getContextCount());
		fsm.stop();
	}

	@Test
	public void smartFSMTimerEndsWaitingContext() throws Exception {
		final BusSmartFSM fsm = Fixtures.process(new BusSmartFSM(bus), new Template(), bus);
		// The dashboard's job total stands in for the live context count on SmartFSM.
		timeoutScenario(fsm, () -> fsm.createDashboard().getJobTotalCount());
		fsm.stop();
	}

	private void timeoutScenario(FiniteStateMachine fsm, final IntSupplier contexts) throws Exception {
		bus.registerObserver("sent", args -> log.add("sent " + args[0]));
		// The answer comes while the event is fired and stops the wait.
		bus.registerObserver("ping", args -> ((FSMContext) args[0]).cancelTimer());
		UUID waiting = UUID.randomUUID();
		UUID cancelled = UUID.randomUUID();
		// Three keys give three contexts: waiting, cancelled (which gets two events) and the
		// pinged one.
		fsm.acceptEvent(new Msg(waiting, "request"));
		fsm.acceptEvent(new Msg(cancelled, "request"));
		fsm.acceptEvent(new Msg(cancelled, "cancel"));
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "ping"));
		// At 150 ms the stale 1 ms timer would long have fired, but the 300 ms one has not yet, so
		// no timeout is logged.
		Thread.sleep(150);
		assertEquals(3, contexts.getAsInt());
		assertFalse(log.toString(), log.contains("timeout " + waiting));
		// Only the waiting context times out. The extra 100 ms shows that no further timeout
		// comes.
		await(() -> contexts.getAsInt() == 2);
		Thread.sleep(100);
		assertEquals(2, contexts.getAsInt());
		assertEquals(1, Collections.frequency(log, "timeout " + waiting));
		assertEquals(2, Collections.frequency(log, "sent request"));
		// Two "sent request" entries and one timeout, with nothing for the cancelled or pinged
		// contexts.
		assertEquals(3, log.size());
	}
}
