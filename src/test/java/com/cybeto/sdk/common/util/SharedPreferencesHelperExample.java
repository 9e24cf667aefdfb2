package com.cybeto.sdk.common.util;

import android.content.Context;
import android.os.SystemClock;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app's code does with the helper, run under Robolectric, which supplies the Context:
 * mvn -B -q test -Dtest=SharedPreferencesHelperExample
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		URI uri = new URI("https://api.example.com/v1/events");
		SharedPreferencesHelper.saveConnStat(context, uri, true, false);
		SharedPreferencesHelper.saveConnStat(context, uri, false, true);
		System.out.println("connection stats: " + SharedPreferencesHelper.getConnStats(context));

		SharedPreferencesHelper.saveConnectedOfferReportedId(context, "offer-42");
		System.out.println("offer-42 reported: " + SharedPreferencesHelper.getConnectedOfferReportedId(context, "offer-42", "none"));
		System.out.println("offer-7 reported: " + SharedPreferencesHelper.getConnectedOfferReportedId(context, "offer-7", "none"));

		// events are keyed by their millisecond, so the second waits for the next one
		SharedPreferencesHelper.addProcEarnData(context, "{\"points\":10}");
		SystemClock.sleep(1);
		SharedPreferencesHelper.addProcEarnData(context, "{\"points\":25}");
		System.out.println("pending earn events: " + SharedPreferencesHelper.getProcEarnEventData(context));
	}
}
