/*
 * Logs a user in through LoginSignup.login against a short-lived ServerStandIn, so real login side
 * effects exist, including a locally stored EnglishTest. It then logs out through MainActivity's
 * navigation drawer. It checks that preferences, the user id, local test data and the menu title
 * are all reset. The server is stopped before the activity is built, so logout runs without it.
 */
package com.TelbeRa.Certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.login.LoginScreen;
import com.TelbeRa.login.LoginSignup;
import com.telbera.test.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLogoutTest {

    @Test
    public void logoutFromTheDrawerLeavesNoLoginBehind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerStandIn server = new ServerStandIn();
        CAServerInterface.setServerUrl(app, server.start());
        try {
            server.addAccount("ana@example.com", "secret", true);
            // Test T7, given to the account here, is what login stores locally and logout must
            // delete.
            server.giveTestTo("ana@example.com", "T7", "pay_1");
            // login is called directly, not through the UI, and returns a map whose status must be
            // success.
            assertEquals("success", LoginSignup.login(app, "ana@example.com", "secret").get("status"));
            assertNotNull(EnglishTest.get("T7"));
        } finally {
            server.stop();
        }
        // DEFAULT_EMAIL and KEY_IS_VERIFIED are set explicitly, so logout has values to clear.
        Preferences.put(app, "DEFAULT_EMAIL", "ana@example.com");
        Preferences.put(app, "KEY_IS_VERIFIED", true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MenuItem item = main.navigationView.getMenu().findItem(R.id.logout);
        assertEquals("Logout", item.getTitle().toString());
        main.onNavigationItemSelected(item);

        assertFalse(Preferences.get(app, "KEY_IS_LOGGED_IN", false));
        assertFalse(Preferences.get(app, "KEY_IS_VERIFIED", false));
        assertEquals("", Preferences.get(app, "USER_EMAIL", ""));
        assertEquals("", Preferences.get(app, "DEFAULT_EMAIL", ""));
        // After logout, getUserId falls back to the literal text USER_ID.
        assertEquals("USER_ID", CAUtility.getUserId(app));
        // The same MenuItem object is retitled in place, which the second selection below relies
        // on.
        assertEquals("Login", item.getTitle().toString());
        assertNull(EnglishTest.get("T7"));

        // The same item now opens the login screen, and the home screen opened afresh offers a login.
        main.onNavigationItemSelected(item);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
        // The extra must be present and equal to 0; the -1 default tells a missing extra apart
        // from 0.
        assertEquals(0, next.getIntExtra(LoginScreen.LOGIN_EXTRA, -1));
        // A fresh MainActivity must build its menu from the logged-out preferences, not from the
        // first instance's state.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Login", reopened.navigationView.getMenu().findItem(R.id.logout).getTitle().toString());
    }
}
