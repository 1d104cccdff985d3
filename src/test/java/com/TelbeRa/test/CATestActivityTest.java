/*
 * Runs CATestActivity through certified and practice tests built from JSON, pressing the same
 * Next, Submit, option and microphone controls a user would, and advancing the main looper by hand
 * after each step. setUp points the app at a ServerStandIn, sets the test id T9 and the user's
 * email, starts text-to-speech, and makes every AudioRecord read return a steady level of 900 so
 * recordings are not silent. The tests then check the intent passed to TestResultActivity, the
 * TestResponse rows stored under T9, the recording files, and for the certified case the upload
 * done by AudioUploadService. Helpers find views by their exact text and follow each action with
 * an idle, so queued UI work runs before the next assertion.
 */
package com.TelbeRa.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.TelbeRa.common.DeviceUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.tts.CATTSUtility;
import com.TelbeRa.database.entity.TestResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class CATestActivityTest {

    /** A certified test as getTestData gives it: listening by level and set, the rest flat. */
    static final String TEST = "{testNumber:'7',"
            + "Grammar:{question:[{question_id:'g1',question:'She ___ home.',right_answer:'goes',option_1:'go'},"
            + "{question_id:'g2',question:'I ___ here.',right_answer:'live',option_1:'lives'}]},"
            + "Listening:{A2:{Set_0:{transcript:'The shop opens at nine.',"
            + "question:[{question_id:'l1',question:'When?',right_answer:'At nine',option_1:'At ten',option_2:'At noon'}]}}},"
            + "Reading:{content:'Tom has a red bike.',"
            + "question:[{question_id:'r1',question:'Colour?',right_answer:'Red',option_1:'Blue',option_2:'Green'}]},"
            + "Writing:{question:[{question_id:'w0',question:'Your name?'},{question_id:'w1',question:'Your town?'}]},"
            + "Speaking:{question:[{question_id:'s0',type:1,time:20,content:'Read aloud: hello.'},"
            + "{question_id:'s1',type:2,time:20,content:'What did you do?'}]}}";

    Application app;
    ServerStandIn server;
    CATestActivity activity;
    /**
     * start() builds the controller and activity, and the controller is kept so a test can drive
     * the lifecycle, for example pause, stop and destroy.
     */
    ActivityController<CATestActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn();
        CAServerInterface.setServerUrl(app, server.start());
        // The engine the app starts on coming to the foreground (SessionTracker may still be
        // watching an earlier test's application)
        CATTSUtility.initTextToSpeech(app);
        Preferences.put(app, "TEST_ID", "T9");
        Preferences.put(app, "DEFAULT_EMAIL", "ann@example.com");
        // Every read fills the requested span with 900 and reports it full, so a recording gets a
        // steady non-zero signal of whatever length the recorder asks for.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 900);
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        // Stopping the server here gives each test its own.
        server.stop();
    }

    /** TestLoadingScreen's intent: every section played, answers scored and stored, the recording sent. */
    @Test
    public void certifiedTestRunsEverySectionScoresAndSendsTheRecording() throws Exception {
        start(false, TEST);
        next(); // Grammar instructions
        answer("goes");
        next();
        // "lives" is the wrong option for g2, whose right_answer is "live", so this answer is
        // stored as incorrect.
        answer("lives");
        next();
        next(); // Listening instructions
        answer("At nine");
        next();
        next(); // Reading instructions
        assertNotNull(find(root(), "Tom has a red bike."));
        answer("Red");
        next();
        next(); // Writing instructions
        type("Ann");
        submit();
        type("I live in Pune.");
        submit();
        next(); // Speaking instructions
        // The first Speaking question, s0, is recorded, but audioList below shows that only s1 is
        // sent.
        record(); // the warm-up, not sent
        idle(1000);
        next(); // instructions of part 2
        // The 1400 ms lets s1's prompt be spoken and the beep play before the microphone is held.
        idle(1400); // the prompt is spoken, then the beep
        record();
        idle(1000);

        // The run must finish by starting TestResultActivity, and that must be the first activity
        // started during the test.
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(TestResultActivity.class.getName(), result.getComponent().getClassName());
        // There is one score per scored section: Grammar 1 (g1 right, g2 wrong), Listening 1 and
        // Reading 1; Writing and Speaking add no entry.
        assertEquals(Arrays.asList(1, 1, 1), result.getIntegerArrayListExtra("scoreList"));
        assertEquals(Arrays.asList("s1"), result.getStringArrayListExtra("audioList"));
        assertEquals("7", result.getStringExtra("testNumber"));
        // Only the Listening transcript and the type-2 Speaking prompt are spoken; the type-1
        // prompt of s0 is not.
        assertEquals(Arrays.asList("The shop opens at nine.", "What did you do?"), shadowOf(CATTSUtility.mLearningTTS).getSpokenTextList());
        assertFalse(result.getBooleanExtra("isSampleTest", true));
        HashMap<?, ?> questions = (HashMap<?, ?>) result.getSerializableExtra("questionList");
        // containsAll checks only that the listed ids are present, so w0 and s0 may appear in the
        // map or not.
        assertTrue(questions.keySet().toString(), questions.keySet().containsAll(Arrays.asList("g1", "g2", "l1", "r1", "w1", "s1")));

        assertEquals(1, TestResponse.get("T9", "g1").getIsCorrect());
        assertEquals(0, TestResponse.get("T9", "g2").getIsCorrect());
        assertEquals("I live in Pune.", TestResponse.get("T9", "w1").getUserResponse());
        // A speaking answer is stored as the file name of its recording, audio_<question id>.wav.
        assertEquals("audio_s1.wav", TestResponse.get("T9", "s1").getUserResponse());

        // The recording waits in the test's folder, where AudioUploadService sends it from.
        File recording = new File(app.getFilesDir(), "T9/audio_s1.wav");
        // More than 44 bytes means audio data follows the header, since a canonical PCM WAV header
        // is 44 bytes.
        assertTrue(recording.length() > 44);
        Intent work = new Intent().putExtra("id", "s1").putExtra("section", "2").putExtra("testnumber", "7");
        // onHandleWork is called directly, so the upload runs on this thread and has finished
        // before the next line.
        Robolectric.buildService(AudioUploadService.class).create().get().onHandleWork(work);
        // The server's stored upload must match the local file's length byte for byte.
        assertEquals(recording.length(), server.file("uploads/audio_s1.wav").length);
    }

    /** When a section's time is up the page on screen is kept and the rest of the section skipped. */
    @Test
    public void sectionTimeUpKeepsThePageAndSkipsTheRestOfTheSection() throws Exception {
        // time:1 gives Grammar a limit that has passed after the 1.1 s of real time slept below.
        start(false, TEST.replace("Grammar:{", "Grammar:{time:1,"));
        next();
        answer("goes");
        // Real time passes first and the looper runs after it, so the limit has expired by
        // whichever clock the section timer uses.
        Thread.sleep(1100);
        idle(1000);
        assertEquals("Listening", activity.pages.get(activity.currentIndex).section);
        // g1 was answered before time ran out and is stored; g2 was never shown, so it has no row.
        assertEquals(1, TestResponse.get("T9", "g1").getIsCorrect());
        assertEquals(null, TestResponse.get("T9", "g2"));
    }

    /** TestRulesActivity's practice test: nothing stored or sent, the recordings deleted. */
    @Test
    public void practiceTestStoresNothingAndDeletesItsRecordings() throws Exception {
        // The practice test has only a Speaking section with two type-1 questions and no
        // testNumber.
        start(true, "{Speaking:{question:[{question_id:'s0',type:1,time:20,content:'a'},{question_id:'s1',type:1,time:20,content:'b'}]}}");
        next();
        record();
        idle(1000);
        record();
        // During a practice run the recordings go under AudioTest, not under the folder named by
        // TEST_ID.
        assertTrue(new File(app.getFilesDir(), "AudioTest/audio_s1.wav").exists());
        idle(1000);

        Intent result = shadowOf(app).getNextStartedActivity();
        assertTrue(result.getBooleanExtra("isSampleTest", false));
        assertTrue(result.getStringArrayListExtra("audioList").isEmpty());
        assertEquals(null, TestResponse.get("T9", "s1"));
        // The whole AudioTest folder has been removed by the time the result screen starts.
        assertFalse(new File(app.getFilesDir(), "AudioTest").exists());
    }

    /** A recording that cannot start (its folder is blocked here) tells the user so. */
    @Test
    public void recordingThatCannotStartSaysSo() throws Exception {
        // A plain file named AudioTest takes the place of the folder, so the recorder cannot write
        // its output there.
        new File(app.getFilesDir(), "AudioTest").createNewFile();
        start(false, "{Speaking:{question:[{question_id:'s0',type:1,time:20,content:'a'}]}}");
        next();
        record();
        assertEquals(app.getString(com.telbera.test.R.string.paid_test_microphone_error),
                ((TextView) root().findViewById(com.telbera.test.R.id.message)).getText().toString());
    }

    /**
     * The options page: a chosen card keeps its option when the page is shown again, new options
     * replace the shown ones, and closing the page unanswered stops the cards' pulse.
     */
    @Test
    public void optionsPageKeepsTheChoiceShowsNewOptionsAndStopsItsPulse() throws Exception {
        // Both flags must be true for the option cards to animate and pulse.
        DeviceUtility.ramChecked = true; // the cards animate and pulse
        DeviceUtility.animationEnabled = true;
        try {
            // g1 has six choices and g2 two; g2 supplies a fresh, unanswered page for the pulse
            // check later on.
            start(false, "{Grammar:{question:[{question_id:'g1',question:'?',right_answer:'a',option_1:'b',option_2:'c',option_3:'d',option_4:'e',option_5:'f'},"
                    + "{question_id:'g2',question:'?',right_answer:'a',option_1:'b'}]}}");
            next();
            CATextOptionsFragment page = (CATextOptionsFragment) activity.currentFragment;
            answer("c");
            // Showing the page again ten times checks that the choice is restored every time;
            // getSelectedCard counts from 1, hence the minus one.
            for (int i = 0; i < 10; i++) {
                page.setVisibility(true);
                assertEquals("c", page.getOptions().get(page.getSelectedCard() - 1));
            }
            // The option texts are replaced by x and y, and both must then be found in the page's
            // view tree.
            page.updateOptions(new String[][] {{"x", ""}, {"y", ""}}, 2, false);
            assertNotNull(find(root(), "x"));
            assertNotNull(find(root(), "y"));

            next();
            page = (CATextOptionsFragment) activity.currentFragment;
            // The unanswered g2 page has a running cycleTimer, and destroying the activity must
            // set it back to null.
            assertNotNull(page.cycleTimer);
            controller.pause().stop().destroy();
            assertNull(page.cycleTimer);
        } finally {
            // ramChecked is static, so it would otherwise carry over into later tests in the same
            // JVM.
            DeviceUtility.ramChecked = false;
        }
    }

    void start(boolean sample, String test) {
        Intent intent = new Intent(app, CATestActivity.class).putExtra("isSampleTest", sample).putExtra("testJson", test);
        controller = Robolectric.buildActivity(CATestActivity.class, intent).setup();
        activity = controller.get();
        // idle(0) runs the tasks already due, so the first page is on screen before the test acts.
        idle(0);
    }

    void idle(long millis) {
        // idleFor moves the main looper's clock forward by millis and runs the tasks due in that
        // window; the trailing idle runs anything they posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    View root() {
        return activity.currentFragment.getView();
    }

    void next() {
        // The message names the page index, so a disabled button shows where the flow stopped.
        assertTrue("Next on page " + activity.currentIndex, activity.nextButton.isEnabled());
        activity.nextButton.performClick();
        idle(0);
    }

    void submit() {
        assertTrue("Submit on page " + activity.currentIndex, activity.submitButton.isEnabled());
        activity.submitButton.performClick();
        idle(0);
    }

    /** Taps the option showing this text (the card or row holding it takes the tap). */
    void answer(String option) {
        // find returns null when no TextView shows exactly this text, so a missing option fails
        // here with a NullPointerException.
        View view = find(root(), option);
        // The loop climbs from the TextView to the nearest ancestor that has a click listener, so
        // the option must sit inside a clickable view.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    void type(String text) {
        ((EditText) root().findViewById(com.telbera.test.R.id.content)).setText(text);
    }

    /** Holds the microphone circle for a moment and lets go. */
    void record() throws Exception {
        View circle = root().findViewById(com.telbera.test.R.id.circle_layout);
        // Both events share the down time now; the up event is stamped 400 ms later, matching the
        // 300 ms idle plus the 100 ms sleep between them.
        long now = SystemClock.uptimeMillis();
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Looper time and a short real sleep let the recorder start and read samples before the
        // press is released.
        idle(300);
        Thread.sleep(100);
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(0);
    }

    /**
     * The search is depth-first in child order and returns the first TextView whose whole text
     * equals the string, or null; a partial match does not count.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
