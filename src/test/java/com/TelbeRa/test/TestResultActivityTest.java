/*
 * Tests TestResultActivity together with ResultUploadService, whose onHandleWork the tests call
 * directly on their own thread. setUp starts a fresh server, deletes earlier test rows, stores T9
 * as started with syncStatus 1, and sets the Preferences the screen reads. start() builds the
 * screen from the intent CATestActivity would send; response() and file() place the answers and
 * recordings to upload. Progress and failures come back through the main looper, so the tests
 * advance it with idle() and poll it with waitFor(). Two tests hold the server's monitor to keep
 * an upload waiting.
 */
package com.TelbeRa.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.EnglishTest;
import com.TelbeRa.database.entity.TestResponse;
import com.telbera.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TestResultActivityTest {

    static final String EMAIL = "ann@example.com";

    Application app;
    ServerStandIn server;
    TestResultActivity activity;
    /**
     * The controller is kept so a test can drive the lifecycle further, as the pause test does.
     */
    ActivityController<TestResultActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn();
        CAServerInterface.setServerUrl(app, server.start());
        Preferences.put(app, "TEST_ID", "T9");
        Preferences.put(app, "TEST_TYPE", "speaking");
        Preferences.put(app, "DEFAULT_EMAIL", EMAIL);
        // Removes rows left from other tests, so only the T9 row below and this test's responses
        // are present.
        EnglishTest.deleteTestData();
        EnglishTest test = new EnglishTest();
        test.setTestId("T9");
        test.setTestState("started");
        test.setSyncStatus(1);
        EnglishTest.add(test);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** CATestActivity's intent for a certified test: responses, the recording and the ID photo go up, the test waits for marking. */
    @Test
    public void certifiedResultUploadsEverythingAndAsksForMarking() throws Exception {
        // The server must know T9 and have it assigned to the user, or the upload is refused, as
        // in the failed-upload test.
        server.addTest("T9", "{}");
        server.giveTestTo(EMAIL, "T9", "pay_1");
        response("g1", 1, "goes", 0);
        response("s1", 0, "audio_s1.wav", 0);
        // These 2000 zero bytes must arrive as uploads/audio_s1.wav and then be deleted here.
        File recording = file("T9/audio_s1.wav", 2000);
        Preferences.put(app, "USER_PHOTO_PATH", file("photo.jpg", 300).getPath());

        start(false, "s1");
        // The scoreList of 1, 0, 1 from start() appears in that order under Grammar, Audio and
        // Article.
        assertEquals("Grammar : 1\nAudio : 0\nArticle : 1", text(R.id.testScore));
        Robolectric.buildService(ResultUploadService.class).create().get().onHandleWork(new Intent());
        waitFor(() -> "evaluate".equals(server.userTestOf(EMAIL, "T9").state) && server.mails().contains("completion " + EMAIL + " T9"));

        // g1 comes first in the server's list and carries its answer and isCorrect as strings.
        Map<String, String> g1 = server.responses("T9").get(0);
        assertEquals("goes", g1.get("userResponse"));
        assertEquals("1", g1.get("isCorrect"));
        assertEquals(2, server.responses("T9").size());
        assertEquals(2000, server.file("uploads/audio_s1.wav").length);
        waitFor(() -> server.file("uploads/photo.jpg") != null);
        assertEquals("evaluate", EnglishTest.get("T9").getTestState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backtoHomework).getVisibility());
        assertTrue(text(R.id.test_completed_text).startsWith("Your test has been uploaded."));
        assertFalse(recording.exists());
        assertTrue(Preferences.get(app, "IS_TEST_DATA_UPLOADED", false));

        // The connection dropping after that offers no retry
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ZERO);
        assertEquals(View.GONE, activity.findViewById(R.id.tryUploadTestAgain).getVisibility());
    }

    /**
     * A failed upload gets no answer; after two minutes the retry link shows, and retrying sends
     * what ResultUploadService sends (syncStatus 0), so a row left at 2 does not hold the screen.
     */
    @Test
    public void failedUploadTimesOutAndRetryFinishes() throws Exception {
        response("g1", 1, "goes", 0);
        response("g2", 0, "go", 2);
        start(false);
        assertTrue(text(R.id.information).startsWith("Uploading your test."));
        ResultUploadService service = Robolectric.buildService(ResultUploadService.class).create().get();
        service.onHandleWork(new Intent()); // the server does not know the test yet
        // Two minutes on the main looper's clock reach the timeout without any real waiting.
        idle(Duration.ofMinutes(2));
        waitFor(() -> activity.findViewById(R.id.tryUploadTestAgain).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.information).startsWith("The upload failed."));

        server.addTest("T9", "{}");
        server.giveTestTo(EMAIL, "T9", "pay_1");
        // Retrying resets the message to the uploading text before the service runs again.
        activity.findViewById(R.id.tryUploadTestAgain).performClick();
        assertTrue(text(R.id.information).startsWith("Uploading your test."));
        service.onHandleWork(new Intent());
        waitFor(() -> "evaluate".equals(server.userTestOf(EMAIL, "T9").state));
        assertEquals("goes", server.responses("T9").get(0).get("userResponse"));
    }

    /**
     * Paused and resumed without being stopped (a dialog on top): the broadcast ResultUploadService
     * sends for an answer is counted once, and the restarted timeout leaves one thread.
     */
    @Test
    public void pauseAndResumeCountsEachUploadOnceOnOneTimeoutThread() throws Exception {
        response("g1", 1, "goes", 0);
        response("g2", 0, "go", 0);
        // The count is taken before the screen exists, so the check at the end allows one timeout
        // thread of the screen's own.
        long threads = timeoutThreads();
        start(false);
        controller.pause().resume();
        // Marks g1 as synced, as the service does, before sending the broadcast that reports it.
        response("g1", 1, "goes", 1);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(TestResultActivity.UPLOAD_RESULT));
        idle(Duration.ZERO);
        // One of the two answers is counted as uploaded; a receiver registered twice would have
        // counted the single broadcast twice.
        assertEquals(1, ((ProgressBar) activity.findViewById(R.id.pending_uploads)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.tryUploadTestAgain).getVisibility());
        // The check is polled, because a stopped timeout thread may stay alive for a moment.
        waitFor(() -> timeoutThreads() <= threads + 1);
    }

    /** Each recording sent restarts the two-minute timeout, so a longer audio upload is no failure. */
    @Test
    public void audioUploadLongerThanTwoMinutesIsNotAFailure() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the test decides when the upload task starts
        // and on which thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        file("T9/audio_s2.wav", 100); // s1 was not recorded: it counts as sent at once
        synchronized (server) { // holds s2's upload
            start(false, "s1", "s2");
            idle(Duration.ofSeconds(90));
            new Thread(tasks.get(0)).start();
            waitFor(() -> ((ProgressBar) activity.findViewById(R.id.pending_uploads)).getProgress() == 1);
            // Sixty more seconds bring the total to 150, more than two minutes, so the link
            // staying hidden shows the timeout was restarted along the way.
            idle(Duration.ofSeconds(60));
            // The sleep and the idle let anything the upload thread posted run before the check.
            Thread.sleep(300);
            idle(Duration.ZERO);
            assertEquals(View.GONE, activity.findViewById(R.id.tryUploadTestAgain).getVisibility());
        }
        // Once the block ends, s2's upload completes and the back button shows.
        waitFor(() -> activity.findViewById(R.id.backtoHomework).getVisibility() == View.VISIBLE);
        assertEquals(100, server.file("uploads/audio_s2.wav").length);
    }

    /** A practice test's result: the score, no upload; Next test goes home, the certified test to StartTestActivity. */
    @Test
    public void practiceResultShowsScoreAndOffersNextAndCertifiedTest() throws Exception {
        start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sampleTestLayout).getVisibility());
        // A practice result sends nothing, so the server holds no responses for T9.
        assertTrue(server.responses("T9").isEmpty());
        activity.findViewById(R.id.next_testout_button).performClick();
        assertEquals("com.TelbeRa.Certification.MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        start(true);
        activity.findViewById(R.id.takeCertifiedTest).performClick();
        Intent certified = shadowOf(app).getNextStartedActivity();
        assertEquals(StartTestActivity.class.getName(), certified.getComponent().getClassName());
        assertTrue(certified.getBooleanExtra("isHighlight", false));
    }

    /**
     * Every recording ID goes into questionList with an empty map and into audioList. The rest of
     * the intent is fixed: scores 1, 0, 1, a start time in milliseconds as a string, and test
     * number 7. The controller is kept for lifecycle calls.
     */
    void start(boolean sample, String... recordings) {
        HashMap<String, HashMap<String, String>> questions = new HashMap<>();
        ArrayList<String> audio = new ArrayList<>();
        for (String recording : recordings) {
            questions.put(recording, new HashMap<>());
            audio.add(recording);
        }
        Intent intent = new Intent(app, TestResultActivity.class)
                .putIntegerArrayListExtra("scoreList", new ArrayList<>(Arrays.asList(1, 0, 1)))
                .putExtra("mTestStartTime", "1700000000000")
                .putExtra("testNumber", "7")
                .putExtra("questionList", questions)
                .putStringArrayListExtra("audioList", audio)
                .putExtra("isSampleTest", sample);
        controller = Robolectric.buildActivity(TestResultActivity.class, intent).setup();
        activity = controller.get();
    }

    static long timeoutThreads() {
        // Counts threads across the whole JVM, so threads left by earlier tests in the same
        // process count too; that is why callers take a baseline first.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("testTimeHandlerThread")).count();
    }

    /**
     * Stores a Grammar answer to T9 that scores 1 when correct; the pause test calls it again for
     * g1 to change its syncStatus.
     */
    void response(String questionId, int isCorrect, String answer, int syncStatus) {
        TestResponse response = new TestResponse();
        response.setTestId("T9");
        response.setGroupId("not_set");
        response.setSetId("not_set");
        response.setQuestionId(questionId);
        response.setUserResponse(answer);
        response.setIsCorrect(isCorrect);
        response.setScore(isCorrect);
        response.setQuestion("?");
        response.setExamType("Grammar");
        response.setSyncStatus(syncStatus);
        TestResponse.update(response);
    }

    /**
     * Writes a zero-filled file of size bytes under the app's files directory, creating its parent
     * folders first.
     */
    File file(String path, int size) throws Exception {
        File file = new File(app.getFilesDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Background work (AsyncTask, threads) reports on the main thread: idle it until the state is reached. */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in all;
        // the final call makes a condition that is never met fail as an assertion.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
