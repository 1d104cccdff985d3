package com.TelbeRa.common;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Environment;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.server.ConnectivityChangeReceiver;
import com.TelbeRa.common.tts.CATTSUtility;
import com.TelbeRa.database.DBHelper;
import com.TelbeRa.defaults.Defaults;
import com.flurry.android.FlurryAgent;
import com.telbera.test.R;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * This class is responsible to initialise and maintain the application instants.
 * The instants are kept throughout the life of the activity. Keeping the object here
 * so that the object does not get destroyed due to onDestroy etc.
 * <p/>
 * This is different from Defaults in the way that Defaults are specific to the App
 * but does not hold instants. This holds instants only.
 */

@ReportsCrashes(
        mailTo = "team-a@learning-app.example,team-b@learning-app.example,team-c@learning-app.example,team-d@learning-app.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text, // optional, displayed as soon as the crash occurs, before collecting data which can take a few seconds
        formKey = "")
public class CAApplication
        extends MultiDexApplication {

    /**
     * Set in onCreate and cleared in onTerminate; getApplication returns null outside that span.
     */
    public static CAApplication instance;

    /**
     * Initialise the class.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the initialisers below because each receives this instance as its
        // context.
        instance = this;
        CAAnalyticsUtility.getTracker(CAAnalyticsUtility.GoogleTrackerName.APP_TRACKER, instance);
        initiateFlurryAnalytics();

        DBHelper.get(instance);

        Defaults defaults = Defaults.initInstance(instance);

        // Common utility for text to speech.
        // Created in single mode
        // init with Starting language and default Local Language.
        CATTSUtility.initiateInstance(defaults.fromLanguage, defaults.toLanguage, instance);

        // The following line triggers the initialization of ACRA
        ACRA.init(this);

        // Apps targeting API 24+ get CONNECTIVITY_ACTION only through a registration in code.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The method is called when the device configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Defaults.getInstance(this);
    }

    /**
     * This is called before the application is terminated.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        CATTSUtility.destroyInstance();
        instance = null;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    /**
     * Use only when application is initiating. May not be used for session changes etc.
     * @param locale as Locale object
     */
    public void changeLocale(Locale locale) {
        // A null locale, or one equal to the current locale, returns early and leaves the
        // configuration untouched.
        if (locale == null) {
            return;
        }

        Configuration configuration = getBaseContext().getResources().getConfiguration();
        if (locale.equals(configuration.locale)) {
            return;
        }

        // Sets both the JVM default and the resources configuration, so formatting and resource
        // lookup use the same locale.
        Locale.setDefault(locale);
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Use to initiate the Flurry analytics.
     */
    public void initiateFlurryAnalytics() {
        // Any Throwable is swallowed so analytics setup cannot stop application startup.
        try {
            FlurryAgent.setLogEnabled(true);
            FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        } catch (Throwable e) {
        }
    }

    /**
     * Checks if external storage is available for read and write
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted volume counts as writable; a read-only mount returns false here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if external storage is available to at least read
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // Unlike the writable check, a read-only mount also counts here.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Use to get the application
     */
    public static CAApplication getApplication() {
        return instance;
    }

}
