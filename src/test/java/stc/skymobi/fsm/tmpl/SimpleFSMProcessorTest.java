/*
 * Checks that templates processed by SimpleFSMProcessor drive DefaultFSM and SmartFSM the same
 * way. Each of two interleaved orders keeps its item as a context property from Ordering to Paying
 * and then ends. The test also checks that TemplateStatesFactory refuses a template with two
 * initial states.
 */
package stc.skymobi.fsm.tmpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static stc.skymobi.fsm.Fixtures.await;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.junit.Test;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.DefaultFSM;
import stc.skymobi.fsm.FSMContext;
import stc.skymobi.fsm.Fixtures;
import stc.skymobi.fsm.Fixtures.BusSmartFSM;
import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.event.UUIDTimeoutEvent;
import stc.skymobi.fsm.tmpl.annotation.OnAccept;
import stc.skymobi.fsm.tmpl.annotation.OnEnter;
import stc.skymobi.fsm.tmpl.annotation.OnLeave;
import stc.skymobi.fsm.tmpl.annotation.StateTemplate;

public class SimpleFSMProcessorTest {
    private final List<String> log = Fixtures.newLog();

    /** An order is taken, kept on the context, then paid for. */
    public class Shop {
        /**
         * Declared before Ordering, which shows that the init flag, not the order of declaration,
         * chooses the start state.
         */
        @StateTemplate
        class Paying {
            @OnAccept
            Class<?> pay(FiniteStateMachine fsm, FSMContext ctx, Msg msg) {
                // Reads the property that Ordering set on this same context. Returning null then
                // ends the transaction.
                log.add("paid " + ctx.getProperty("order") + " with " + msg);
                return null;
            }
        }

        @StateTemplate(init = true)
        class Ordering {
            @OnEnter
            boolean enter(FiniteStateMachine fsm, FSMContext ctx) {
                // The current state prints as the simple class name "Ordering", and it is still
                // Ordering during leave.
                log.add("enter " + ctx.getCurrentState());
                return true;
            }

            @OnAccept
            Class<?> order(FiniteStateMachine fsm, FSMContext ctx, Msg msg) {
                ctx.setProperty("order", msg.toString());
                return Paying.class;
            }

            @OnLeave
            void leave(FiniteStateMachine fsm, FSMContext ctx) {
                log.add("leave " + ctx.getCurrentState());
            }
        }
    }

    @Test
    public void templatesDriveDefaultFSM() throws Exception {
        // A null bus is enough, because Shop fires no events.
        final DefaultFSM fsm = Fixtures.process(Fixtures.startedDefaultFSM(), new Shop(), null);
        shopScenario(fsm, () -> fsm.getContextCount());
        fsm.stop();
    }

    @Test
    public void templatesDriveSmartFSM() throws Exception {
        final BusSmartFSM fsm = Fixtures.process(new BusSmartFSM(null), new Shop(), null);
        shopScenario(fsm, () -> fsm.createDashboard().getJobTotalCount());
        fsm.stop();
    }

    private void shopScenario(FiniteStateMachine fsm, IntSupplier contexts) throws Exception {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        fsm.acceptEvent(new Msg(first, "tea"));
        // Waiting after each order fixes the order of the first four log entries.
        await(() -> log.size() == 2);
        fsm.acceptEvent(new Msg(second, "cake"));
        await(() -> log.size() == 4);
        // Only the init state's event types open a transaction.
        fsm.acceptEvent(new UUIDTimeoutEvent(UUID.randomUUID()));
        // The payments arrive in reverse order. Each context keeps its own order, so the paid
        // lines are checked without regard to order.
        fsm.acceptEvent(new Msg(second, "card"));
        fsm.acceptEvent(new Msg(first, "cash"));
        await(() -> log.size() == 6 && contexts.getAsInt() == 0);
        assertEquals(Arrays.asList("enter Ordering", "leave Ordering", "enter Ordering", "leave Ordering"),
                log.subList(0, 4));
        assertTrue(log.containsAll(Arrays.asList("paid tea with cash", "paid cake with card")));
    }

    /** Two templates both marked as the initial state. */
    public class TwoStarts {
        @StateTemplate(init = true)
        class One {
        }

        @StateTemplate(init = true)
        class Other {
        }
    }

    @Test
    public void secondInitTemplateIsRefused() {
        TemplateStatesFactory factory = new TemplateStatesFactory();
        factory.setTemplate(new TwoStarts());
        try {
            // Two init = true templates make createStates throw a RuntimeException with the
            // message that the test checks.
            factory.createStates();
            fail("two init states accepted");
        } catch (RuntimeException e) {
            assertEquals("more than one init state template.", e.getMessage());
        }
    }
}
