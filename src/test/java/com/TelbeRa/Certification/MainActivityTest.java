/*
 * Checks MainActivity's routing: home tiles, the competition tile and drawer items each start a
 * particular activity or intent. Where the choice depends on stored preferences, those are written
 * just before the click. Most checks build a fresh MainActivity per click, so no state from an
 * earlier click carries over. One test finds the activity behind the Certified test launcher label
 * and checks its yes and no buttons and its two-step back.
 */
package com.TelbeRa.Certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.TelbeRa.b2b.hepsc.CameraRecorder;
import com.TelbeRa.b2b.hepsc.HEPSC_Intro;
import com.TelbeRa.b2b.hepsc.SignUp_HEPSC;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.login.RegistrationService;
import com.TelbeRa.refer.InviteFriends;
import com.TelbeRa.test.PaidTestStartActivity;
import com.TelbeRa.test.RequirementsActivity;
import com.TelbeRa.test.TestHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * It is taken when the test instance is created, so every helper and preference write uses the
     * same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent next() {
        // getNextStartedActivity removes the intent it returns, so each started intent is seen
        // only once.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent click(int id) {
        MainActivity main = open();
        main.findViewById(id).performClick();
        // The intent is read from this activity's own shadow rather than the application's.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        assertEquals(CouponActivity.class.getName(), click(R.id.certified_test).getComponent().getClassName());
        // With IS_ACTIVE_TEST true, the certified tile skips the coupon screen and goes straight
        // to PaidTestStartActivity.
        Preferences.put(app, "IS_ACTIVE_TEST", true);
        assertEquals(PaidTestStartActivity.class.getName(), click(R.id.certified_test).getComponent().getClassName());
        assertEquals(RequirementsActivity.class.getName(), click(R.id.practice_test).getComponent().getClassName());
    }

    @Test
    public void competitionTileRoutesByTheStoredStudentRecord() {
        // With no stored competition record, the tile leads to sign-up.
        assertEquals(SignUp_HEPSC.class.getName(), click(R.id.jpsc).getComponent().getClassName());

        // A record keyed by 7 with test false opens the intro, passing the key 7 as the int extra
        // studentId.
        Preferences.put(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{\"7\":{\"name\":\"Asha\",\"test\":false}}");
        Intent intro = click(R.id.jpsc);
        assertEquals(HEPSC_Intro.class.getName(), intro.getComponent().getClassName());
        assertEquals(7, intro.getIntExtra("studentId", 0));

        // With test true but uploaded false, the tile opens CameraRecorder with upload passed as
        // the string true, not a boolean.
        Preferences.put(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{\"7\":{\"name\":\"Asha\",\"test\":true,\"uploaded\":false}}");
        Intent upload = click(R.id.jpsc);
        assertEquals(CameraRecorder.class.getName(), upload.getComponent().getClassName());
        assertEquals("true", upload.getStringExtra("upload"));

        Preferences.put(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{\"7\":{\"name\":\"Asha\",\"test\":true,\"uploaded\":true}}");
        // Once uploaded is also true, the intent carries resultPage as the string true; its target
        // class is not checked.
        assertEquals("true", click(R.id.jpsc).getStringExtra("resultPage"));
    }

    @Test
    public void drawerOpensHistoryInviteHelpAndStore() {
        MainActivity main = open();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.history));
        assertEquals(TestHistoryActivity.class.getName(), next().getComponent().getClassName());
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.inviteFriends));
        assertEquals(InviteFriends.class.getName(), next().getComponent().getClassName());
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.help));
        // Help opens a chooser, so only the action is compared.
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.rateUs));
        // Rate us opens a market URI built from the package name.
        assertEquals("market://details?id=" + app.getPackageName(), next().getDataString());
    }

    @Test
    public void aLoggedInUserWithoutSyncedTokenQueuesRegistration() {
        Preferences.put(app, "KEY_IS_LOGGED_IN", true);
        // Only these two flags are set; RegistrationService must still end up among the pending
        // jobs.
        Preferences.put(app, "IS_USER_DETAILS_SYNCED", true);
        open();
        boolean queued = false;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Every pending job is checked by service class name, and any match sets the flag.
            queued |= job.getService().getClassName().equals(RegistrationService.class.getName());
        }
        assertTrue(queued);
    }

    @Test
    public void certifiedTestLauncherEntryAsksYesForCouponNoForHomeAndBackTwiceLeaves() {
        // Lists this package's launcher activities, so the entry can be found by its visible
        // label.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            // If several entries carried this label, the last one found would win.
            if ("Certified test".equals(info.loadLabel(app.getPackageManager()).toString())) {
                entry = info.activityInfo.name;
            }
        }
        assertEquals(TestStartupScreen.class.getName(), entry);
        // It is started with the launcher intent retargeted at that entry, as the home screen
        // would start it.
        TestStartupScreen screen = Robolectric.buildActivity(TestStartupScreen.class, launch.setClassName(app, entry)).setup().get();
        screen.findViewById(R.id.yes).performClick();
        assertEquals(CouponActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(R.id.no).performClick();
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        // The first back press leaves the screen open; only the second one finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
