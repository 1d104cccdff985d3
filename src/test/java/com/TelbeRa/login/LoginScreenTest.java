/*
 * Robolectric tests that drive the login, sign-up, verification, forgot-password and Google
 * sign-in screens against a local server from ServerStandIn. Each test first seeds that server
 * with accounts, payments, coupons or tests, then clicks through the real views. It then pumps the
 * main looper with waitFor until a screen finishes, a toast shows or an expected activity starts.
 * started() moves each intent Robolectric records into startedIntents, so the history lasts for
 * the whole test unless a test clears it. Outcomes are read back from Preferences, the Payment and
 * EnglishTest entities, and what the server recorded.
 */
package com.TelbeRa.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.database.entity.Payment;
import com.TelbeRa.purchase.CADefaultPurchaseActivity;
import com.TelbeRa.test.PaidTestStartActivity;
import com.TelbeRa.test.StartTestActivity;
import com.google.android.gms.common.ConnectionResult;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    static final String EMAIL = "ana@example.com";
    Application app;
    ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // CAServerInterface is pointed at the freshly started server before any activity is built,
        // so every request the screens make in this test reaches it; stopServer shuts it down
        // after each test.
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn();
        CAServerInterface.setServerUrl(app, server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (and its delayed posts) until done holds, for at most 10 s. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Each round sleeps 50 ms of real time, so replies from background requests can arrive,
        // and advances the looper clock 600 ms, so delayed posts run. That allows at most 10 s of
        // real time and 120 s of looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        // Checking the condition once more and asserting makes a timeout fail the test instead of
        // letting it go on with the condition still false.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Kept per test instance, so it holds every start since the test began, or since a test last
     * cleared it.
     */
    final List<Intent> startedIntents = new ArrayList<>();

    /** Names of the activities started so far in this test. */
    List<String> started() {
        // getNextStartedActivity removes each intent from Robolectric's queue, so the intents are
        // copied here; a second call to started() would otherwise lose the earlier starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            startedIntents.add(intent);
        }
        List<String> names = new ArrayList<>();
        for (Intent intent : startedIntents) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** The intent of the last started activity of this class. */
    Intent startedIntent(Class<?> activity) {
        List<String> names = started();
        // lastIndexOf picks the most recent start of that class; if the class was never started
        // the index is -1 and get throws, failing the test.
        return startedIntents.get(names.lastIndexOf(activity.getName()));
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * showedToast matches any toast shown since the last ShadowToast.reset, not only the newest
     * one, which is why tests reset it before checking that a toast is not repeated.
     */
    static boolean toastIs(String text) {
        return ShadowToast.showedToast(text);
    }

    static LoginScreen open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        return Robolectric.buildActivity(LoginScreen.class, intent).setup().get();
    }

    static void login(Activity screen, String email, String password) {
        type(screen, R.id.loginEmail, email);
        type(screen, R.id.loginPassword, password);
        // The login request finishes asynchronously, so callers follow this with waitFor.
        screen.findViewById(R.id.login_button).performClick();
    }

    /** Fills the sign-up form (LoginScreen's page and SignUpScreen share the ids). */
    static void fillSignUp(Activity screen, String email, String password) {
        type(screen, R.id.firstName, "Ana");
        type(screen, R.id.lastName, "Silva");
        type(screen, R.id.email, email);
        type(screen, R.id.password, password);
        type(screen, R.id.confirmpassword, password);
    }

    @Test
    public void loginFromMenuStoresLoginImportsHistoryQueuesPushTokenAndCloses() throws Exception {
        // The last argument marks the account verified; verifyScreenOfUnverifiedLogin passes false
        // to get the verification path.
        server.addAccount(EMAIL, "secret", true);
        // The returned transaction id is later used to look up the Payment that login imports from
        // the server's history.
        String transaction = server.addPayment(EMAIL, "199", "certified_test", "pay_1");
        server.giveTestTo(EMAIL, "T7", "pay_1");
        Preferences.put(app, "GCM_REG_ID", "token-1");

        // Picking the logout item makes MainActivity start LoginScreen; opening that recorded
        // intent keeps whatever extras MainActivity put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.logout));
        LoginScreen screen = open(startedIntent(LoginScreen.class));
        login(screen, EMAIL, "secret");
        waitFor(screen::isFinishing);

        assertTrue(Preferences.get(app, "KEY_IS_LOGGED_IN", false));
        assertEquals(EMAIL, Preferences.get(app, "USER_EMAIL", ""));
        assertEquals(EMAIL, Preferences.get(app, "DEFAULT_EMAIL", ""));
        assertEquals("pay_1", Payment.get(transaction).getPaymentId());
        assertEquals("pay_1", EnglishTest.get("T7").getPaymentId());
        assertNotNull(server.userDetails(EMAIL));
        // The login screen was the only activity started, so a login that began from the menu just
        // closes without routing anywhere.
        assertEquals(List.of(LoginScreen.class.getName()), started());

        List<String> queued = new ArrayList<>();
        // The pending jobs are collected by service class name so that a failure message lists
        // what was queued.
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            queued.add(job.getService().getClassName());
        }
        assertTrue(queued.toString(), queued.contains(RegistrationService.class.getName()));
        // The queued job is run by hand through onHandleWork, so the assertions that follow check
        // what the service sends with the stored token.
        Robolectric.buildService(RegistrationService.class).create().get().onHandleWork(new Intent());
        assertEquals("token-1", server.pushToken(EMAIL));
        assertTrue(Preferences.get(app, "IS_USER_GCM_SYNCED", false));
    }

    @Test
    public void loginFromCouponRoutesToPaidTestAndFromPurchaseToPaymentUnlessPaidBefore() throws Exception {
        server.addAccount(EMAIL, "secret", true);
        server.addCoupon("C1").testId = "T9";

        // With the coupon route and a coupon code, a successful login uses the coupon and marks
        // its test active.
        LoginScreen screen = open(new Intent().putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_TESTID)
                .putExtra("couponCode", "C1"));
        login(screen, EMAIL, "secret");
        waitFor(screen::isFinishing);
        assertTrue(Preferences.get(app, "IS_ACTIVE_TEST", false));
        assertEquals("T9", Preferences.get(app, "TEST_ID", ""));
        assertTrue(started().contains(PaidTestStartActivity.class.getName()));

        // The active-test flag left by the coupon login is cleared, so the next logins on the
        // purchase route start without it.
        Preferences.put(app, "IS_ACTIVE_TEST", false);
        LoginScreen fromPurchase = open(new Intent().putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_PURCHASE));
        login(fromPurchase, EMAIL, "secret");
        // With no payment on the server yet, the purchase route leads to the purchase screen.
        waitFor(() -> started().contains(CADefaultPurchaseActivity.class.getName()));

        // A user with an active payment in the history is not asked to pay again.
        server.addPayment(EMAIL, "199", "certified_test", "pay_1");
        // Clearing the history makes the check on the purchase screen only see starts from the
        // third login; the second login's start would otherwise make it fail.
        startedIntents.clear();
        LoginScreen paidBefore = open(new Intent().putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_PURCHASE));
        login(paidBefore, EMAIL, "secret");
        waitFor(() -> started().contains(PaidTestStartActivity.class.getName()));
        assertFalse(started().contains(CADefaultPurchaseActivity.class.getName()));
    }

    @Test
    public void wrongPasswordAndUnknownEmailGiveTheirMessageAndUseNoCoupon() throws Exception {
        server.addAccount(EMAIL, "secret", true);
        ServerStandIn.Coupon coupon = server.addCoupon("C1");
        coupon.testId = "T9";

        LoginScreen screen = open(new Intent().putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_TESTID)
                .putExtra("couponCode", "C1"));
        // The same screen takes both failed logins; each wait looks for its own message among all
        // toasts shown.
        login(screen, EMAIL, "wrong");
        waitFor(() -> toastIs("Incorrect password."));
        login(screen, "bob@example.com", "secret");
        waitFor(() -> toastIs("Incorrect email."));

        assertFalse(screen.isFinishing());
        assertFalse(Preferences.get(app, "KEY_IS_LOGGED_IN", false));
        // Neither failed login touched the coupon, and no user details were posted for the
        // account.
        assertTrue(coupon.usedBy.isEmpty());
        assertNull(server.userDetails(EMAIL));
    }

    @Test
    public void signUpPageCreatesAccountThenLoginLeadsToVerification() throws Exception {
        LoginScreen screen = open(new Intent());
        ViewFlipper flipper = screen.findViewById(R.id.flipper);
        screen.findViewById(R.id.signup_button).performClick();
        // Child 1 of the flipper is the sign-up page and child 0 the login page.
        assertEquals(1, flipper.getDisplayedChild());
        fillSignUp(screen, EMAIL, "secret");
        screen.findViewById(R.id.signupButton).performClick();
        waitFor(() -> toastIs("Signup successful. Please verify your email address."));
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals("Ana Silva", server.account(EMAIL).name);
        // The server records each sent mail as a string naming its kind and the address, which is
        // how the tests here check for mails.
        assertTrue(server.mails().contains("verification " + EMAIL));

        // The login page works after a sign-up: the new, unverified user is sent to verify.
        login(screen, EMAIL, "secret");
        waitFor(() -> started().contains(VerifyScreen.class.getName()));

        screen.findViewById(R.id.signup_button).performClick();
        // A second sign-up for the same email gets the duplicate message and the flipper goes back
        // to the login page.
        screen.findViewById(R.id.signupButton).performClick();
        waitFor(() -> toastIs("Already signup user"));
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void signUpScreenCreatesAccountAndReportsBackToItsCaller() throws Exception {
        LoginScreen login = open(new Intent());
        // The request code LoginScreen.SIGNUP_REQUEST lets LoginScreen tell the sign-up result
        // apart from other results.
        login.startActivityForResult(new Intent(login, SignUpScreen.class), LoginScreen.SIGNUP_REQUEST);
        // The sign-up screen is built from the intent LoginScreen started, so it keeps that
        // intent's extras.
        SignUpScreen screen = Robolectric.buildActivity(SignUpScreen.class, startedIntent(SignUpScreen.class)).setup().get();
        fillSignUp(screen, EMAIL, "secret");
        screen.findViewById(R.id.login_button).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNotNull(server.account(EMAIL));

        // Feeding RESULT_OK back to the login screen makes it show its message view, looked up
        // here by the Razorpay library's resource id.
        shadowOf(login).receiveResult(startedIntent(SignUpScreen.class), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, login.findViewById(com.razorpay.R.id.message).getVisibility());

        // A sign-up screen built with no intent still finishes after a duplicate sign-up, with the
        // duplicate toast.
        SignUpScreen again = Robolectric.buildActivity(SignUpScreen.class).setup().get();
        fillSignUp(again, EMAIL, "other");
        again.findViewById(R.id.login_button).performClick();
        waitFor(again::isFinishing);
        assertTrue(toastIs("Already signup user"));
    }

    /** LoginScreen sends an unverified user to VerifyScreen; returns that screen. */
    VerifyScreen verifyScreenOfUnverifiedLogin() throws Exception {
        // Passing false creates an unverified account, so logging in sends the user to
        // VerifyScreen instead of finishing.
        server.addAccount(EMAIL, "secret", false);
        login(open(new Intent()), EMAIL, "secret");
        waitFor(() -> started().contains(VerifyScreen.class.getName()));
        return Robolectric.buildActivity(VerifyScreen.class, startedIntent(VerifyScreen.class)).setup().get();
    }

    @Test
    public void verifyScreenResendsTheLinkAndTheMailedCodeOpensTheTest() throws Exception {
        VerifyScreen screen = verifyScreenOfUnverifiedLogin();
        waitFor(() -> toastIs("Email not verified please click on link sent on yout email id."));
        // The poll, every 10 seconds, tells it only once.
        ShadowToast.reset();
        // Three rounds of 10 s of looper time, each after a 500 ms real pause for replies, let the
        // 10-second poll fire about three times without repeating the toast.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertFalse(toastIs("Email not verified please click on link sent on yout email id."));

        screen.findViewById(R.id.resendlink_button).performClick();
        waitFor(() -> toastIs("Verification Link has been successfully sent on your email ID " + EMAIL));
        // The resend adds a second verification mail to the one already sent for this account.
        assertEquals(2, server.mails().stream().filter(("verification " + EMAIL)::equals).count());

        type(screen, R.id.verificationCodeBox, "000000");
        screen.findViewById(R.id.submitCode).performClick();
        waitFor(() -> toastIs("Wrong Verificaton Code."));

        // The code the server generated for this address is typed in, so the submit succeeds,
        // marks the account verified and opens the test.
        type(screen, R.id.verificationCodeBox, server.verificationCode(EMAIL));
        screen.findViewById(R.id.submitCode).performClick();
        waitFor(screen::isFinishing);
        assertTrue(started().contains(StartTestActivity.class.getName()));
        assertTrue(server.account(EMAIL).verified);
        assertTrue(Preferences.get(app, "KEY_IS_VERIFIED", false));
    }

    @Test
    public void verifyScreenChangesTheEmailAndItsPollSeesTheVerification() throws Exception {
        VerifyScreen screen = verifyScreenOfUnverifiedLogin();
        screen.findViewById(R.id.changeEmail).performClick();
        type(screen, R.id.passwordBox, "wrong");
        type(screen, R.id.newEmailBox, "ana.new@example.com");
        screen.findViewById(R.id.submitNewEmail).performClick();
        waitFor(() -> toastIs("Incorrect Password."));

        type(screen, R.id.passwordBox, "secret");
        screen.findViewById(R.id.submitNewEmail).performClick();
        waitFor(() -> "ana.new@example.com".equals(Preferences.get(app, "USER_EMAIL", "")));
        // Changing the email moves the account on the server, so the old address no longer has
        // one.
        assertNull(server.account(EMAIL));
        assertEquals("ana.new@example.com", Preferences.get(app, "DEFAULT_EMAIL", ""));

        // The user follows the mailed link; the screen's poll (CheckVerification) notices it.
        server.account("ana.new@example.com").verified = true;
        waitFor(screen::isFinishing);
        assertTrue(started().contains(StartTestActivity.class.getName()));
    }

    @Test
    public void forgotPasswordMailsACodeThatResetsThePassword() throws Exception {
        server.addAccount(EMAIL, "secret", true);
        LoginScreen login = open(new Intent());
        login.findViewById(R.id.forgotpassword_button).performClick();
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class, startedIntent(ForgotPassword.class)).setup().get();

        type(screen, R.id.emailBox, "bob@example.com");
        screen.findViewById(R.id.sendCodeButton).performClick();
        // An unknown address shows the no-email string in errorText and leaves the reset form
        // hidden.
        waitFor(() -> screen.getString(R.string.forgot_password_no_email).equals(screen.errorText.getText().toString()));

        type(screen, R.id.emailBox, EMAIL);
        screen.findViewById(R.id.sendCodeButton).performClick();
        // Once a code is mailed, the reset form becomes visible.
        waitFor(() -> screen.resetLayout.getVisibility() == View.VISIBLE);
        assertTrue(server.mails().contains("password " + EMAIL));

        type(screen, R.id.codeBox, "000000");
        type(screen, R.id.newPasswordBox, "fresh");
        screen.findViewById(R.id.resetButton).performClick();
        // A wrong code shows the wrong-code string and keeps the screen open.
        waitFor(() -> screen.getString(R.string.forgot_password_wrong_code).equals(screen.errorText.getText().toString()));

        type(screen, R.id.codeBox, server.verificationCode(EMAIL));
        screen.findViewById(R.id.resetButton).performClick();
        waitFor(screen::isFinishing);

        // The login screen opened at the start stayed alive behind ForgotPassword and is reused to
        // log in with the new password.
        login(login, EMAIL, "fresh");
        waitFor(login::isFinishing);
        assertTrue(Preferences.get(app, "KEY_IS_LOGGED_IN", false));
    }

    @Test
    public void googlePlusSignInStoresTheProfileAndRoutesAsALogin() throws Exception {
        // The permission and the Google-type account in the shadow AccountManager give the Google
        // sign-in an account to use.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("gina@gmail.com", "com.google"));

        LoginScreen screen = open(new Intent());
        screen.findViewById(R.id.googlePlusLogin).performClick();
        waitFor(screen::isFinishing);
        assertEquals("gina@gmail.com", Preferences.get(app, "USER_GOOGLEPLUS_EMAIL", ""));
        assertEquals("GOOGLEPLUS", Preferences.get(app, "USER_LOGIN_METHOD", ""));
        // The first name is the part of the address before the @.
        assertEquals("gina", Preferences.get(app, "USER_FIRST_NAME", ""));
        assertTrue(Preferences.get(app, "KEY_IS_LOGGED_IN", false));
        assertNotNull(server.userDetails("gina@gmail.com"));

        // SignUpScreen opened from the purchase flow: a new Google user goes on to payment.
        Preferences.remove(app, "USER_GOOGLEPLUS_EMAIL");
        SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class,
                new Intent().putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_PURCHASE)).setup().get();
        signUp.findViewById(R.id.googlePlusLogin).performClick();
        waitFor(() -> started().contains(CADefaultPurchaseActivity.class.getName()));
        // It waits for the payment, which leads on to the test start screen.
        assertFalse(signUp.isFinishing());
        // Delivering RESULT_OK for the recorded purchase intent stands for a completed payment,
        // and the sign-up screen goes on to the paid test start screen.
        shadowOf(signUp).receiveResult(startedIntent(CADefaultPurchaseActivity.class), Activity.RESULT_OK, null);
        assertTrue(started().contains(PaidTestStartActivity.class.getName()));

        // Opened from a coupon (loginFrom 2), it starts the test start screen once.
        Preferences.remove(app, "USER_GOOGLEPLUS_EMAIL");
        // Clearing the history makes the count below only cover starts from the coupon-route
        // sign-up.
        startedIntents.clear();
        SignUpScreen fromCoupon = Robolectric.buildActivity(SignUpScreen.class,
                new Intent().putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_TESTID)).setup().get();
        fromCoupon.findViewById(R.id.googlePlusLogin).performClick();
        waitFor(fromCoupon::isFinishing);
        // Exactly one start of the paid test screen shows that the coupon route starts it once.
        assertEquals(1, started().stream().filter(PaidTestStartActivity.class.getName()::equals).count());
    }

    @Test
    public void cancelledGoogleSignInResolutionHidesTheLoadingView() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // A SIGN_IN_REQUIRED result that carries a PendingIntent has a resolution, so each screen
        // starts resolving it and keeps its loading view up.
        ConnectionResult resolvable = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        LoginScreen login = open(new Intent());
        SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
        login.findViewById(R.id.googlePlusLogin).performClick();
        signUp.findViewById(R.id.googlePlusLogin).performClick();
        // onConnectionFailed is called directly on both screens to hand them that resolvable
        // failure.
        login.onConnectionFailed(resolvable);
        signUp.onConnectionFailed(resolvable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, login.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.loading_layout).getVisibility());

        // The reconnect after the cancel now succeeds, but signs nobody in.
        shadowOf(AccountManager.get(app)).addAccount(new Account("gina@gmail.com", "com.google"));
        login.onActivityResult(1, Activity.RESULT_CANCELED, null);
        signUp.onActivityResult(1, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, login.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.GONE, signUp.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void googlePlusWithoutAGoogleAccountSignsNobodyIn() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        LoginScreen screen = open(new Intent());
        // With no Google account, opening the screen already shows the error toast.
        waitFor(() -> toastIs("Error ,Please try again."));
        screen.findViewById(R.id.googlePlusLogin).performClick();
        // After 2 s of looper time the click has neither logged anyone in nor closed the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(screen.isFinishing());
        assertFalse(Preferences.get(app, "KEY_IS_LOGGED_IN", false));
    }
}
