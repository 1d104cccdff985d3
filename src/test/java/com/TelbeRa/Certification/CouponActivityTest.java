/*
 * Drives CouponActivity against a ServerStandIn started fresh for each test, where the coupon
 * PASS1 for test T1 is always registered. The code is passed in the testId extra, and the screen
 * checks it in background work. Results reach the main thread later, so nextStarted and nextToast
 * poll, mixing short real sleeps with advancing looper time, for up to about 10 s. Outcomes are
 * read from the next started activity, from toasts, from stored preferences and from the server's
 * record of user tests.
 */
package com.TelbeRa.Certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.TelbeRa.b2b.hepsc.SignUp_HEPSC;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.login.LoginScreen;
import com.TelbeRa.test.PaidTestStartActivity;
import com.TelbeRa.test.RequirementsActivity;
import com.telbera.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.ServerStandIn;

/** A coupon or passcode unlocks the certified test. */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    /**
     * The same address is used by loggedIn, by the server account and by the userTestOf lookups,
     * so all of them refer to one user.
     */
    static final String EMAIL = "asha@example.com";

    /**
     * JUnit creates a new instance for each test method, so every test gets its own server.
     */
    final ServerStandIn server = new ServerStandIn();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server URL is set before any activity is built, so coupon checks reach this server.
        CAServerInterface.setServerUrl(app, server.start());
        // addCoupon returns the coupon record, and its fields are filled in directly after
        // creation.
        server.addCoupon("PASS1").testId = "T1";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The next activity started, waiting up to 10 s for background work; null if none. */
    static Intent nextStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            // idleFor advances the looper clock by 50 ms and runs whatever became due, so delayed
            // posts fire; the real sleep that follows gives background threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        // Callers that dereference the result fail with a NullPointerException on timeout rather
        // than with an assertion message.
        return null;
    }

    static void loggedIn(Application app) {
        // Together these three flags mark the user as logged in and verified, with EMAIL as the
        // default account.
        Preferences.put(app, "DEFAULT_EMAIL", EMAIL);
        Preferences.put(app, "KEY_IS_LOGGED_IN", true);
        Preferences.put(app, "KEY_IS_VERIFIED", true);
    }

    Activity openWithCode(String code) {
        // Each call builds a new CouponActivity, with the code carried in the testId extra.
        return Robolectric.buildActivity(CouponActivity.class, new Intent(app, CouponActivity.class)
                .putExtra("testId", code)).setup().get();
    }

    @Test
    public void passCodeOfADeepLinkOpensTheTestForALoggedInUser() throws Exception {
        loggedIn(app);
        ServerStandIn.Coupon coupon = server.addCoupon("PASS2");
        coupon.testId = "T2";
        // sectionInstruction is expected to be copied into CERTIFIED_TEST_SECTION_INSTRUCTION when
        // the test unlocks.
        coupon.sectionInstruction = "Read aloud";

        openWithCode("PASS2");

        Intent next = nextStarted(app);
        assertEquals(PaidTestStartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
        assertEquals("T2", Preferences.get(app, "TEST_ID", ""));
        assertEquals("Read aloud", Preferences.get(app, "CERTIFIED_TEST_SECTION_INSTRUCTION", ""));
        // The server must also record that this user now holds T2, not just the local preferences.
        assertNotNull(server.userTestOf(EMAIL, "T2"));
    }

    @Test
    public void couponAsksALoggedOutUserToLogInAndLoginUnlocksTheTest() throws Exception {
        // Only an account registered on the server lets the login below succeed.
        server.addAccount(EMAIL, "secret1", true);

        openWithCode("PASS1");
        Intent login = nextStarted(app);
        assertEquals(LoginScreen.class.getName(), login.getComponent().getClassName());
        // The coupon screen sends loginFrom 2; after login the flow continues straight to
        // PaidTestStartActivity, as asserted below, and nothing is unlocked before then.
        assertEquals(2, login.getIntExtra("loginFrom", 0));
        assertFalse(Preferences.get(app, "IS_ACTIVE_TEST", false));

        // It is built from the captured intent, so LoginScreen sees the loginFrom extra.
        Activity loginScreen = Robolectric.buildActivity(LoginScreen.class, login).setup().get();
        ((EditText) loginScreen.findViewById(R.id.loginEmail)).setText(EMAIL);
        ((EditText) loginScreen.findViewById(R.id.loginPassword)).setText("secret1");
        loginScreen.findViewById(R.id.login_button).performClick();

        Intent next = nextStarted(app);
        assertEquals(PaidTestStartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
        assertEquals("T1", Preferences.get(app, "TEST_ID", ""));
        assertNotNull(server.userTestOf(EMAIL, "T1"));
    }

    /** The toast shown after background work, waiting up to 10 s. */
    static String nextToast() throws InterruptedException {
        // Resetting first keeps a toast from an earlier call from being taken as this one.
        ShadowToast.reset();
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unknownOrUsedCouponShowsItsMessageAndUnlocksNothing() throws Exception {
        loggedIn(app);
        ServerStandIn.Coupon used = server.addCoupon("USED");
        used.testId = "T1";
        used.usesLeft = 2;
        // Two uses are left, but this user is already in usedBy, so the expected message is about
        // prior use rather than the coupon running out.
        used.usedBy.add(EMAIL);

        openWithCode("NOPE");
        assertEquals("Invalid coupon code.", nextToast());
        openWithCode("USED");
        assertEquals("Coupon code already used.", nextToast());
        // Neither failed code started an activity or marked a test as active.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(Preferences.get(app, "IS_ACTIVE_TEST", false));
    }

    @Test
    public void jpscGoesToTheCompetitionAndSampleTestToTheRequirements() throws Exception {
        // jpsc is handled as a keyword rather than a coupon, and it needs no login.
        Activity coupon = openWithCode("jpsc");
        assertEquals(SignUp_HEPSC.class.getName(), nextStarted(app).getComponent().getClassName());

        // The sample-test button on the same screen leads to RequirementsActivity.
        coupon.findViewById(R.id.sampleTest).performClick();
        assertEquals(RequirementsActivity.class.getName(), nextStarted(app).getComponent().getClassName());
    }
}
