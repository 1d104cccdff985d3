/*
 * Exercises TestLoadingScreen on a paid speaking test. The screen fetches the test JSON, unpacks
 * the prompt zip into files/testData and saves the listening audio under files/ListenTest; on
 * Start it marks the test started and opens CATestActivity. setUp fills the Preferences the screen
 * reads and registers T-100 and its listening file on the server. Each test serves the zip itself
 * through putPromptZip, so it can first make the download fail. The work runs in the background,
 * so every check goes through waitFor.
 */
package com.TelbeRa.test;

import static com.TelbeRa.test.PaidTestStartActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.database.entity.EnglishTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TestLoadingScreenTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * These are the exact bytes the downloaded files are compared with, so any change made while
     * unpacking or saving shows as a mismatch.
     */
    private static final byte[] PROMPT = {1, 2, 3, 4};
    private static final byte[] LISTENING = {5, 6, 7};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServerStandIn server = new ServerStandIn();
    private String testJson;

    /** A paid speaking test T-100 of EMAIL: its prompts in T-100.zip and one listening recording. */
    @Before
    public void setUp() throws Exception {
        CAServerInterface.setServerUrl(app, server.start());
        Preferences.put(app, "TEST_ID", "T-100");
        Preferences.put(app, "DEFAULT_EMAIL", EMAIL);
        Preferences.put(app, "TEST_TYPE", "speaking");
        Preferences.put(app, "IS_ACTIVE_TEST", true);
        // T-100 is given to the user with a payment ID; T-999 in the second test is not given, and
        // the server refuses it.
        server.giveTestTo(EMAIL, "T-100", "pay_1");
        // Listening holds one set whose audio_path is the server's URL for the listening file.
        // Speaking names T-100.zip as its AudioPath and has one question whose FileName, s1.mp3,
        // is the entry that putPromptZip writes.
        testJson = new JSONObject()
                .put("Listening", new JSONObject().put("A2", new JSONObject().put("Set_0", new JSONObject()
                        .put("audio_path", server.fileUrl("Test-App/test_mp3/a2_set0.mp3"))
                        .put("question", new JSONObject("{\"a\":[{\"question_id\":\"l1\",\"question\":\"Where?\",\"right_answer\":\"Home\",\"option_1\":\"Work\"}]}").getJSONArray("a")))))
                .put("Speaking", new JSONObject("{\"AudioPath\":\"T-100.zip\",\"question\":[{\"question_id\":\"s1\",\"type\":2,\"time\":30,\"FileName\":\"s1.mp3\",\"content\":\"Hello\"}]}"))
                .toString();
        server.addTest("T-100", testJson);
        server.putFile("Test-App/test_mp3/a2_set0.mp3", LISTENING);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void putPromptZip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the ZipOutputStream through try-with-resources writes the zip's central
        // directory; without it the bytes are not a readable archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("s1.mp3"));
            out.write(PROMPT);
        }
        server.putFile("Test-App/test_mp3/T-100.zip", zip.toByteArray());
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadsTheTestAndStartOpensThePlayer() throws Exception {
        putPromptZip();
        final TestLoadingScreen screen = Robolectric.buildActivity(TestLoadingScreen.class, new Intent(app, TestLoadingScreen.class)).setup().get();
        // Waiting for either button lets a failed load end the wait too, so the assertion below
        // reports the failure rather than a timeout.
        waitFor(() -> shown(screen.startTestButton) || shown(screen.tryAgainButton));
        assertTrue(shown(screen.startTestButton));
        assertArrayEquals(PROMPT, Files.readAllBytes(new File(app.getFilesDir(), "testData/s1.mp3").toPath()));
        // No copy of the zip is left in testData next to its unpacked entry.
        assertFalse(new File(app.getFilesDir(), "testData/T-100.zip").exists());
        assertArrayEquals(LISTENING, Files.readAllBytes(new File(app.getFilesDir(), "ListenTest/a2_set0.mp3").toPath()));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.startTestButton.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CATestActivity.class.getName(), started.getComponent().getClassName());
        // With a default of true, only an extra set explicitly to false passes.
        assertFalse(started.getBooleanExtra("isSampleTest", true));
        // Both sides are parsed and serialized again, so only the content has to match, not the
        // spacing of the string.
        assertEquals(new JSONObject(testJson).toString(), new JSONObject(started.getStringExtra("testJson")).toString());

        // The server marks the test used in the background after the click. After that, the local
        // row must say started with syncStatus 1 and IS_ACTIVE_TEST must be cleared; the default
        // of true rules out a value that was never written.
        waitFor(() -> server.userTestOf(EMAIL, "T-100").used);
        assertEquals("started", server.userTestOf(EMAIL, "T-100").state);
        EnglishTest row = EnglishTest.get("T-100");
        assertEquals("started", row.testState);
        assertEquals(1, row.syncStatus);
        assertFalse(Preferences.get(app, "IS_ACTIVE_TEST", true));
    }

    @Test
    public void failedCallDownloadOrCheckOffersTryAgain() throws Exception {
        // The zip is not on the server yet: the download fails
        final TestLoadingScreen screen = Robolectric.buildActivity(TestLoadingScreen.class).setup().get();
        waitFor(() -> shown(screen.tryAgainButton));
        assertFalse(shown(screen.startTestButton));

        putPromptZip();
        screen.tryAgainButton.performClick();
        waitFor(() -> shown(screen.startTestButton));

        // A test not given to this user: the server refuses it
        Preferences.put(app, "TEST_ID", "T-999");
        final TestLoadingScreen refused = Robolectric.buildActivity(TestLoadingScreen.class).setup().get();
        waitFor(() -> shown(refused.tryAgainButton));
        assertFalse(shown(refused.startTestButton));

        // An unexpected failure while checking (a server setting that is not HTTP) leaves no test to start
        Preferences.put(app, "TEST_ID", "T-100");
        // A file: URL keeps the check from being an HTTP exchange; testData staying null shows
        // that no test was kept to start.
        CAServerInterface.setServerUrl(app, "file:///english-app/home.php");
        final TestLoadingScreen failed = Robolectric.buildActivity(TestLoadingScreen.class).setup().get();
        waitFor(() -> shown(failed.tryAgainButton) || shown(failed.startTestButton));
        assertFalse(shown(failed.startTestButton));
        assertNull(failed.testData);
    }

    /** Try again while a slow download still runs waits for it instead of downloading beside it. */
    @Test
    public void tryAgainDuringASlowDownloadWaitsForIt() throws Exception {
        putPromptZip();
        TestLoadingScreen screen;
        synchronized (server) { // the server is slow to answer
            screen = Robolectric.buildActivity(TestLoadingScreen.class).setup().get();
            final TestLoadingScreen loading = screen;
            waitFor(() -> loading.listeningAudioPaths != null);
            ArrayList<String> first = screen.listeningAudioPaths;
            // Two minutes of looper time pass while the download is still held, which brings up
            // Try again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertTrue(shown(screen.tryAgainButton));
            screen.tryAgainButton.performClick();
            // The pause gives a second download time to start; the same list object afterwards
            // shows that none replaced the first.
            Thread.sleep(300);
            assertSame(first, screen.listeningAudioPaths);
        }
        final TestLoadingScreen loaded = screen;
        // Leaving the synchronized block lets the first download finish, and its result alone
        // brings up Start.
        waitFor(() -> shown(loaded.startTestButton));
        assertArrayEquals(PROMPT, Files.readAllBytes(new File(app.getFilesDir(), "testData/s1.mp3").toPath()));
    }
}
