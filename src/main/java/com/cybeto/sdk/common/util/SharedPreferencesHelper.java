/*
 * Persists SDK state in Android SharedPreferences, spread across several named preference files:
 * communication flags and timestamps, sets of reported offer ids, per-category event logs,
 * connection counters per URI, session start and stop times, and pending notification request
 * arrays. Most event logs follow one pattern. An add call writes a value keyed by the current
 * wall-clock millisecond, a get call returns every entry in that file, and a clear call empties
 * it, so callers read the pending entries before clearing. Offer id sets are stored as JSON array
 * strings through a private read/write pair, and connection counters as one JSON object per URI
 * key. All members are static, and the public methods open their preference file on each call, so
 * the class itself holds no state.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cybeto.sdk.common.NonObfuscatable;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedPreferencesHelper implements NonObfuscatable {

	/**
	 * Preference file shared by the HTTP fallback flag, the retry and client-service timestamps,
	 * the reported offer id sets and the video flag. Some methods open it with
	 * Utils.getMultiProcessPrefMode() and others with MODE_PRIVATE.
	 */
	private static final String PREF_COM_CONF = "bee7CommunicationConf";
	
	private static final String PREF_HTTP_FALLBACK_URL_ENABLED_CONF_KEY = "url_http_fallback_enabled";
	/**
	 * Each of these two keys holds a JSON array string of ids, read and written through
	 * getStringSet and putStringSet, not a native string set.
	 */
	private static final String PREF_CONNECTED_OFFERS_REPORTED_IDS_CONF_KEY = "connected_offers_reported_ids";
	private static final String PREF_DISCONNECTED_OFFERS_REPORTED_IDS_CONF_KEY = "disconnected_offers_reported_ids";
	
	private static final String PREF_DEFAULT_HTTP_RETRY_INTERVAL_TIMESTAMP_CONF_KEY = "url_http_retry_interval_timestamp";
	private static final String PREF_CLIENT_SERVICE_PROC_FAILED_TIMESTAMP_CONF_KEY = "url_client_service_proc_failed_timestamp";
	private static final String PREF_CLIENT_SERVICE_EARN_EVENT_TIMESTAMP_CONF_KEY = "url_client_service_earn_event_timestamp";
	
	/**
	 * Each of these names its own preference file used as an event log. Keys are millisecond
	 * timestamps written as decimal strings, and values are the event payloads.
	 */
	private static final String PREF_PROC_FAIL_DATA = "bee7ProcFailData";
	private static final String PREF_PROC_EARN_DATA = "bee7ProcEarnData";
	private static final String PREF_PROC_REWARD_DATA = "bee7ProcRewardData";
	private static final String PREF_PROC_CONNECT_FAIL_DATA = "bee7ProcConnectFailData";
	private static final String PREF_PROC_CONNECT_TRY_DATA = "bee7ProcConnectTryData";
	private static final String PREF_PROC_CONNECT_SUCCESS_DATA = "bee7ProcConnectSuccessData";
	private static final String PREF_PROC_SESSION_DATA = "bee7ProcSessionData";
	private static final String PREF_PROC_PUBLISHER_SESSION_DATA = "bee7ProcPublisherSessionData";
	private static final String PREF_PROC_CONNECT_SWITCH_DATA = "bee7ProcConnectSwitchData";
	private static final String PREF_PROC_RE_ENABLED_DATA = "bee7ProcReEnabledData";
	private static final String PREF_PROC_WHITELIST_DATA = "bee7ProcWhiteListData";
	private static final String PREF_PROC_NOTIFICATION_DATA = "bee7ProcNotificationData";
	
	private static final String PREF_PROC_EVENT_CONF = "bee7ProcEventConf";
	
	/**
	 * Used as a key inside the PREF_APP_SESSION_DATA file rather than as a file name; the same
	 * holds for PREF_SESSION_END.
	 */
	private static final String PREF_SESSION_START = "bee7SessionStart";
	
	private static final String PREF_SESSION_END = "bee7SessionEnd";
	
	// stores the video disabled flag under the video_enabled key
	private static final String PREF_VIDEO_ENABLED_CONF_KEY = "video_enabled";
	
	private static final String PREF_APP_SESSION_DATA = "bee7AppSessionData";
	
	private static final String PREF_CONN_STATS = "bee7ConnStats";
	
	/**
	 * Each notification group uses one file with two keys: the Data key holds a JSON array string,
	 * and the Ts key holds the SystemClock.elapsedRealtime value of the last save.
	 */
	private static final String PREF_REENGAGE_NOTIFICATIONS = "bee7ReengageNotifications";
	private static final String PREF_REENGAGE_NOTIFICATIONS_DATA = "bee7ReengageNotificationsData";
	private static final String PREF_REENGAGE_NOTIFICATIONS_TS = "bee7ReengageNotificationsTs";
	
	private static final String PREF_CUSTOM_NOTIFICATIONS = "bee7CustomNotifications";
	private static final String PREF_CUSTOM_NOTIFICATIONS_DATA = "bee7CustomNotificationsData";
	private static final String PREF_CUSTOM_NOTIFICATIONS_TS = "bee7CustomNotificationsTs";
	
	/**
	 * Written with commit, so the value is on disk before the method returns; the getter below
	 * defaults to false when it was never set.
	 */
	public static void setHttpFallbackUrlEnabled(Context context, boolean enable) {
		context.getSharedPreferences(PREF_COM_CONF, Utils.getMultiProcessPrefMode()).edit().putBoolean(PREF_HTTP_FALLBACK_URL_ENABLED_CONF_KEY, enable).commit();
	}
	
	public static boolean isHttpFallbackUrlEnabled(Context context) {
		return context.getSharedPreferences(PREF_COM_CONF, Utils.getMultiProcessPrefMode()).getBoolean(PREF_HTTP_FALLBACK_URL_ENABLED_CONF_KEY, false);
	}
	
	/**
	 * Stores wall-clock millis, so an interval check must compare against
	 * System.currentTimeMillis. A result of 0 from the getter means no save has happened yet.
	 */
	public static void saveDefaultHttpRetryIntervalTimestamp(Context context) {
		context.getSharedPreferences(PREF_COM_CONF, Utils.getMultiProcessPrefMode()).edit().putLong(PREF_DEFAULT_HTTP_RETRY_INTERVAL_TIMESTAMP_CONF_KEY, System.currentTimeMillis()).commit();
	}
	
	public static long getDefaultHttpRetryIntervalTimestamp(Context context) {
		return context.getSharedPreferences(PREF_COM_CONF, Utils.getMultiProcessPrefMode()).getLong(PREF_DEFAULT_HTTP_RETRY_INTERVAL_TIMESTAMP_CONF_KEY, 0);
	}
	
	/**
	 * Returns reportedId when it is already in the stored set, otherwise defaultId. For example,
	 * with the stored set {"a1"}, asking for "b2" with default "x" yields "x". A missing or
	 * unparsable set counts as empty.
	 */
	public static String getConnectedOfferReportedId(Context context, String reportedId, String defaultId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE);
		Set<String> ids = getStringSet(sharedPreferences, PREF_CONNECTED_OFFERS_REPORTED_IDS_CONF_KEY, new HashSet<>());
		return ids.contains(reportedId) ? reportedId : defaultId;
	}
	
	public static String getDisconnectedOfferReportedId(Context context, String reportedId, String defaultId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE);
		Set<String> ids = getStringSet(sharedPreferences, PREF_DISCONNECTED_OFFERS_REPORTED_IDS_CONF_KEY, new HashSet<>());
		return ids.contains(reportedId) ? reportedId : defaultId;
	}
	
	/**
	 * Read-modify-write: loads the set, adds the id and writes the whole array back only when the
	 * id was new, so a duplicate id causes no write. The write goes through apply inside
	 * putStringSet, so it completes asynchronously.
	 */
	public static void saveConnectedOfferReportedId(Context context, String reportedId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE);
		Set<String> ids = getStringSet(sharedPreferences, PREF_CONNECTED_OFFERS_REPORTED_IDS_CONF_KEY, new HashSet<>());
		if ( ! ids.contains(reportedId)) {
			ids.add(reportedId);
			putStringSet(sharedPreferences.edit(), PREF_CONNECTED_OFFERS_REPORTED_IDS_CONF_KEY, ids);
		}
	}
	
	/**
	 * Same steps as saveConnectedOfferReportedId, applied to the disconnected-offer set.
	 */
	public static void saveDisconnectedOfferReportedId(Context context, String reportedId) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE);
		Set<String> ids = getStringSet(sharedPreferences, PREF_DISCONNECTED_OFFERS_REPORTED_IDS_CONF_KEY, new HashSet<>());
		if ( ! ids.contains(reportedId)) {
			ids.add(reportedId);
			putStringSet(sharedPreferences.edit(), PREF_DISCONNECTED_OFFERS_REPORTED_IDS_CONF_KEY, ids);
		}
	}
	
	/**
	 * Parses the JSON array string under key into a new HashSet. When the key is absent, the dval
	 * instance itself is returned, so a caller that adds to the result is changing its own
	 * default. Duplicate array elements collapse: ["a","a","b"] yields {a, b}.
	 */
	private static Set<String> getStringSet(SharedPreferences p, String key, Set<String> dval) {
		Set<String> res = dval;
		String json = p.getString(key, null);
		if (json != null) {
			try {
				JSONArray jarr = new JSONArray(json);
				Set<String> parsed = new HashSet<>();
				for (int i = 0; i < jarr.length(); i++) {
					parsed.add(jarr.getString(i));
				}
				res = parsed;
			}
			catch (Exception e) {
				Logger.debug("SharedPreferencesHelper", e, "Exception getting string set: {0}", e.getMessage());
				// Can't parse string set, remove it
				p.edit().remove(key).apply();
			}
		}

		return res;
	}

	/**
	 * Puts String Set value into the Editor object as a JSON array string
	 * <p>
	 * See also {@link SharedPreferences.Editor#putStringSet(String, Set)}
	 *
	 * @param editor     editor to put value into
	 * @param key        key to store value under
	 * @param values     value to be stored
	 */
	private static void putStringSet(SharedPreferences.Editor editor, String key, Collection<String> values) {
		// A null collection deletes the key instead of storing an empty array, while an empty
		// collection stores "[]". Both branches apply the editor asynchronously.
		if (values == null) {
			editor.remove(key).apply();
		}
		else {
			JSONArray json = new JSONArray(values);
			editor.putString(key, json.toString()).apply();
		}
	}

	/**
	 * Returns the disabled flag kept under the video_enabled key, or false when it was never set,
	 * so video counts as enabled by default.
	 */
	public static boolean isVideoDisabled(Context context) {
		return context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE).getBoolean(PREF_VIDEO_ENABLED_CONF_KEY, false);
	}

	public static void setVideoDisabled(Context context, boolean videoDisabled) {
		context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE).edit().putBoolean(PREF_VIDEO_ENABLED_CONF_KEY, videoDisabled).commit();
	}
	
	/**
	 * Ignores a null context or a reason without text. The key is the current millis as a string,
	 * so two failures logged in the same millisecond share one key and the later reason replaces
	 * the earlier one.
	 */
	public static void addProcFailEvent(Context context, String reason) {
		if (context != null && Utils.hasText(reason)) {
			long ts = System.currentTimeMillis();
			context.getSharedPreferences(PREF_PROC_FAIL_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), reason).commit();
		}
	}
	
	/**
	 * Returns every stored entry keyed by its millisecond string; the values are the reason
	 * strings written by addProcFailEvent.
	 */
	public static Map<String, ?> getProcFailEventData(Context context) {
		return context.getSharedPreferences(PREF_PROC_FAIL_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	/**
	 * Removes all entries synchronously; anything added between a get and this clear is dropped
	 * without being read.
	 */
	public static void clearProcFailEventData(Context context) {
		context.getSharedPreferences(PREF_PROC_FAIL_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * Same timestamp-keyed pattern as addProcFailEvent, but with no check on context or data.
	 */
	public static void addProcEarnData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_EARN_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcEarnEventData(Context context) {
		return context.getSharedPreferences(PREF_PROC_EARN_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcEarnEventData(Context context) {
		context.getSharedPreferences(PREF_PROC_EARN_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void addProcSessionEventData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_SESSION_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcSessionEventData(Context context) {
		return context.getSharedPreferences(PREF_PROC_SESSION_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcSessionEventData(Context context) {
		context.getSharedPreferences(PREF_PROC_SESSION_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * Skipped when context is null, so the next getProcEventSeqNum call falls back to the clock.
	 */
	public static void saveProcEventSeqNum(Context context, long seqNum) {
		if (context != null) {
			context.getSharedPreferences(PREF_PROC_EVENT_CONF, Context.MODE_PRIVATE).edit().putLong("seqNum", seqNum).commit();
		}
	}
	
	public static void addProcPublisherSessionEvent(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_PUBLISHER_SESSION_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcPublisherSessionEventData(Context context) {
		return context.getSharedPreferences(PREF_PROC_PUBLISHER_SESSION_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcPublisherSessionEventData(Context context) {
		context.getSharedPreferences(PREF_PROC_PUBLISHER_SESSION_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * Returns the stored sequence number, or the current wall-clock millis when context is null or
	 * nothing has been saved. The fallback is not written back, so successive calls without a save
	 * return different values.
	 */
	public static long getProcEventSeqNum(Context context) {
		long seqNum;
		if (context == null) {
			seqNum = System.currentTimeMillis();
		} else {
			seqNum = context.getSharedPreferences(PREF_PROC_EVENT_CONF, Context.MODE_PRIVATE).getLong("seqNum", System.currentTimeMillis());
		}
		return seqNum;
	}
	
	/**
	 * The getter and the saver below both use the earn-event timestamp key in the communication
	 * file; 0 means it was never saved.
	 */
	public static long getClientServiceSendEventTimestamp(Context context) {
		return context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE).getLong(PREF_CLIENT_SERVICE_EARN_EVENT_TIMESTAMP_CONF_KEY, 0);
	}
	
	public static void saveClientServiceSendEventTimestamp(Context context) {
		context.getSharedPreferences(PREF_COM_CONF, Context.MODE_PRIVATE).edit().putLong(PREF_CLIENT_SERVICE_EARN_EVENT_TIMESTAMP_CONF_KEY, System.currentTimeMillis()).commit();
	}
	
	/**
	 * The connect fail, try, success and switch logs all follow the same timestamp-keyed add, get
	 * and clear pattern, each in its own file.
	 */
	public static void addProcConnectFailData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_CONNECT_FAIL_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcConnectFailData(Context context) {
		return context.getSharedPreferences(PREF_PROC_CONNECT_FAIL_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcConnectFailData(Context context) {
		context.getSharedPreferences(PREF_PROC_CONNECT_FAIL_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void addProcConnectTryData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_CONNECT_TRY_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcConnectTryData(Context context) {
		return context.getSharedPreferences(PREF_PROC_CONNECT_TRY_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcConnectTryData(Context context) {
		context.getSharedPreferences(PREF_PROC_CONNECT_TRY_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void addProcConnectSuccessData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_CONNECT_SUCCESS_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcConnectSuccessData(Context context) {
		return context.getSharedPreferences(PREF_PROC_CONNECT_SUCCESS_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcConnectSuccessData(Context context) {
		context.getSharedPreferences(PREF_PROC_CONNECT_SUCCESS_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void addProcConnectSwitchData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_CONNECT_SWITCH_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcConnectSwitchData(Context context) {
		return context.getSharedPreferences(PREF_PROC_CONNECT_SWITCH_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcConnectSwitchData(Context context) {
		context.getSharedPreferences(PREF_PROC_CONNECT_SWITCH_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * Stores a boolean rather than a string, so the map returned by getProcReEnabledData holds
	 * Boolean values.
	 */
	public static void addProcReEnabledData(Context context, boolean data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_RE_ENABLED_DATA, Context.MODE_PRIVATE).edit().putBoolean(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcReEnabledData(Context context) {
		return context.getSharedPreferences(PREF_PROC_RE_ENABLED_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcReEnabledData(Context context) {
		context.getSharedPreferences(PREF_PROC_RE_ENABLED_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void addProcWhiteListData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_WHITELIST_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcWhiteListData(Context context) {
		return context.getSharedPreferences(PREF_PROC_WHITELIST_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcWhiteListData(Context context) {
		context.getSharedPreferences(PREF_PROC_WHITELIST_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	public static void addProcNotificationEventData(Context context, String data) {
		long ts = System.currentTimeMillis();
		context.getSharedPreferences(PREF_PROC_NOTIFICATION_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcNotificationEventData(Context context) {
		return context.getSharedPreferences(PREF_PROC_NOTIFICATION_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void clearProcNotificationEventData(Context context) {
		context.getSharedPreferences(PREF_PROC_NOTIFICATION_DATA, Context.MODE_PRIVATE).edit().clear().commit();
	}
	
	/**
	 * The caller supplies the timestamp key, which lets removeProcRewardData delete one entry by
	 * passing String.valueOf of the same ts. Reusing a ts overwrites the earlier data.
	 */
	public static void addProcRewardData(Context context, String data, long ts) {
		context.getSharedPreferences(PREF_PROC_REWARD_DATA, Context.MODE_PRIVATE).edit().putString(String.valueOf(ts), data).commit();
	}
	
	public static Map<String, ?> getProcRewardData(Context context) {
		return context.getSharedPreferences(PREF_PROC_REWARD_DATA, Context.MODE_PRIVATE).getAll();
	}
	
	public static void removeProcRewardData(Context context, String key) {
		context.getSharedPreferences(PREF_PROC_REWARD_DATA, Context.MODE_PRIVATE).edit().remove(key).commit();
	}
	
	
	public static void clearProcRewardData(Context context) {
		// only clears once more than 1000 entries have accumulated
		Map<String, ?> rewards = context.getSharedPreferences(PREF_PROC_REWARD_DATA, Context.MODE_PRIVATE).getAll();
		if( rewards != null && !rewards.isEmpty() ){
			// With exactly 1000 entries nothing is removed; at 1001 the whole file is emptied, not
			// trimmed down to the limit.
			if(rewards.size() > 1000)
			{
				context.getSharedPreferences(PREF_PROC_REWARD_DATA, Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
	}
	
	/**
	 * Keeps per-endpoint counters as a JSON object string with connected, timeout and failed
	 * fields in the PREF_CONN_STATS file; a null uri is ignored.
	 */
	public static void saveConnStat(Context context, URI uri, boolean connected, boolean timedout) {
		// save connection statistics for URI
		if (uri != null) {
			String uriKey = uri.getHost() + "/" + uri.getPath();
			JSONObject jo;
			if (context.getSharedPreferences(PREF_CONN_STATS, Utils.getMultiProcessPrefMode()).contains(uriKey)) {
				try {
					// An unparsable stored value restarts counting from an empty object, so its
					// old counts are replaced on the write below.
					jo = new JSONObject(context.getSharedPreferences(PREF_CONN_STATS, Utils.getMultiProcessPrefMode()).getString(uriKey, ""));
				} catch (JSONException e) {
					jo = new JSONObject();
				}
			} else {
				jo = new JSONObject();
			}
			int connectedCnt = jo.optInt("connected", 0);
			int timeoutCnt = jo.optInt("timeout", 0);
			int failedCnt = jo.optInt("failed", 0);
			// Exactly one counter rises per call, with connected taking precedence: connected=true
			// with timedout=true counts as connected, and both false counts as failed. Starting
			// from {connected:2,timeout:0,failed:1}, a timeout gives
			// {connected:2,timeout:1,failed:1}.
			if (connected) {
				connectedCnt++;
			} else if (timedout) {
				timeoutCnt++;
			} else {
				failedCnt++;
			}
			try {
				jo.put("connected", connectedCnt);
				jo.put("timeout", timeoutCnt);
				jo.put("failed", failedCnt);
				// Saved with apply, so the update reaches disk asynchronously after the method
				// returns.
				context.getSharedPreferences(PREF_CONN_STATS, Utils.getMultiProcessPrefMode())
						.edit().putString(uriKey, jo.toString()).apply();
			} catch (JSONException e) {
				// won't happen in our case
			}
		}
	}
	
	/**
	 * Builds one JSON object per stored URI key, adding that key under "uri". Entries whose value
	 * does not parse as a JSON object are skipped, and an empty file yields an empty array rather
	 * than null.
	 */
	public static JSONArray getConnStats(Context context) {
		JSONArray ja = new JSONArray();
		Map<String, ?> stats = context.getSharedPreferences(PREF_CONN_STATS, Utils.getMultiProcessPrefMode()).getAll();
		if (stats != null) {
			Iterator<? extends Map.Entry<String, ?>> iterator = stats.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, ?> e = iterator.next();
				try {
					JSONObject jo = new JSONObject((String)e.getValue());
					jo.put("uri", e.getKey());
					ja.put(jo);
				} catch (JSONException e1) {
				}
			}
		}
		return ja;
	}
	
	/**
	 * Session timestamps are wall-clock millis in PREF_APP_SESSION_DATA; each getter returns 0
	 * until its matching saver has run.
	 */
	public static long getSessionStopTimestamp(Context context) {
		return context.getSharedPreferences(PREF_APP_SESSION_DATA, Context.MODE_PRIVATE).getLong(PREF_SESSION_END, 0);
	}

	public static void saveSessionStopTimestamp(Context context) {
		context.getSharedPreferences(PREF_APP_SESSION_DATA, Context.MODE_PRIVATE).edit().putLong(PREF_SESSION_END, System.currentTimeMillis()).commit();
	}

	public static void saveSessionStartTimestamp(Context context) {
		context.getSharedPreferences(PREF_APP_SESSION_DATA, Context.MODE_PRIVATE).edit().putLong(PREF_SESSION_START, System.currentTimeMillis()).commit();
	}

	public static long getSessionStartTimestamp(Context context) {
		return context.getSharedPreferences(PREF_APP_SESSION_DATA, Context.MODE_PRIVATE).getLong(PREF_SESSION_START, 0);
	}
	
	/**
	 * Returns null when nothing is stored, when the stored string is empty, or when it is not a
	 * valid JSON array, so callers must check for null rather than for an empty array.
	 */
	public static JSONArray getPendingIntentAlarmsRequestCodes(Context context) {
		String requestCodes = context.getSharedPreferences(PREF_REENGAGE_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).getString(PREF_REENGAGE_NOTIFICATIONS_DATA, null);
		if ( ! TextUtils.isEmpty(requestCodes)) {
			try {
				return new JSONArray(requestCodes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * Removes only the data key, so the Ts key keeps the last save time; returns the commit
	 * result.
	 */
	public static boolean clearPendingIntentAlarmsRequestCodes(Context context) {
		return context.getSharedPreferences(PREF_REENGAGE_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).edit().remove(PREF_REENGAGE_NOTIFICATIONS_DATA).commit();
	}

	/**
	 * Does nothing and returns false for a null array. Otherwise it writes the elapsedRealtime
	 * timestamp and the array in two separate commits, timestamp first, and returns only the
	 * second commit's result.
	 */
	public static boolean savePendingIntentAlarmsRequestCodes(Context context, JSONArray requestCodes) {
		boolean result = false;
		if (requestCodes != null) {
			// elapsedRealtime counts from boot, so the saved value can only be compared with
			// SystemClock.elapsedRealtime, and a value saved before a reboot may exceed a fresh
			// reading.
			long timestamp = SystemClock.elapsedRealtime();
			context.getSharedPreferences(PREF_REENGAGE_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).edit().putLong(PREF_REENGAGE_NOTIFICATIONS_TS, timestamp).commit();
			result = context.getSharedPreferences(PREF_REENGAGE_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).edit().
					putString(PREF_REENGAGE_NOTIFICATIONS_DATA, requestCodes.toString()).commit();
		}

		return result;
	}
	
	/**
	 * Returns 0 when no array has been saved through savePendingIntentAlarmsRequestCodes.
	 */
	public static long getPendingIntentAlarmsRequestTs(Context context) {
		return context.getSharedPreferences(PREF_REENGAGE_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).getLong(PREF_REENGAGE_NOTIFICATIONS_TS, 0);
	}
	
	/**
	 * Same parse-or-null rules as getPendingIntentAlarmsRequestCodes, applied to the custom
	 * notification file.
	 */
	public static JSONArray getPendingCustomNotificationRequests(Context context) {
		String requestCodes = context.getSharedPreferences(PREF_CUSTOM_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).getString(PREF_CUSTOM_NOTIFICATIONS_DATA, null);
		if ( ! TextUtils.isEmpty(requestCodes)) {
			try {
				return new JSONArray(requestCodes);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	public static boolean clearPendingCustomNotificationRequests(Context context) {
		return context.getSharedPreferences(PREF_CUSTOM_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).edit().remove(PREF_CUSTOM_NOTIFICATIONS_DATA).commit();
	}

	/**
	 * Same null check, two-commit order and return rule as savePendingIntentAlarmsRequestCodes,
	 * using the custom notification keys.
	 */
	public static boolean savePendingCustomNotificationRequests(Context context, JSONArray requests) {
		boolean result = false;
		if (requests != null) {
			long timestamp = SystemClock.elapsedRealtime();
			context.getSharedPreferences(PREF_CUSTOM_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).edit().putLong(PREF_CUSTOM_NOTIFICATIONS_TS, timestamp).commit();
			result = context.getSharedPreferences(PREF_CUSTOM_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).edit().
					putString(PREF_CUSTOM_NOTIFICATIONS_DATA, requests.toString()).commit();
		}

		return result;
	}
	
	/**
	 * Returns 0 when nothing has been saved; otherwise an elapsedRealtime value, not wall-clock
	 * time.
	 */
	public static long getPendingCustomNotificationRequestsTs(Context context) {
		return context.getSharedPreferences(PREF_CUSTOM_NOTIFICATIONS, Utils.getMultiProcessPrefMode()).getLong(PREF_CUSTOM_NOTIFICATIONS_TS, 0);
	}
	
}
