/*
 * Tests TypeAcceptor as the filter for events that open transactions, and
 * TextPassthroughTransformer, which passes only strings through.
 */
package stc.skymobi.fsm.predicate;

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
import stc.skymobi.fsm.event.UUIDTimeoutEvent;
import stc.skymobi.fsm.transformer.TextPassthroughTransformer;

public class FiltersTest {
	/** A kind of Msg, still accepted where Msg is. */
	static class Order extends Msg {
		Order(UUID id) {
			super(id, "order");
		}
	}

	@Test
	public void typeAcceptorOpensTransactionsForAllowedTypesOnly() throws Exception {
		List<String> log = Fixtures.newLog();
		final DefaultFSM fsm = Fixtures.defaultFSM(new ScriptedState("A", log));
		TypeAcceptor acceptor = new TypeAcceptor();
		acceptor.setAllowTypes(Arrays.<Class<?>>asList(Msg.class));
		fsm.setIniteventAcceptor(acceptor);
		// Not a Msg, so it opens no transaction and is not counted as handled.
		fsm.acceptEvent(new UUIDTimeoutEvent(UUID.randomUUID()));
		fsm.acceptEvent(new Order(UUID.randomUUID()));
		await(() -> log.size() == 2);
		assertEquals(Arrays.asList("A.enter", "A.accept:order"), log);
		assertEquals(1, fsm.getHandledTransactionCount());
		fsm.stop();
	}

	@Test
	public void textPassthroughKeepsTextOnly() {
		TextPassthroughTransformer transformer = new TextPassthroughTransformer();
		assertEquals("text", transformer.transform("text"));
		// Input that is not a String gives null.
		assertNull(transformer.transform(42));
	}
}
