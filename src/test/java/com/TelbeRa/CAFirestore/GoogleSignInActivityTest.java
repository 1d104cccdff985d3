/*
 * Checks GoogleSignInActivity end to end under Robolectric. The tests capture the account-picker
 * launch it requests and answer it with an account result whose ID token is assembled locally.
 * Sign-in then completes in the background, so waitFor alternates short real sleeps with
 * main-looper draining until a condition holds. Outcomes are read from the activity result code,
 * CAUtility's Firebase id and stored preferences. Each test starts from a signed-out Firebase
 * instance.
 */
package com.TelbeRa.CAFirestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.hepsc.CourseLandingPage;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.telbera.test.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInActivityTest {

    /**
     * This is set anew before every test, so the helpers and assertions share one application
     * context.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Signing out first stops a user left over from an earlier test from satisfying the id
        // assertions.
        FirebaseAuth.getInstance(FirebaseAppInstance.getAppInstance(app)).signOut();
    }

    /** The Google ID token (a JWT) the account picker hands back for this user. */
    static String idToken(String sub, String email) {
        // Values are inserted without escaping, so sub and email must not contain quotes or
        // backslashes.
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\"}";
        // The token has three dot-separated parts: a fixed header, the URL-safe unpadded,
        // unwrapped Base64 payload, and a literal signature text. Only the middle part carries the
        // user. For example, sub g-42 becomes a payload whose sub field is g-42.
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(payload.getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
    }

    /** What Google's sign-in activity returns for the chosen account: GoogleSignIn reads its "googleSignInAccount". */
    static Intent pickerResult(String email, String token) throws Exception {
        // The account JSON carries the email, and the token under tokenId; expirationTime is fixed
        // at 0.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"email\":\"" + email
                + "\",\"tokenId\":\"" + token + "\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"1\"}"));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, about 10 s. A timeout returns silently, so callers assert
        // the condition again afterwards.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            // Each round drains the main looper, so callbacks posted by the background sign-in
            // work actually run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void videoTestSignsInWithTheChosenGoogleAccountAndOpensTheCoursePage() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.videoTest).performClick();
        ShadowActivity.IntentForResult toSignIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GoogleSignInActivity.class.getName(), toSignIn.intent.getComponent().getClassName());
        // main must start sign-in for a result with GET_O_AUTH_VAL; that same request is used at
        // the end to hand the outcome back to main.
        assertEquals(GoogleSignInActivity.GET_O_AUTH_VAL, toSignIn.requestCode);

        // It is built with the intent main produced, so it sees the same extras; setup alone makes
        // it request the picker.
        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, toSignIn.intent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(CAGoogleSignIn.RC_SIGN_IN, picker.requestCode);
        // The picker is identified only by the class name of Play services' internal sign-in
        // activity.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", picker.intent.getComponent().getClassName());

        // Delivering RESULT_OK with the built account mimics the user choosing it; Firebase
        // sign-in with its token then runs asynchronously.
        shadowOf(signIn).receiveResult(picker.intent, Activity.RESULT_OK, pickerResult("asha@example.com", idToken("g-42", "asha@example.com")));
        waitFor(() -> signIn.isFinishing());
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The Firebase id equals the token's sub, g-42, and the stored email equals the token's
        // email, so both were taken from the token.
        assertEquals("g-42", CAUtility.getFirebaseAuthId());
        assertEquals("asha@example.com", Preferences.get(app, "USER_EMAIL", ""));

        // The data is null, so main must decide what to open from the result code alone.
        shadowOf(main).receiveResult(toSignIn.intent, Activity.RESULT_OK, null);
        assertEquals(CourseLandingPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherAccountGetsTheConflictDialogAndABadTokenCancels() throws Exception {
        // A different email stored beforehand makes the chosen account a conflict.
        Preferences.put(app, "USER_EMAIL", "ravi@example.com");
        GoogleSignInActivity signIn = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        Intent picker = shadowOf(signIn).getNextStartedActivityForResult().intent;
        shadowOf(signIn).receiveResult(picker, Activity.RESULT_OK, pickerResult("asha@example.com", idToken("g-42", "asha@example.com")));
        // The dialog appears only after background work, hence the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are already signed in as ravi@example.com. Please sign in with that account.",
                shadowOf(dialog).getMessage().toString());
        // While the conflict is shown, no Firebase user has been set.
        assertEquals("", CAUtility.getFirebaseAuthId());
        // The positive button relaunches the picker with the same request code, letting the user
        // choose again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAGoogleSignIn.RC_SIGN_IN, shadowOf(signIn).getNextStartedActivityForResult().requestCode);

        // A stored token skips the picker; one that names no user fails Firebase sign-in and is dropped.
        Preferences.put(app, "ACCOUNT_TOKEN_ID", idToken("", "ravi@example.com"));
        // When Firebase sign-in fails with the stored token, the activity finishes with
        // RESULT_CANCELED, clears ACCOUNT_TOKEN_ID and leaves no Firebase user.
        GoogleSignInActivity again = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        waitFor(() -> again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals("", Preferences.get(app, "ACCOUNT_TOKEN_ID", ""));
        assertEquals("", CAUtility.getFirebaseAuthId());
    }
}
