/*
 * Clears the process-wide singletons, JobIntentService's enqueuer map and the Firebase instances,
 * then starts the manifest's content providers by hand, and only then runs CAApplication's own
 * start. The order matters: super.onCreate must see fresh singletons plus a default FirebaseApp
 * that the providers have just made for this application.
 */
package com.TelbeRa.common;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.app.JobIntentService;

import com.TelbeRa.CAFirestore.FirebaseAppInstance;
import com.TelbeRa.app.SessionTracker;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.database.DBHelper;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's Application in tests (robolectric.properties names it): CAApplication's own start, after the
 * process-wide singletons are cleared as a new process would have them, since Robolectric runs every test
 * in one process with a new Application each.
 */
public class TestCAApplication extends CAApplication {

    @Override
    public void onCreate() {
        // Each of these static fields would otherwise still hold objects built on the previous
        // test's Application.
        Preferences.sharedPreferences = null;
        DBHelper.instance = null;
        SessionTracker.instance = null;
        FirebaseAppInstance.secondary = null;
        // Without this, a provider's call to create the default FirebaseApp would fail, because an
        // app with that name already exists from an earlier test.
        FirebaseApp.clearInstancesForTest();
        try {
            // JobIntentService keeps its work enqueuers in a static map, so entries made for an
            // earlier test's context are dropped here.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            // Android starts the manifest's content providers before onCreate (FirebaseInitProvider makes the
            // default FirebaseApp); Robolectric starts none.
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance()).attachInfo(this, provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // A failed reflective step or package lookup stops the test's start instead of letting
            // it run with stale state.
            throw new IllegalStateException(e);
        }
        // Runs last, once the providers have attached to this application.
        super.onCreate();
    }
}
