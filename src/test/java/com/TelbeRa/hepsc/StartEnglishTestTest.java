/*
 * Runs the speaking test end to end: the purchase check and use of a paid unit, loading questions
 * and instructions, recording answers in CameraRecorder, uploading them, and setting the test's
 * status. Each test starts a fresh local server holding a real and a demo test for product
 * "he_test", plus one video per question. Screens are opened either from the intents earlier
 * screens start or through NewDeeplinkUtility. CourseLandingPageTest.waitFor idles the main looper
 * until background results are shown. StartEnglishTest keeps its questions, video paths and test
 * id in static fields, which the tests read directly.
 */
package com.TelbeRa.hepsc;

import static com.TelbeRa.hepsc.CourseLandingPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.Certification.NewDeeplinkUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartEnglishTestTest {

    static final String EMAIL = "asha@example.com";
    /**
     * Three questions are available, more than either test asks for.
     */
    static final String QUESTIONS = "[{\"docId\":\"q1\",\"questionText\":\"Tell us about your town.\"},"
            + "{\"docId\":\"q2\",\"questionText\":\"What do you do on Sundays?\"},{\"docId\":\"q3\",\"questionText\":\"Describe your job.\"}]";

    Application app;
    ServerStandIn server = new ServerStandIn();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CAServerInterface.setServerUrl(app, server.start());
        Preferences.put(app, "USER_EMAIL", EMAIL);
        Preferences.put(app, "USER_HELLO_CODE", "HC42");
        // The third argument tells the two tests apart: the one with true is the demo, which asks
        // one question, and the real test asks two and has two instructions.
        server.addHESTest("he_test", false, "{\"totalQuestions\":2,\"instructions\":\"[\\\"Look at the camera.\\\",\\\"Answer in English.\\\"]\"}", QUESTIONS);
        server.addHESTest("he_test", true, "{\"totalQuestions\":1,\"instructions\":\"[\\\"This is a demo.\\\"]\"}", QUESTIONS);
        // Each question's video is stored where the test looks for it, under
        // hes_data_bucket/<docId>.mp4.
        for (String q : new String[]{"q1", "q2", "q3"}) {
            server.putFile("hes_data_bucket/" + q + ".mp4", new byte[]{0, 0, 0, 24});
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the deep link opens, as NewDeeplinkUtility passes it on. */
    Intent deepLink(String url) throws Exception {
        // NewDeeplinkUtility starts the next screen from the application context, so that is where
        // the started intent is read.
        NewDeeplinkUtility link = open(NewDeeplinkUtility.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        waitFor(() -> link.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    /** Loads the test and waits for its instructions. */
    StartEnglishTest loaded(Intent intent, int button) throws Exception {
        StartEnglishTest test = open(StartEnglishTest.class, intent);
        // A button id of 0 means no button is tapped, and the screen runs as its intent says.
        if (button != 0) {
            test.findViewById(button).performClick();
        }
        waitFor(() -> test.findViewById(R.id.instructionLayout).getVisibility() == View.VISIBLE);
        return test;
    }

    /** Start: returns CameraRecorder's intent, or null when the test did not begin. */
    Intent start(StartEnglishTest test) throws Exception {
        test.findViewById(R.id.startTest).performClick();
        // Waits until the screen has finished after starting the recorder, or until its progress
        // bar hides after a refusal.
        waitFor(() -> test.isFinishing() || test.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return shadowOf(test).getNextStartedActivity();
    }

    @Test
    public void realTestUsesUpAPaidUnitAndRecordsEachAnswer() throws Exception {
        // One paid unit, so starting the real test uses up the last one.
        server.addPaidProduct(EMAIL, "he_test", 1);
        MainActivity main = open(MainActivity.class, null);
        main.openCourseLandingPage();
        CourseLandingPage page = open(CourseLandingPage.class, shadowOf(main).getNextStartedActivity());
        // The URL does not matter here; the call starts the page's purchase check.
        shadowOf(page.myWebView).getWebViewClient().onPageFinished(page.myWebView, "");
        waitFor(() -> CourseLandingPageTest.cta(page).contains("1 active"));
        page.findViewById(R.id.ctaButton).performClick();

        StartEnglishTest test = loaded(shadowOf(page).getNextStartedActivity(), 0);
        // totalQuestions 2 limits the real test to two of the three questions.
        assertEquals(2, StartEnglishTest.questionList.size());
        assertEquals(server.fileUrl("hes_data_bucket/" + StartEnglishTest.questionList.get(0).get("docId") + ".mp4"),
                StartEnglishTest.videoPath.get(StartEnglishTest.questionList.get(0).get("docId")).split("\\?")[0]);
        // The screen numbers the instructions itself, with no space after the second number.
        assertEquals("1. Look at the camera.\n\n2.Answer in English.", ((TextView) test.findViewById(R.id.instructions)).getText().toString());

        Intent recorderIntent = start(test);
        assertEquals(CameraRecorder.class.getName(), recorderIntent.getComponent().getClassName());
        // The unit is used up when the test starts, before any answer is recorded.
        assertEquals(0, server.availableQuantity(EMAIL, "he_test"));
        waitFor(() -> "started".equals(server.hesStatus(EMAIL, StartEnglishTest.testId)));
        assertEquals("started", server.hesStatus(EMAIL, StartEnglishTest.testId));
        // The page heard com.hes.refresh and shows the purchase used up.
        waitFor(() -> "TAKE A REAL TEST".equals(CourseLandingPageTest.cta(page)));
        assertEquals("TAKE A REAL TEST", CourseLandingPageTest.cta(page));

        // For each question, the first tap starts recording into answerPath and the second stops
        // it and moves on.
        CameraRecorder recorder = open(CameraRecorder.class, recorderIntent);
        for (int n = 0; n < 2; n++) {
            Object docId = StartEnglishTest.questionList.get(n).get("docId");
            assertEquals(StartEnglishTest.videoPath.get(docId), shadowOf(recorder.questionVideo).getVideoURIString());
            recorder.actionButton.performClick();
            assertTrue(recorder.isRecording);
            // What the camera records into the answer's file.
            try (FileOutputStream out = new FileOutputStream(recorder.answerPath)) {
                out.write(("answer " + (n + 1)).getBytes());
            }
            recorder.actionButton.performClick();
        }
        waitFor(() -> recorder.findViewById(R.id.closeButton).getVisibility() == View.VISIBLE
                && server.hesResponses().size() == 2 && "completed".equals(server.hesStatus(EMAIL, StartEnglishTest.testId)));
        List<JSONObject> responses = server.hesResponses();
        assertEquals(2, responses.size());
        // The answers upload side by side, so they may arrive in either order.
        responses.sort((a, b) -> a.optString("questionNumber").compareTo(b.optString("questionNumber")));
        for (int n = 0; n < 2; n++) {
            JSONObject response = responses.get(n);
            // Each answer file is named after the test id and the 1-based question number.
            String file = StartEnglishTest.testId + "_" + (n + 1) + ".mp4";
            assertEquals(StartEnglishTest.questionList.get(n).get("docId"), response.getString("questionId"));
            assertEquals(file, response.getString("answerVideoUrl"));
            assertEquals(StartEnglishTest.testId + "_" + (n + 1), response.getString("questionNumber"));
            assertEquals("answer " + (n + 1), new String(server.file("uploads/" + file)));
        }
        assertEquals("completed", server.hesStatus(EMAIL, StartEnglishTest.testId));
    }

    @Test
    public void demoDeepLinkRunsWithoutAPurchase() throws Exception {
        Intent intent = deepLink("https://langapp.example/TelbeRaTest/demo");
        assertEquals(StartEnglishTest.class.getName(), intent.getComponent().getClassName());
        StartEnglishTest test = loaded(intent, 0);
        assertEquals(1, StartEnglishTest.questionList.size());
        assertEquals(CameraRecorder.class.getName(), start(test).getComponent().getClassName());
        // The demo does not use a unit, and none was bought, so the count stays 0.
        assertEquals(0, server.availableQuantity(EMAIL, "he_test"));
    }

    @Test
    public void theChosenButtonDecidesWhetherAUnitIsUsedUp() throws Exception {
        // The course list page (deep link /TelbeRaTest/list) sends its demo without the deep-link flag.
        CourseLandingPage list = open(CourseLandingPage.class, deepLink("https://langapp.example/TelbeRaTest/list"));
        list.findViewById(R.id.demoButton).performClick();
        Intent demoLaunch = shadowOf(list).getNextStartedActivity();
        assertTrue(demoLaunch.getBooleanExtra("isDemo", false));

        // Real test after a demo launch: no purchase, so it does not begin.
        StartEnglishTest test = loaded(demoLaunch, R.id.realTest);
        assertNull(start(test));
        assertFalse(test.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No active purchase"));
        assertNull(server.hesStatus(EMAIL, StartEnglishTest.testId));

        // Demo after a real-test launch: the paid unit stays.
        server.addPaidProduct(EMAIL, "he_test", 1);
        // The intent now asks for the real test, but tapping the demo button runs the demo, so the
        // paid unit stays at 1.
        test = loaded(new Intent(demoLaunch).putExtra("isDemo", false), R.id.demoTest);
        assertEquals(CameraRecorder.class.getName(), start(test).getComponent().getClassName());
        assertEquals(1, server.availableQuantity(EMAIL, "he_test"));
    }
}
