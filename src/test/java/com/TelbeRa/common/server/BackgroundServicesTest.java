/*
 * Runs each background job's work through onHandleWork on the test thread, so the job finishes
 * before the assertions read the server's and the device's recorded state. setUp starts a fresh
 * local server, points CAServerInterface at it, creates the account with test T7, and stores the
 * e-mail and current test id that the services read from preferences. Tests then vary the stored
 * answers, saved audio lists, network state or server availability and check both sides. tearDown
 * stops the server after every test.
 */
package com.TelbeRa.common.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.CrashLoggerService;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.unzip.FileUnzipperService;
import com.TelbeRa.database.entity.TestResponse;
import com.TelbeRa.login.RegistrationService;
import com.TelbeRa.test.ResultUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ServerStandIn;

/** The background jobs, each run as its caller queues it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    /**
     * The same address serves as the server account and the stored default e-mail, so the server's
     * records can be looked up by it.
     */
    private static final String EMAIL = "student@school.example";

    private Application app;
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ServerStandIn();
        // start() returns the server's URL, and storing it makes every call the services make go
        // to this server.
        CAServerInterface.setServerUrl(app, server.start());
        server.addAccount(EMAIL, "secret", true);
        // Only T7 is given to the account, so T8, used in the refusal test, is unknown to the
        // server.
        server.giveTestTo(EMAIL, "T7", "pay_1");
        Preferences.put(app, Preferences.KEY_USER_EMAIL_DEFAULT, EMAIL);
        // setTestStatus and the upload read the current test id from here, which is why the
        // refusal test changes it to T8.
        Preferences.put(app, Preferences.KEY_TEST_ID, "T7");
    }

    @After
    public void tearDown() {
        // Stopping the server in every test frees it, including when a test has already stopped
        // it.
        server.stop();
    }

    /** LauncherActivity's upload of a finished test: answers, then recordings, then status and e-mail. */
    @Test
    public void resultUploadSendsAnswersAndRecordingsThenCompletesTheTest() throws Exception {
        // The flag starts false, so the final assertion proves the service set it.
        Preferences.put(app, "IS_TEST_DATA_UPLOADED", false);
        // The rows are saved without a sync status, so the loop below shows the upload marked each
        // one 1.
        TestResponse.update(response("T7", "q1", "B"));
        TestResponse.update(response("T7", "q2", "I like to read."));
        // The recording lives at filesDir/<testId>/audio_<questionId>.wav, and the "q2" entry in
        // testAudioFiles names it for upload.
        write(new File(app.getFilesDir(), "T7/audio_q2.wav"), new byte[] {1, 2, 3});
        CAUtility.saveObject(app, new ArrayList<>(List.of("q2")), "testAudioFiles");

        Intent intent = new Intent().putExtra("isAllData", true).putExtra("testId", "T7");
        // isAllData with a testId asks for the answers, the recordings and then the completion
        // steps of that test.
        Robolectric.buildService(ResultUploadService.class).create().get().onHandleWork(intent);

        // Both answers reached the server before the file, the state, the flag and the mail that
        // are checked next.
        assertEquals(2, server.responses("T7").size());
        for (TestResponse row : TestResponse.get("T7")) {
            assertEquals(1, row.getSyncStatus());
        }
        assertArrayEquals(new byte[] {1, 2, 3}, server.file("uploads/audio_q2.wav"));
        assertEquals("completed", server.userTestOf(EMAIL, "T7").state);
        assertTrue(Preferences.get(app, "IS_TEST_DATA_UPLOADED", false));
        assertTrue(server.mails().contains("completion " + EMAIL + " T7"));
    }

    /** A refused answer or status leaves the test unsynced and unfinished for the next run. */
    @Test
    public void serverRefusalsLeaveTheTestPending() throws Exception {
        // The server accepts a status for T7 and returns 1; for T8, which it does not know,
        // setTestStatus returns 0.
        assertEquals(1, CAUtility.setTestStatus(app, "evaluate"));
        Preferences.put(app, Preferences.KEY_TEST_ID, "T8");
        assertEquals(0, CAUtility.setTestStatus(app, "evaluate"));

        Preferences.put(app, "IS_TEST_DATA_UPLOADED", false);
        TestResponse.update(response("T8", "q1", "B"));
        Intent intent = new Intent().putExtra("isAllData", true).putExtra("testId", "T8");
        Robolectric.buildService(ResultUploadService.class).create().get().onHandleWork(intent);

        // The refused answer keeps sync status 0, so a later run sends it again.
        assertEquals(0, TestResponse.get("T8").get(0).getSyncStatus());
        // The default passed to get is true, so this passes only when false is actually stored.
        assertFalse(Preferences.get(app, "IS_TEST_DATA_UPLOADED", true));
    }

    /** Offline when the recordings' turn comes: they stay queued and the test is not completed. */
    @Test
    public void resultUploadOfflineKeepsRecordingsAndTheTestPending() throws Exception {
        Preferences.put(app, "IS_TEST_DATA_UPLOADED", false);
        write(new File(app.getFilesDir(), "T7/audio_q2.wav"), new byte[] {1, 2, 3});
        CAUtility.saveObject(app, new ArrayList<>(List.of("q2")), "testAudioFiles");
        // With no active network the app sees itself offline, even though the server is still
        // running.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent intent = new Intent().putExtra("isAllData", true).putExtra("testId", "T7");
        Robolectric.buildService(ResultUploadService.class).create().get().onHandleWork(intent);

        // The saved list still names q2, so the recording stays queued for a later run.
        assertEquals(List.of("q2"), CAUtility.getObject(app, "testAudioFiles"));
        assertFalse(Preferences.get(app, "IS_TEST_DATA_UPLOADED", true));
        assertFalse(server.mails().contains("completion " + EMAIL + " T7"));
    }

    /** The push token sent after login (MainActivity, LoginScreen). */
    @Test
    public void registrationSendsThePushToken() {
        // No token yet: FirebaseInstanceId has none without Google Play services, so nothing is sent.
        Robolectric.buildService(RegistrationService.class).create().get().onHandleWork(new Intent());
        // With no token stored, nothing reaches the server and the synced flag stays false.
        assertNull(server.pushToken(EMAIL));
        assertFalse(Preferences.get(app, "IS_USER_GCM_SYNCED", false));

        // The token an earlier run took from FirebaseInstanceId.
        Preferences.put(app, Preferences.KEY_GCM_REG_ID, "push-token-1");

        // The second run reads the stored token and sends it for the account.
        Robolectric.buildService(RegistrationService.class).create().get().onHandleWork(new Intent());

        assertEquals("push-token-1", server.pushToken(EMAIL));
        assertTrue(Preferences.get(app, "IS_USER_GCM_SYNCED", false));
    }

    /** A stored call goes out again once the network is back. */
    @Test
    public void connectivityChangeQueuesSyncWhichResendsStoredCalls() throws Exception {
        // Stores a "usedTest" call with the current test's parameters as unsynced, without sending
        // it.
        SyncService.updateUnsyncedUrls(app, CAServerInterface.getServerUrl(app), "usedTest", CAUtility.testParameters(app), false);

        // Idling the main looper lets the app's connectivity receiver run; it schedules
        // SyncService under job id 1003, which the next line looks up.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(SyncService.class.getName(), jobs.getPendingJob(1003).getService().getClassName());

        // The scheduled job's work is run directly: it resends the stored call, the server marks
        // T7 used, and the call leaves the list.
        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent());

        assertTrue(server.userTestOf(EMAIL, "T7").used);
        assertEquals(0, SyncService.getUnsyncedUrls(app).length());
    }

    /** While the server cannot be reached a call is kept, and stays kept through a sync. */
    @Test
    public void unreachableServerKeepsTheCallForLater() throws Exception {
        // With the server stopped, the completion e-mail call fails and is stored as one unsynced
        // entry.
        server.stop();
        CAUtility.sendEmailForTestCompletion(app);
        assertEquals(1, SyncService.getUnsyncedUrls(app).length());

        Robolectric.buildService(SyncService.class).create().get().onHandleWork(new Intent());

        // The sync also fails, and the count staying at 1 shows the call is neither dropped nor
        // stored twice.
        assertEquals(1, SyncService.getUnsyncedUrls(app).length());
    }

    @Test
    public void crashLoggerSendsTheMessage() {
        // The message has a newline, so the assertion also shows it is sent unchanged.
        Intent intent = new Intent().putExtra(CrashLoggerService.EXTRA_LOG_CRASH_MESSAGE, "Player stopped\nat CATestActivity");

        Robolectric.buildService(CrashLoggerService.class).create().get().onHandleWork(intent);

        assertEquals(List.of("Player stopped\nat CATestActivity"), server.crashLogs());
    }

    /** Unzips into the folder, never outside it, making folders the archive doesn't list, then shows the notification; a missing archive shows none. */
    @Test
    public void unzipperExtractsTheArchiveAndNotifies() throws Exception {
        File zip = new File(app.getFilesDir(), "audio.zip");
        // The trailing slash makes the destination a folder; entry names are resolved under it.
        String dest = app.getFilesDir() + "/T7/";
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent().putExtra(FileUnzipperService.EXTRA_ZIP_FILE, zip.getPath())
                .putExtra(FileUnzipperService.EXTRA_UNZIP_LOCATION, dest)
                .putExtra(FileUnzipperService.EXTRA_NOTIFICATION_TITLE, "Test ready")
                .putExtra(FileUnzipperService.EXTRA_NOTIFICATION_INTENT, open);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // This first run happens before the archive exists: the service returns without a
        // notification.
        Robolectric.buildService(FileUnzipperService.class).create().get().onHandleWork(intent);
        assertEquals(0, notifications.getActiveNotifications().length);

        // The entries are a folder entry with a file in it, a name that climbs out of the
        // destination with "../", and a file whose "images" folder has no entry of its own.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("audio/"));
            out.putNextEntry(new ZipEntry("audio/q1.mp3"));
            out.write(new byte[] {7, 8});
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(1);
            out.putNextEntry(new ZipEntry("images/p1.png"));
            out.write(9);
        }

        Robolectric.buildService(FileUnzipperService.class).create().get().onHandleWork(intent);

        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(new File(dest, "audio/q1.mp3").toPath()));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(new File(dest, "images/p1.png").toPath()));
        // Had "../outside.txt" been followed from the T7 folder, the file would sit directly in
        // filesDir.
        assertFalse(new File(app.getFilesDir(), "outside.txt").exists());
        assertEquals("Test ready", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentTitle());
    }

    /**
     * Builds an unsaved answer row; its sync status is left at the entity's default.
     */
    private static TestResponse response(String testId, String questionId, String answer) {
        TestResponse response = new TestResponse();
        response.setTestId(testId);
        response.setQuestionId(questionId);
        response.setUserResponse(answer);
        return response;
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // Creates the test-id folder first, since Files.write does not create parent folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
