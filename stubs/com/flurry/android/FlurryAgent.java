/*
 * Stand-in for Flurry analytics (com.flurry.android, which the registry refuses): an analytics service isn't
 * rebuilt; the agent only records that it was started.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static boolean logEnabled;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * This init only logs; Flurry's real init starts analytics for the app.
     */
    public static void init(Context context, String apiKey) {
        if (logEnabled) {
            Log.i("FlurryAgent", "started for " + context.getPackageName());
        }
    }
}
