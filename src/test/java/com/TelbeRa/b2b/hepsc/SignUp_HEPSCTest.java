/*
 * Runs the competition sign-up under Robolectric against a local server: fill() enters the name
 * and roll number, then picks school, standard and section through SelectActivity. select()
 * reproduces the started-for-result round trip by hand: it takes the request the sign-up started,
 * builds the selector from it, lets the search narrow the list, clicks the first row and feeds the
 * result back. Submitting calls the server off the main thread, so next() and the toast wait loops
 * mix real sleeps with looper idles. The tests then check what the server stored, the local
 * competition record and which screen opens.
 */
package com.TelbeRa.b2b.hepsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.hepsc.HEPSC_IneligibleActivity;
import com.google.android.gms.auth.api.credentials.Credential;
import com.telbera.test.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.ServerStandIn;

/** Competition sign-up (SignUp_HEPSC with SelectActivity, saveStudentDetails) on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignUp_HEPSCTest {

    /**
     * A new server for each test, started and stopped around it, so students() only lists what
     * this test submitted.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CAServerInterface.setServerUrl(app, server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends a lone ACTION_UP at the view's origin with equal down and event times; fields that
     * open a picker on touch rather than on click are driven this way.
     */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The next started screen of the given class (others skipped), waiting up to 5 s for it. */
    static Intent next(Activity from, Class<?> type) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s, because the start may follow a server reply on
        // another thread; returns null when nothing matching appears in time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Non-matching intents are consumed while searching, so a later call cannot find them.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                // Implicit intents have no component and are skipped.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Opens the selector the way the view does, searches, picks the first match and hands the result back. */
    private void select(SignUp_HEPSC signUp, View opener, String search) throws Exception {
        // The section field opens its selector on touch; the school and standard fields respond to
        // a click.
        if (opener == signUp.classSectionField) {
            touch(opener);
        } else {
            opener.performClick();
        }
        // The selector is built from the exact request intent so it gets the same list and extras
        // as on a device.
        ShadowActivity.IntentForResult request = shadowOf(signUp).getNextStartedActivityForResult();
        SelectActivity selector = Robolectric.buildActivity(SelectActivity.class, request.intent).setup().get();
        selector.searchBox.setText(search);
        ListView list = selector.listView;
        // Filtering finishes asynchronously; this waits up to about 2 s for a single row, and if
        // the list never narrows to one, row 0 is picked anyway.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(selector.isFinishing());
        // The result goes back with the original request intent, so the sign-up handles it as the
        // answer to that request.
        shadowOf(signUp).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /**
     * Mobile number and email are left empty so each test can supply valid or invalid ones.
     */
    private SignUp_HEPSC fill(Intent intent, String standard) throws Exception {
        SignUp_HEPSC signUp = Robolectric.buildActivity(SignUp_HEPSC.class, intent).setup().get();
        signUp.firstNameField.setText("Asha Rao");
        signUp.rollNumberField.setText("17");
        select(signUp, signUp.schoolSpinner, "seed");
        select(signUp, signUp.standardSpinner, standard);
        select(signUp, signUp.classSectionField, "b");
        return signUp;
    }

    @Test
    public void signUpFromTheCompetitionTileStoresTheStudentAndOpensTheIntro() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.jpsc).performClick();
        // The competition tile opens the sign-up screen, found among possibly several started
        // screens.
        SignUp_HEPSC signUp = fill(next(main, SignUp_HEPSC.class), "6th");
        assertEquals("Talk Easy Public Speaking Competition", ((android.widget.TextView) signUp.findViewById(R.id.title)).getText().toString());
        assertEquals("Seedling", signUp.schoolSpinner.getText().toString());
        // "b" was searched, but the chosen section shows as "B".
        assertEquals("B", signUp.classSectionField.getText().toString());

        // Google's account picker: the served class builds its intent; its answer is the account name.
        touch(signUp.emailField);
        ShadowActivity.IntentForResult picker = shadowOf(signUp).getNextStartedActivityForResult();
        // The request code tells the sign-up which answer this is when the account picker replies.
        assertEquals(SignUp_HEPSC.EMAIL_SIGN_IN, picker.requestCode);
        shadowOf(signUp).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "asha.rao@example.com"));
        // The phone-number hint picker answers a Credential with the number as its id.
        touch(signUp.mobileNumberField);
        ShadowActivity.IntentSenderRequest hint = shadowOf(signUp).getLastIntentSenderRequest();
        assertEquals(SignUp_HEPSC.credentialRequestCode, hint.requestCode);
        shadowOf(signUp).callOnActivityResult(hint.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+919876543210").build()));
        // The hint answers "+919876543210" and the field keeps only the ten digits "9876543210",
        // without the country code.
        assertEquals("9876543210", signUp.mobileNumberField.getText().toString());

        signUp.submitButton.performClick();
        Intent intro = next(signUp, HEPSC_Intro.class);
        assertNotNull(intro);
        Map<String, String> student = server.students().get(0);
        assertEquals("asha.rao@example.com", student.get("email"));
        // The school is shown as "Seedling" but sent to the server in upper case.
        assertEquals("SEEDLING", student.get("school"));
        assertEquals("6th", student.get("standard"));
        assertEquals("B", student.get("section"));
        // The id the server returned for the new student is passed on to the intro.
        assertEquals(1, intro.getIntExtra("studentId", -1));
        assertEquals("Asha Rao", intro.getStringExtra("name"));
        JSONObject record = new JSONObject(Preferences.get(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}")).getJSONObject("1");
        assertEquals(101, record.getInt("competitionEntryId"));
        assertEquals(false, record.getBoolean("demo"));
        assertEquals("TelbeRaPublicSpeaking", record.getJSONObject("pageDetailObj").getString("competition_name"));
    }

    @Test
    public void emptyOrInvalidFieldsShowTheirMessagesAndSendNothing() throws Exception {
        // Submitting untouched fields shows all seven error views at once.
        SignUp_HEPSC signUp = Robolectric.buildActivity(SignUp_HEPSC.class).setup().get();
        signUp.submitButton.performClick();
        for (int id : new int[]{R.id.nameError, R.id.schoolError, R.id.standardError, R.id.sectionError,
                R.id.rollnumberError, R.id.numberError, R.id.emailError}) {
            assertEquals(View.VISIBLE, signUp.findViewById(id).getVisibility());
        }

        signUp = fill(new Intent(), "7th");
        // Five digits is too short for the number check, and an email with no dot after the @
        // fails its check; the valid name keeps nameError hidden.
        signUp.mobileNumberField.setText("98765");
        signUp.emailField.setText("asha.rao@example");
        signUp.submitButton.performClick();
        assertEquals(View.GONE, signUp.findViewById(R.id.nameError).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.numberError).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.emailError).getVisibility());
        // The wait gives any request that was wrongly sent time to arrive before checking that the
        // server got none.
        Thread.sleep(300);
        assertTrue(server.students().isEmpty());
    }

    @Test
    public void anIneligibleClassOpensTheEventsPageWithoutARecord() throws Exception {
        // Standard 9th leads to the ineligible path instead of the intro.
        SignUp_HEPSC signUp = fill(new Intent(), "9th");
        signUp.mobileNumberField.setText("9876543210");
        signUp.emailField.setText("asha.rao@example.com");
        signUp.submitButton.performClick();
        Intent ineligible = next(signUp, HEPSC_IneligibleActivity.class);
        assertNotNull(ineligible);
        assertEquals(1, ineligible.getIntExtra("studentId", -1));
        assertEquals("https://app.example/events/jaipur", ineligible.getStringExtra("url"));
        HEPSC_IneligibleActivity page = Robolectric.buildActivity(HEPSC_IneligibleActivity.class, ineligible).setup().get();
        assertEquals("https://app.example/events/jaipur", shadowOf(page.myWebView).getLastLoadedUrl());
        // The student is still stored on the server, but no local competition record is written,
        // so the preference reads as its default "{}".
        assertEquals(1, server.students().size());
        assertEquals("{}", Preferences.get(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
    }

    @Test
    public void aSubmissionTheServerNeverAnswersHidesTheLoadingAndSaysSo() throws Exception {
        SignUp_HEPSC signUp = fill(new Intent(), "6th");
        signUp.mobileNumberField.setText("9876543210");
        signUp.emailField.setText("asha.rao@example.com");
        // With the server stopped before the submit, the request fails; the loop then waits up to
        // about 5 s for the error toast.
        server.stop();
        signUp.submitButton.performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(signUp.getString(R.string.network_error_1), ShadowToast.getTextOfLatestToast());
        // The loading overlay must be hidden again after the failure, not left covering the form.
        assertEquals(View.GONE, signUp.findViewById(R.id.loading_layout).getVisibility());
    }
}
