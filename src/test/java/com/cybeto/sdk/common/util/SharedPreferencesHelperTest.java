/*
 * Robolectric unit tests that drive SharedPreferencesHelper through its public methods and read
 * back what it stored. They cover flags that default to false, timestamps that read 0 until saved,
 * the connected and disconnected reported-offer sets, eleven event queues that each have their own
 * clear, reward data with a size-gated clear, per-URI connection counters, and pending request
 * arrays saved alongside a timestamp. Several tests call plant to write malformed text straight
 * into the helper's preference files, then check that the helper drops it or reads it back as
 * null.
 */
package com.cybeto.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test a fresh application, so every test starts with empty preference
 * files. Assertions such as "false until set" and "0 until saved" depend on that.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {

	/**
	 * Each test's context comes from Robolectric's application and is shared by the helper calls
	 * and by plant, so both reach the same preference files.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Plants raw text in one of the helper's files, as a damaged or older store would hold it. */
	private void plant(String file, String key, String value) {
		// commit writes before it returns, so the planted text is in place before the next helper
		// read.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	@Test
	public void httpFallbackUrlIsOffUntilEnabled() {
		assertFalse(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
		SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
		assertTrue(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
	}

	@Test
	public void defaultHttpRetryIntervalTimestampIsZeroUntilSaved() {
		assertEquals(0, SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context));
		long before = System.currentTimeMillis();
		SharedPreferencesHelper.saveDefaultHttpRetryIntervalTimestamp(context);
		assertTrue(SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context) >= before);
	}

	@Test
	public void reportedOfferIdsEchoSavedIdsApartPerSet() {
		assertEquals("none", SharedPreferencesHelper.getConnectedOfferReportedId(context, "a", "none"));
		SharedPreferencesHelper.saveConnectedOfferReportedId(context, "a");
		SharedPreferencesHelper.saveDisconnectedOfferReportedId(context, "b");
		assertEquals("a", SharedPreferencesHelper.getConnectedOfferReportedId(context, "a", "none"));
		assertEquals("none", SharedPreferencesHelper.getConnectedOfferReportedId(context, "b", "none"));
		assertEquals("b", SharedPreferencesHelper.getDisconnectedOfferReportedId(context, "b", "none"));
		assertEquals("none", SharedPreferencesHelper.getDisconnectedOfferReportedId(context, "a", "none"));
	}

	@Test
	public void storedOfferIdsThatAreNotAJsonArrayAreDropped() {
		// The stored value is a plain string rather than a JSON array, so the lookup for that same
		// text must still miss and return the default. This shows the stored text is never matched
		// as a raw string.
		plant("bee7CommunicationConf", "connected_offers_reported_ids", "not json");
		assertEquals("none", SharedPreferencesHelper.getConnectedOfferReportedId(context, "not json", "none"));
	}

	@Test
	public void videoDisabledFlag() {
		assertFalse(SharedPreferencesHelper.isVideoDisabled(context));
		SharedPreferencesHelper.setVideoDisabled(context, true);
		assertTrue(SharedPreferencesHelper.isVideoDisabled(context));
	}

	/**
	 * Holds the add, read and clear operations of one event queue, so a single loop can exercise
	 * all eleven queues the same way.
	 */
	private static class Queue {
		final BiConsumer<Context, String> add;
		final Function<Context, Map<String, ?>> get;
		final Consumer<Context> clear;

		Queue(BiConsumer<Context, String> add, Function<Context, Map<String, ?>> get, Consumer<Context> clear) {
			this.add = add;
			this.get = get;
			this.clear = clear;
		}
	}

	@Test
	public void eventQueuesKeepWhatWasAddedUntilTheirOwnClear() {
		// Index 8 is the re-enabled queue, whose add takes a boolean. Its lambda ignores the event
		// string and passes true, which is why its expected value further down is Boolean.TRUE.
		List<Queue> queues = Arrays.asList(
				new Queue(SharedPreferencesHelper::addProcFailEvent, SharedPreferencesHelper::getProcFailEventData, SharedPreferencesHelper::clearProcFailEventData),
				new Queue(SharedPreferencesHelper::addProcEarnData, SharedPreferencesHelper::getProcEarnEventData, SharedPreferencesHelper::clearProcEarnEventData),
				new Queue(SharedPreferencesHelper::addProcSessionEventData, SharedPreferencesHelper::getProcSessionEventData, SharedPreferencesHelper::clearProcSessionEventData),
				new Queue(SharedPreferencesHelper::addProcPublisherSessionEvent, SharedPreferencesHelper::getProcPublisherSessionEventData, SharedPreferencesHelper::clearProcPublisherSessionEventData),
				new Queue(SharedPreferencesHelper::addProcConnectFailData, SharedPreferencesHelper::getProcConnectFailData, SharedPreferencesHelper::clearProcConnectFailData),
				new Queue(SharedPreferencesHelper::addProcConnectTryData, SharedPreferencesHelper::getProcConnectTryData, SharedPreferencesHelper::clearProcConnectTryData),
				new Queue(SharedPreferencesHelper::addProcConnectSuccessData, SharedPreferencesHelper::getProcConnectSuccessData, SharedPreferencesHelper::clearProcConnectSuccessData),
				new Queue(SharedPreferencesHelper::addProcConnectSwitchData, SharedPreferencesHelper::getProcConnectSwitchData, SharedPreferencesHelper::clearProcConnectSwitchData),
				new Queue((c, data) -> SharedPreferencesHelper.addProcReEnabledData(c, true), SharedPreferencesHelper::getProcReEnabledData, SharedPreferencesHelper::clearProcReEnabledData),
				new Queue(SharedPreferencesHelper::addProcWhiteListData, SharedPreferencesHelper::getProcWhiteListData, SharedPreferencesHelper::clearProcWhiteListData),
				new Queue(SharedPreferencesHelper::addProcNotificationEventData, SharedPreferencesHelper::getProcNotificationEventData, SharedPreferencesHelper::clearProcNotificationEventData));
		// Every queue gets one event before any is read or cleared, so the clear loop below can
		// show that the queues stay separate.
		for (int i = 0; i < queues.size(); i++) {
			queues.get(i).add.accept(context, "event" + i);
		}
		for (int i = 0; i < queues.size(); i++) {
			Object expected = i == 8 ? (Object) Boolean.TRUE : "event" + i;
			// Only the stored values are compared, as a one-element list, because the map keys are
			// not known to the test.
			assertEquals("queue " + i, Arrays.asList(expected), Arrays.asList(queues.get(i).get.apply(context).values().toArray()));
		}
		// Clearing queue i must empty it while queue i+1 still holds its entry. For example, after
		// queue 0 is cleared, queue 1 must still have size 1. Since each queue is checked only
		// after all earlier clears, this shows no clear touches a later queue.
		for (int i = 0; i < queues.size(); i++) {
			queues.get(i).clear.accept(context);
			assertTrue("queue " + i, queues.get(i).get.apply(context).isEmpty());
			if (i + 1 < queues.size()) {
				assertEquals("queue " + (i + 1), 1, queues.get(i + 1).get.apply(context).size());
			}
		}
	}

	@Test
	public void procFailEventRecordsNothingWithoutContextOrReasonText() {
		// A null context, a null reason, an empty string and a whitespace-only string must all be
		// ignored. The three string cases are exactly those for which Utils.hasText returns false.
		SharedPreferencesHelper.addProcFailEvent(null, "timeout");
		SharedPreferencesHelper.addProcFailEvent(context, null);
		SharedPreferencesHelper.addProcFailEvent(context, "");
		SharedPreferencesHelper.addProcFailEvent(context, " \t ");
		assertTrue(SharedPreferencesHelper.getProcFailEventData(context).isEmpty());
	}

	@Test
	public void rewardDataUnderCallerKeys() {
		// Reward ids are stored under their timestamp as a string key. Removing key "1" drops the
		// "r1" entry and leaves "r2" under key "2".
		SharedPreferencesHelper.addProcRewardData(context, "r1", 1);
		SharedPreferencesHelper.addProcRewardData(context, "r2", 2);
		SharedPreferencesHelper.removeProcRewardData(context, "1");
		Map<String, ?> data = SharedPreferencesHelper.getProcRewardData(context);
		assertEquals(1, data.size());
		assertEquals("r2", data.get("2"));
	}

	@Test
	public void rewardDataIsClearedOnlyPastAThousandEntries() {
		// With exactly 1000 entries stored, clear keeps all of them. One more entry, with
		// timestamp 1001, makes the next clear remove everything.
		for (int ts = 1; ts <= 1000; ts++) {
			SharedPreferencesHelper.addProcRewardData(context, "r", ts);
		}
		SharedPreferencesHelper.clearProcRewardData(context);
		assertEquals(1000, SharedPreferencesHelper.getProcRewardData(context).size());
		SharedPreferencesHelper.addProcRewardData(context, "r", 1001);
		SharedPreferencesHelper.clearProcRewardData(context);
		assertTrue(SharedPreferencesHelper.getProcRewardData(context).isEmpty());
	}

	@Test
	public void eventSeqNumIsSavedElseTheCurrentTime() {
		// The before and after readings bracket the calls. With a null context, or with nothing
		// saved, the sequence number must be the current time in milliseconds. Once saved, the
		// stored value (here 42) is returned.
		long before = System.currentTimeMillis();
		long withoutContext = SharedPreferencesHelper.getProcEventSeqNum(null);
		long unsaved = SharedPreferencesHelper.getProcEventSeqNum(context);
		long after = System.currentTimeMillis();
		assertTrue(withoutContext >= before && withoutContext <= after);
		assertTrue(unsaved >= before && unsaved <= after);
		SharedPreferencesHelper.saveProcEventSeqNum(context, 42);
		assertEquals(42, SharedPreferencesHelper.getProcEventSeqNum(context));
	}

	@Test
	public void clientServiceSendEventTimestamp() {
		assertEquals(0, SharedPreferencesHelper.getClientServiceSendEventTimestamp(context));
		long before = System.currentTimeMillis();
		SharedPreferencesHelper.saveClientServiceSendEventTimestamp(context);
		assertTrue(SharedPreferencesHelper.getClientServiceSendEventTimestamp(context) >= before);
	}

	@Test
	public void connStatsCountPerUri() throws Exception {
		// The URI is stored under its host followed by "/" and its path, giving
		// "api.example.com//v1/events". Two saves with connected=true and timeout=false make
		// connected 2 and leave both other counters at 0.
		URI uri = new URI("https://api.example.com/v1/events");
		SharedPreferencesHelper.saveConnStat(context, uri, true, false);
		SharedPreferencesHelper.saveConnStat(context, uri, true, false);
		JSONArray stats = SharedPreferencesHelper.getConnStats(context);
		assertEquals(1, stats.length());
		JSONObject stat = stats.getJSONObject(0);
		assertEquals("api.example.com//v1/events", stat.getString("uri"));
		assertEquals(2, stat.getInt("connected"));
		assertEquals(0, stat.getInt("timeout"));
		assertEquals(0, stat.getInt("failed"));
	}

	@Test
	public void connStatCountsOneCounterAndRecoversFromBadValues() throws Exception {
		// Both planted values are unparsable. The counters for the first key must restart from
		// zero, and the second key must not appear in the stats at all, which is why the length is
		// 1.
		plant("bee7ConnStats", "api.example.com//v1/events", "not json");
		plant("bee7ConnStats", "other.example.com//", "not json either");
		URI uri = new URI("https://api.example.com/v1/events");
		// Each save raises exactly one counter. connected=true wins over timeout, so (true,true)
		// counts as connected, (false,true) as timeout, and the two (false,false) saves as failed,
		// giving 1, 1 and 2. The null URI adds nothing.
		SharedPreferencesHelper.saveConnStat(context, uri, true, true);
		SharedPreferencesHelper.saveConnStat(context, uri, false, true);
		SharedPreferencesHelper.saveConnStat(context, uri, false, false);
		SharedPreferencesHelper.saveConnStat(context, uri, false, false);
		SharedPreferencesHelper.saveConnStat(context, null, true, false);
		JSONArray stats = SharedPreferencesHelper.getConnStats(context);
		assertEquals(1, stats.length());
		JSONObject stat = stats.getJSONObject(0);
		assertEquals(1, stat.getInt("connected"));
		assertEquals(1, stat.getInt("timeout"));
		assertEquals(2, stat.getInt("failed"));
	}

	@Test
	public void appSessionTimestampsAreZeroUntilSaved() {
		assertEquals(0, SharedPreferencesHelper.getSessionStartTimestamp(context));
		assertEquals(0, SharedPreferencesHelper.getSessionStopTimestamp(context));
		long before = System.currentTimeMillis();
		SharedPreferencesHelper.saveSessionStartTimestamp(context);
		assertTrue(SharedPreferencesHelper.getSessionStartTimestamp(context) >= before);
		assertEquals(0, SharedPreferencesHelper.getSessionStopTimestamp(context));
		SharedPreferencesHelper.saveSessionStopTimestamp(context);
		assertTrue(SharedPreferencesHelper.getSessionStopTimestamp(context) >= before);
	}

	@Test
	public void alarmRequestCodesUntilClearedWhichLeavesTheTimestamp() {
		// A successful save returns true and records a positive timestamp. Clearing returns true
		// and makes the codes read as null, but the timestamp keeps its earlier value.
		assertTrue(SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, new JSONArray(Arrays.asList(3, 5))));
		assertEquals("[3,5]", SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context).toString());
		long ts = SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context);
		assertTrue(ts > 0);
		assertTrue(SharedPreferencesHelper.clearPendingIntentAlarmsRequestCodes(context));
		assertNull(SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));
		assertEquals(ts, SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context));
	}

	@Test
	public void customNotificationRequestsUntilClearedWhichLeavesTheTimestamp() {
		// The same contract as the alarm request codes above, applied to the custom notification
		// requests.
		assertTrue(SharedPreferencesHelper.savePendingCustomNotificationRequests(context, new JSONArray(Arrays.asList("a"))));
		assertEquals("[\"a\"]", SharedPreferencesHelper.getPendingCustomNotificationRequests(context).toString());
		long ts = SharedPreferencesHelper.getPendingCustomNotificationRequestsTs(context);
		assertTrue(ts > 0);
		assertTrue(SharedPreferencesHelper.clearPendingCustomNotificationRequests(context));
		assertNull(SharedPreferencesHelper.getPendingCustomNotificationRequests(context));
		assertEquals(ts, SharedPreferencesHelper.getPendingCustomNotificationRequestsTs(context));
	}

	@Test
	public void nullRequestsAreNotSavedAndBadStoredRequestsReadAsNull() {
		// Saving null returns false and writes no timestamp, so both timestamps stay 0.
		assertFalse(SharedPreferencesHelper.savePendingIntentAlarmsRequestCodes(context, null));
		assertFalse(SharedPreferencesHelper.savePendingCustomNotificationRequests(context, null));
		assertEquals(0, SharedPreferencesHelper.getPendingIntentAlarmsRequestTs(context));
		assertEquals(0, SharedPreferencesHelper.getPendingCustomNotificationRequestsTs(context));
		assertNull(SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));
		// A stored JSON object where an array is expected ("{}"), and text that is not JSON at
		// all, must both read back as null rather than throw.
		plant("bee7ReengageNotifications", "bee7ReengageNotificationsData", "{}");
		plant("bee7CustomNotifications", "bee7CustomNotificationsData", "not json");
		assertNull(SharedPreferencesHelper.getPendingIntentAlarmsRequestCodes(context));
		assertNull(SharedPreferencesHelper.getPendingCustomNotificationRequests(context));
	}
}
