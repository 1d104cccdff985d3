/*
 * Keeps one Google Analytics tracker in a static field, made lazily by getTracker, and sends event
 * and screen-view hits through it once it exists.
 */
package com.TelbeRa.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screens and events to Google Analytics through the one app tracker.
 */
public class CAAnalyticsUtility {

	public enum GoogleTrackerName {
		APP_TRACKER
	}

	public static final String TRACKING_ID = "YOUR_GA_TRACKING_ID";

	public static Tracker appTracker = null;

	/**
	 * Made on the first call, from CAApplication; later calls return the same tracker.
	 */
	public static synchronized Tracker getTracker(GoogleTrackerName trackerName, Context context) {
		if (appTracker == null) {
			// The application context is used so the tracker never holds on to the activity or
			// service that first asked for it.
			appTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(TRACKING_ID);
		}
		return appTracker;
	}

	public static void sendEvent(String category, String action, String label) {
		// Nothing is sent before CAApplication has made the tracker.
		if (appTracker != null) {
			appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action)
					.setLabel(label).build());
		}
	}

	public static void sendScreenName(Activity activity) {
		if (appTracker != null) {
			// The screen name stays set on the tracker, so it also goes with later hits until the
			// next screen is sent.
			appTracker.setScreenName(activity.getClass().getSimpleName());
			appTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
