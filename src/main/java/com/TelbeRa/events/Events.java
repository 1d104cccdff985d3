/*
 * Keeps one FirebaseAnalytics object for the whole application in a static field, fetched with the
 * application context on first request.
 */
package com.TelbeRa.events;

import com.TelbeRa.common.CAApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Events {
    public static FirebaseAnalytics firebaseAnalytics;
    public static FirebaseAnalytics getFirebaseAnalyticsInstance() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(CAApplication.getApplication());
        }
        return firebaseAnalytics;
    }
}
