/*
 * Tests SmartFSM: order of events within a context, pool growth, dashboard counters and resets,
 * JMX export, and the busy limit. Each test uses the state `waiting`, which blocks on latches so
 * that it can hold a context busy. All tests share a machine named "smart" with id 2 that is keyed
 * by Msg ids.
 */
package stc.skymobi.fsm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stc.skymobi.fsm.Fixtures.await;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.collections.Transformer;
import org.junit.Test;
import org.springframework.jmx.export.MBeanExporter;

import stc.skymobi.ebus.EventBus;
import stc.skymobi.fsm.FSMContext;
import stc.skymobi.fsm.FSMDashboard;
import stc.skymobi.fsm.Fixtures;
import stc.skymobi.fsm.Fixtures.Msg;
import stc.skymobi.fsm.Fixtures.ScriptedState;
import stc.skymobi.fsm.FiniteStateMachine;
import stc.skymobi.fsm.annotation.IndicateInterface;
import stc.skymobi.fsm.annotation.Indicator;

public class SmartFSMTest {
	private final List<String> log = Fixtures.newLog();
	/**
	 * Opened by the test to let a blocked "hold" continue.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Each of three contexts counts down and then waits, so all three must run at the same time to
	 * pass.
	 */
	private final CountDownLatch together = new CountDownLatch(3);

	/** Counters of quick and slow deals, read over JMX. */
	public interface SpeedCounters {
		/**
		 * The key "quick" matches a value that SpeedTransformer returns. Over JMX it is the
		 * attribute "Quick".
		 */
		@Indicator(key = "quick")
		long getQuick();
	}

	/** Sorts times into "quick" (under ten seconds) and "slow". */
	@IndicateInterface(type = SpeedCounters.class)
	public static class SpeedTransformer implements Transformer {
		@Override
		public Object transform(Object input) {
			// For example, 50 maps to "quick" and 10000 maps to "slow".
			return (Long) input < 10000 ? "quick" : "slow";
		}
	}

	/** "hold" waits for the test's release, "meet" for two other contexts; "end:R" ends with reason R. */
	private final ScriptedState waiting = new ScriptedState("A", log) {
		@Override
		public String acceptEvent(FiniteStateMachine fsm, FSMContext context, Object event) {
			try {
				if ("hold".equals(event.toString())) {
					release.await(5, TimeUnit.SECONDS);
				} else if ("meet".equals(event.toString())) {
					together.countDown();
					log.add("met " + together.await(5, TimeUnit.SECONDS));
				} else if (event.toString().startsWith("end:")) {
					context.setEndReason(event.toString().substring(4));
					return null;
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return super.acceptEvent(fsm, context, event);
		}
	};

	private final SmartFSM fsm = Fixtures.smartFSM(new EventBus(), waiting, new ScriptedState("B", log));

	@Test
	public void eventsOfOneContextRunInOrderAndLeftoversAreAcceptedAgain() throws Exception {
		UUID id = UUID.randomUUID();
		// "hold" blocks while the others queue up. After release they run in order. "end" ends the
		// context, and the leftover "after" opens a new one, which makes two deals.
		for (String text : new String[] { "hold", "1", "2", "end", "after" }) {
			fsm.acceptEvent(new Msg(id, text));
		}
		release.countDown();
		await(() -> log.contains("A.accept:after"));
		assertEquals(Arrays.asList("A.enter", "A.accept:hold", "A.accept:1", "A.accept:2", "A.accept:end",
				"A.leave", "A.enter", "A.accept:after"), log);
		assertEquals(2, fsm.createDashboard().getDealHandledCount());
		fsm.stop();
	}

	@Test
	public void poolGrowsWithActiveContexts() throws Exception {
		for (int i = 0; i < 3; i++) {
			fsm.acceptEvent(new Msg(UUID.randomUUID(), "meet"));
		}
		// Three entries per context: enter, "met true" and the accept of "meet".
		await(() -> log.size() == 9);
		assertEquals(3, java.util.Collections.frequency(log, "met true"));
		assertTrue(fsm.createDashboard().getJobLargestActiveCount() >= 3);
		fsm.stop();
	}

	@Test
	public void dashboardCountsDealsAndResets() throws Exception {
		fsm.setTransformerOfTimeToLive(new SpeedTransformer());
		fsm.setTransformerOfTimeToActive(new SpeedTransformer());
		final FSMDashboard dashboard = fsm.createDashboard();
		// Two deals: one ends in A with reason "ok", the other moves to B and ends with "done".
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "end:ok"));
		UUID id = UUID.randomUUID();
		fsm.acceptEvent(new Msg(id, "go:B"));
		fsm.acceptEvent(new Msg(id, "end"));
		await(() -> dashboard.getDealEndReasonCountAsString().contains("done:\t1"));
		assertEquals(2, dashboard.getDealHandledCount());
		assertEquals(2, dashboard.getDealCompletedCount());
		assertEquals(0, dashboard.getJobTotalCount());
		assertTrue(dashboard.getExecutorHandledTaskCount() >= 2);
		assertTrue(dashboard.getDealLargestTimeToLive() >= dashboard.getDealSmallestTimeToLive());
		// Each end reason line has the form "reason:\tcount \r\n".
		assertEquals("ok:\t1 \r\n", dashboard.getDealEndReasonCountAsString().replace("done:\t1 \r\n", ""));
		String times = dashboard.getDealTimeCountAsString();
		for (String line : new String[] { "timeToLive:\r\n", "timeToActive:\r\n", "ok/quick:\t1 \r\n",
				"done/quick:\t1 \r\n", "stateTimeToLive:\r\nA/quick:\t1 \r\n" }) {
			assertTrue(times, times.contains(line));
		}
		// The reset sets the counts to zero but keeps every line, so the text equals the old text
		// with 1 replaced by 0.
		dashboard.resetDealTimeCounter();
		assertFalse(dashboard.getDealTimeCountAsString().contains("\t1 "));
		assertEquals(times.replace("\t1 ", "\t0 "), dashboard.getDealTimeCountAsString());
		dashboard.resetDealEndReasonCounter();
		assertFalse(dashboard.getDealEndReasonCountAsString().contains("\t1 "));
		dashboard.resetDealTimeExtremum();
		// After the extremum reset, the largest time to live reads -1.
		assertEquals(-1, dashboard.getDealLargestTimeToLive());
		fsm.stop();
	}

	@Test
	public void jmxExposesDashboardAndCountersUntilStop() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		MBeanExporter exporter = new MBeanExporter();
		exporter.setServer(server);
		fsm.setMbeanExporter(exporter);
		// Only the time-to-active transformer: time to live counts nothing, time to active still counts.
		fsm.setTransformerOfTimeToActive(new SpeedTransformer());
		fsm.start();
		// Object names are built from the machine's name and id. start registers them and stop
		// unregisters them.
		String prefix = "stc.skymobi:type=smartfsm,name=smart,id=2,module=";
		ObjectName dashboard = new ObjectName(prefix + "dashboard");
		ObjectName all = new ObjectName(prefix + "deal,result=ok,category=all");
		ObjectName tta = new ObjectName(prefix + "deal,result=ok,category=tta");
		assertTrue(server.isRegistered(new ObjectName(prefix + "fsm")));
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "end:ok"));
		// The deal counters appear only after a deal, so the test waits for registration. Without
		// a time-to-live transformer, "ttl" is never registered.
		await(() -> server.isRegistered(tta) && (Long) server.getAttribute(tta, "Quick") == 1L);
		assertEquals(1L, server.getAttribute(all, "DealCount"));
		assertEquals(1L, server.getAttribute(dashboard, "DealHandledCount"));
		assertFalse(server.isRegistered(new ObjectName(prefix + "deal,result=ok,category=ttl")));
		fsm.stop();
		for (ObjectName name : new ObjectName[] { dashboard, all, tta }) {
			assertFalse(server.isRegistered(name));
		}
	}

	@Test
	public void busyLimitDropsNewContextsOnly() throws Exception {
		fsm.setBusyThreshold(1);
		fsm.setBusyHandler(input -> log.add("busy " + input));
		UUID id = UUID.randomUUID();
		// "hold" keeps the only context busy. The new key is bypassed, while "again" for the held
		// key queues and runs after release.
		fsm.acceptEvent(new Msg(id, "hold"));
		fsm.acceptEvent(new Msg(UUID.randomUUID(), "second"));
		fsm.acceptEvent(new Msg(id, "again"));
		release.countDown();
		await(() -> log.contains("A.accept:again"));
		// Removing the busy entry leaves only the held context's own log to compare.
		assertTrue(log.remove("busy second"));
		assertEquals(Arrays.asList("A.enter", "A.accept:hold", "A.accept:again"), log);
		assertEquals(1, fsm.createDashboard().getDealBypassCount());
		fsm.stop();
	}
}
