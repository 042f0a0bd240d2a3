/*
 * Builds a DefaultFSM from the annotated inner classes of Phone, sends it call events for two
 * keys, and prints each state change that arrives through the event bus. The UUIDTransformer keys
 * contexts by the UUID that each Call reports, so all events of one phone reach the same context.
 * DefaultSnapshotFactory turns each change into a snapshot, and the machine publishes it under
 * "stateChanged". Alice answers and then hangs up. Bob's call keeps ringing until its 300 ms timer
 * ends it. main polls until no context is left and then stops the machine.
 */
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.beanutils.DynaBean;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.DefaultFSM;
import stc.skymobi.fsm.FSMContext;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.event.UUIDTimeoutEvent;
import stc.skymobi.fsm.tmpl.SimpleFSMProcessor;
import stc.skymobi.fsm.tmpl.annotation.OnAccept;
import stc.skymobi.fsm.tmpl.annotation.OnTimeout;
import stc.skymobi.fsm.tmpl.annotation.StateTemplate;
import stc.skymobi.fsm.transformer.DefaultSnapshotFactory;
import stc.skymobi.fsm.transformer.UUIDTransformer;
import stc.skymobi.util.Identifyable;

/**
 * A DefaultFSM built from annotated state templates: two phone calls, one answered and one left
 * ringing until it times out, with every transition printed from the event bus.
 */
public class TemplateExample {
    /** What happened on a call. */
    public static class Call implements Identifyable {
        /**
         * Becomes the context key and also keys the timeout event, so a timeout returns to the
         * same call.
         */
        final UUID id;
        final String what;

        Call(UUID id, String what) {
            this.id = id;
            this.what = what;
        }

        @Override
        public UUID getIdentification() {
            return id;
        }

        @Override
        public String toString() {
            // The observer prints this text as the event, and both states compare it.
            return what;
        }
    }

    /** A call rings until answered or for 300 ms, then talks until hung up. */
    public static class Phone {
        /**
         * init = true makes Ringing the state that every new context starts in.
         */
        @StateTemplate(init = true)
        public class Ringing {
            @OnAccept
            public Class<?> onCall(FiniteStateMachine fsm, FSMContext ctx, Call call) {
                if ("answer".equals(call.what)) {
                    return Talking.class;
                }
                ctx.startTimer(new UUIDTimeoutEvent(call.id), 300);
                return Ringing.class;
            }

            @OnTimeout
            public Class<?> noAnswer(FiniteStateMachine fsm, FSMContext ctx) {
                return null;
            }
        }

        @StateTemplate
        public class Talking {
            @OnAccept
            public Class<?> onCall(FiniteStateMachine fsm, FSMContext ctx, Call call) {
                return "hang up".equals(call.what) ? null : Talking.class;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Maps the key text of each snapshot back to a name, because the snapshot carries the UUID
        // as a string.
        final Map<String, String> names = new HashMap<String, String>();
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        names.put(alice.toString(), "alice");
        names.put(bob.toString(), "bob");

        EventBus bus = new EventBus();
        bus.registerObserver("stateChanged", snapshots -> {
            // The first argument is the snapshot, and it is read by property name. On creation the
            // from-state is blank, and at the end the to-state is blank.
            DynaBean change = (DynaBean) snapshots[0];
            Object event = change.get("eventRecved");
            System.out.printf("%-5s %-8s -> %-8s on %s%n", names.get(change.get("key")), change.get("fromState"),
                    change.get("toState"), event.toString().startsWith("UUIDTimeoutEvent") ? "timeout" : event);
        });

        // A DefaultFSM named "phone" with id 1. Everything below must be wired before start and
        // before any event is accepted.
        DefaultFSM fsm = new DefaultFSM("phone", 1);
        fsm.setKeyFactory(new UUIDTransformer());
        fsm.setEventBus(bus);
        fsm.setEventStateChanged("stateChanged");
        fsm.setSnapshotFactory(new DefaultSnapshotFactory());
        // A timeout is noticed at the next 50 ms check after its 300 ms have passed.
        fsm.setTimerEventCheckInterval(50);
        SimpleFSMProcessor processor = new SimpleFSMProcessor();
        // Ringing and Talking are inner classes, so the processor needs a Phone instance to create
        // them.
        processor.setTemplate(new Phone());
        processor.setFsm(fsm);
        processor.process();
        fsm.start();

        // Both rings start timers. Alice answers within 300 ms, so she moves to Talking, and her
        // hang-up ends that context. Bob's context lasts until his timeout.
        fsm.acceptEvent(new Call(alice, "ring"));
        fsm.acceptEvent(new Call(bob, "ring"));
        fsm.acceptEvent(new Call(alice, "answer"));
        fsm.acceptEvent(new Call(alice, "hang up"));
        // Only Bob's timeout can bring the count to zero, so this loop runs for at least 300 ms.
        while (fsm.getContextCount() > 0) {
            Thread.sleep(50);
        }
        fsm.stop();
    }
}
