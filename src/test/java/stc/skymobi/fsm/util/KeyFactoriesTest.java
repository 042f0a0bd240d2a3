/*
 * Tests how the state machine's key factory groups events into transactions. The first test links
 * a UUID to an int through a shared dictionary and expects a UUID-keyed event and an int-keyed
 * event to reach one context. It also checks that ending that context frees the int. The second
 * test expects two events with the same UUID to open two contexts. Both tests log state callbacks
 * and wait on the asynchronous machine before asserting.
 */
package stc.skymobi.fsm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static stc.skymobi.fsm.Fixtures.await;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

import stc.skymobi.fsm.DefaultFSM;
import stc.skymobi.fsm.Fixtures;
import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.Fixtures.ScriptedState;
import stc.skymobi.fsm.transformer.UUIDTransformer;
import stc.skymobi.util.IdentifyableOfInt;

public class KeyFactoriesTest {
    private final List<String> log = Fixtures.newLog();

    /** An event that names its transaction by an int. */
    static class IntMsg implements IdentifyableOfInt {
        final int id;
        final String text;

        IntMsg(int id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public int getIntIdentification() {
            return id;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @Test
    public void uuidAndIntEventsReachOneContextAndTheIntIsFreedAtTheEnd() throws Exception {
        UUID2IntDictionary dictionary = new UUID2IntDictionary();
        IntKeyFactory intKeys = new IntKeyFactory();
        intKeys.setUuid2int(dictionary);
        final DefaultFSM fsm = Fixtures.defaultFSM(new ScriptedState("A", log));
        fsm.setKeyFactory(new CompositeKeyFactory(new UUIDTransformer(), intKeys));
        UUID id = UUID.randomUUID();
        // The int is allocated before either event is sent, so the int event can resolve to the
        // UUID's context.
        int number = dictionary.allocInt(id);
        fsm.acceptEvent(new Msg(id, "stay"));
        fsm.acceptEvent(new IntMsg(number, "end"));
        await(() -> log.size() == 4 && fsm.getContextCount() == 0);
        assertEquals(Arrays.asList("A.enter", "A.accept:stay", "A.accept:end", "A.leave"), log);
        assertNull(dictionary.queryUUID(number));
        // Once the int is freed, this event must not open a second transaction, so the handled
        // count stays at one.
        fsm.acceptEvent(new IntMsg(number, "unknown"));
        assertEquals(1, fsm.getHandledTransactionCount());
        fsm.stop();
    }

    @Test
    public void alwaysNewKeyOpensATransactionPerEvent() throws Exception {
        final DefaultFSM fsm = Fixtures.defaultFSM(new ScriptedState("A", log));
        fsm.setKeyFactory(new AlwaysNewKeyFactory());
        UUID id = UUID.randomUUID();
        fsm.acceptEvent(new Msg(id, "stay"));
        fsm.acceptEvent(new Msg(id, "stay"));
        // Four log entries are two enter and accept pairs, one for each context.
        await(() -> fsm.getContextCount() == 2 && log.size() == 4);
        assertEquals(2, fsm.getHandledTransactionCount());
        fsm.stop();
    }
}
