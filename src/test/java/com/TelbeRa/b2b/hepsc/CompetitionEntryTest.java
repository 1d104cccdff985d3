/*
 * Runs the public-speaking competition flow end to end under Robolectric, against a local server
 * whose URL CAServerInterface is given before each test. Helpers set up the shared state the
 * screens read and write: the HE_COMPETITION_DEMO_TAKEN_DATA preference holds one JSON record per
 * student id, and recorded videos are saved as hepsc/video_<id>.mp4 under the files dir.
 * recordUntilSpeaking drives a CameraRecorder through its think time on the paused main looper.
 * Uploads run by calling VideoUploadService.onHandleWork directly, followed by a looper idle so
 * the recorder's message updates. Order matters in each test: register on the server, then store
 * the record, then open screens or run services.
 */
package com.TelbeRa.b2b.hepsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.test.CheckJSONUpdateService;
import com.telbera.test.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import standin.ServerStandIn;

/** Competition intro, demo and final recording (b2b CameraRecorder) and the video upload, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionEntryTest {

    /**
     * The timings and texts here are the ones the assertions expect: durationToThink 5 s and
     * duration 10 s set the recording clock, demoTopics gives "Empathy" and topics gives "Snow".
     * result_page is shown after an upload and result_page_new when the result page is reopened.
     */
    private static final String PAGE = "{\"title\":\"Speak Up\",\"banner\":\"\",\"instructions\":[\"Think\",\"Speak\"],"
            + "\"faq\":[{\"question\":\"How long?\",\"answer\":\"Ten seconds.\"}],\"durationToThink\":5,\"duration\":10,"
            + "\"demoTopics\":[\"Empathy\"],\"topics\":[\"Snow\"],\"competition_name\":\"SpeakUp\","
            + "\"result_page\":\"Entry in.\",\"result_page_new\":\"Results soon.\"}";
    /**
     * Arbitrary content, compared byte for byte with what the server receives under
     * competition/video_1.mp4.
     */
    private static final byte[] VIDEO = "mp4 bytes".getBytes();

    /**
     * A new server for each test, started in setUp and stopped in tearDown, so entries and
     * students never carry over between tests.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every CAServerInterface call made by the screens and services below goes to this
        // server's URL.
        CAServerInterface.setServerUrl(app, server.start());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front-facing camera at index 0 with the camera shadow, so the recorder has a
        // front camera to find.
        ShadowCamera.addCameraInfo(0, front);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Registers the student on the server as the sign-up does: student 1, entry 101. */
    private void register() throws Exception {
        CAServerInterface.callPHPActionSync(app, "saveStudentDetails", new ArrayList<>(Arrays.asList(
                new CAServerParameter("name", "Asha Rao"), new CAServerParameter("email", "asha.rao@example.com"))));
    }

    /** The record SignUp_HEPSC stores for that answer, with the given later fields. */
    private void signedUp(String extra) throws Exception {
        // extra is spliced into the JSON text, so callers pass bare comma-separated members such
        // as "\"test\":false"; demo always starts false here.
        JSONObject record = new JSONObject("{\"name\":\"Asha Rao\",\"studentId\":1,\"competitionEntryId\":101,"
                + "\"demo\":false," + extra + "}").put("pageDetailObj", new JSONObject(PAGE));
        // Replaces the whole preference, leaving student 1's record as the only entry.
        Preferences.put(app, "HE_COMPETITION_DEMO_TAKEN_DATA", new JSONObject().put("1", record).toString());
    }

    /** The final speech recorded and its upload failed once (the service left "uploaded" false). */
    private void finalSpeechWaiting() throws Exception {
        signedUp("\"test\":true,\"uploaded\":false");
        // Same path the recorder writes to, as recordUntilSpeaking checks, so the upload finds
        // this file as if it had been recorded.
        File video = new File(app.getFilesDir(), "hepsc/video_1.mp4");
        // The hepsc subfolder does not exist in a fresh files dir, and Files.write does not create
        // parent folders.
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), VIDEO);
    }

    private JSONObject record() throws Exception {
        // Throws if no record is stored under "1", so a test fails here when the record was never
        // written.
        return new JSONObject(Preferences.get(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}")).getJSONObject("1");
    }

    private Intent introIntent() {
        // The student id, email and name the intro screens read from their launch intent.
        return new Intent().putExtra("studentId", 1).putExtra("email", "asha.rao@example.com").putExtra("name", "Asha Rao");
    }

    /** Starts the recorder from the intent and lets the think time pass; the camera preview's surface comes up as the system would. */
    private CameraRecorder recordUntilSpeaking(Intent intent) throws Exception {
        CameraRecorder recorder = Robolectric.buildActivity(CameraRecorder.class, intent).setup().get();
        SurfaceHolder holder = recorder.previewView.getHolder();
        // Each callback on the fake holder is told the surface exists, which is the cue the
        // recorder's preview waits for.
        for (SurfaceHolder.Callback callback : shadowOf(recorder.previewView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // With durationToThink 5, recording is still off after 4 s and on after the fifth second,
        // which pins the start to the think time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(recorder.isRecording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(recorder.isRecording);
        // The output path shows which file the upload will later look for: video_<studentId>.mp4
        // for student 1.
        assertEquals(recorder.getFilesDir() + "/hepsc/video_1.mp4", shadowOf(recorder.mediaRecorder).getOutputPath());
        Files.write(new File(recorder.videoPath).toPath(), VIDEO); // what the device records
        return recorder;
    }

    private String message(CameraRecorder recorder) {
        // Checking visibility first means a hidden message layout fails the test instead of
        // returning stale text.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.messageLayout).getVisibility());
        return recorder.messageText.getText().toString();
    }

    @Test
    public void demoThenTheFinalSpeechOnceThenItsUploadShowsTheResult() throws Exception {
        // Stored before the intro opens, so it renders the title, two instruction rows and one FAQ
        // row from PAGE.
        Preferences.put(app, "HE_COMPETITION_PAGE_DETAILS", PAGE);
        register();
        signedUp("\"test\":false");
        ActivityController<HEPSC_Intro> controller = Robolectric.buildActivity(HEPSC_Intro.class, introIntent()).setup();
        HEPSC_Intro intro = controller.get();
        assertEquals("Speak Up", ((android.widget.TextView) intro.findViewById(R.id.title)).getText().toString());
        assertEquals(2, intro.instructionLayout.getChildCount());
        assertEquals(1, intro.faqsLayout.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)); // the intro's auto-scroll runs its course

        // With demo still false, Start only shows a toast; the warning box for the final recording
        // stays hidden.
        intro.findViewById(R.id.startJam).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Take demo first!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, intro.findViewById(R.id.testWarningBox).getVisibility());

        intro.findViewById(R.id.startDemo).performClick();
        intro.findViewById(R.id.demoYes).performClick();
        // next() skips any other screens started on the way and returns the recorder intent.
        Intent demoIntent = SignUp_HEPSCTest.next(intro, CameraRecorder.class);
        assertTrue(demoIntent.getBooleanExtra("isDemo", false));
        CameraRecorder demo = recordUntilSpeaking(demoIntent);
        assertEquals("Empathy", demo.topicText.getText().toString());
        // The 10 s duration runs out and the demo recording stops by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(demo.isRecording);
        assertEquals(demo.getString(R.string.recorder_demo_done), message(demo));
        assertTrue(record().getBoolean("demo"));
        assertFalse(new File(demo.videoPath).exists()); // practice only: nothing for the upload to find
        demo.actionButton.performClick();
        assertTrue(demo.isFinishing());

        // Pausing and resuming the intro before trying again; now that demo is true, Start opens
        // the warning box instead of the toast.
        controller.pause().resume();
        intro.findViewById(R.id.startJam).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.testWarningBox).getVisibility());
        intro.findViewById(R.id.testYes).performClick();
        assertTrue(intro.isFinishing());
        Intent finalIntent = SignUp_HEPSCTest.next(intro, CameraRecorder.class);
        assertFalse(finalIntent.getBooleanExtra("isDemo", true));
        CameraRecorder recorder = recordUntilSpeaking(finalIntent);
        assertEquals("Snow", recorder.topicText.getText().toString());
        // After the final 10 s the recorder asks for the upload, and the record already has test
        // true and the topic it used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(recorder.getString(R.string.recorder_upload_text), message(recorder));
        assertTrue(record().getBoolean("test"));
        assertEquals("Snow", record().getString("topic"));

        // The queued upload runs; the recorder shows the page's result text when it is through.
        Robolectric.buildService(VideoUploadService.class).create().get().onHandleWork(new Intent());
        // The idle delivers the upload outcome to the recorder on the main thread before its
        // message is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Entry in.", message(recorder));
        assertEquals(1, server.competitionEntries().size());

        // The final speech is recorded once: the intro no longer offers it, and the tile opens the result page.
        HEPSC_Intro again = Robolectric.buildActivity(HEPSC_Intro.class, introIntent()).setup().get();
        assertFalse(again.findViewById(R.id.startJam).isEnabled());
        // With the record showing test done and uploaded, the competition tile leads to the
        // recorder with resultPage passed as the string "true", not a boolean.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.jpsc).performClick();
        Intent result = SignUp_HEPSCTest.next(main, CameraRecorder.class);
        assertEquals("true", result.getStringExtra("resultPage"));
        // The reopened result page shows result_page_new, not the result_page text shown right
        // after the upload.
        assertEquals("Results soon.", message(Robolectric.buildActivity(CameraRecorder.class, result).setup().get()));
    }

    @Test
    public void aFailedUploadReopensAsUploadAndCanBeRetried() throws Exception {
        // The record and video exist but register() has not run, so the server does not know
        // student 1 when the first upload is tried.
        finalSpeechWaiting();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.jpsc).performClick();
        Intent upload = SignUp_HEPSCTest.next(main, CameraRecorder.class);
        // With test true and uploaded false, the tile opens the recorder in upload mode, passed as
        // the string "true".
        assertEquals("true", upload.getStringExtra("upload"));
        CameraRecorder recorder = Robolectric.buildActivity(CameraRecorder.class, upload).setup().get();
        Robolectric.buildService(VideoUploadService.class).create().get().onHandleWork(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(recorder.getString(R.string.recorder_upload_failed), message(recorder));
        // uploaded stays false after the failure, which is what lets the tile and the launcher
        // offer the video again.
        assertFalse(record().getBoolean("uploaded"));

        // The server did not know the student; once it does, "Try again" gets the video through.
        register();
        // The button only queues the retry; the service is run by hand to carry it out.
        recorder.actionButton.performClick();
        Robolectric.buildService(VideoUploadService.class).create().get().onHandleWork(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Entry in.", message(recorder));
    }

    @Test
    public void theLauncherRefreshesThePageDetailsAndUploadsAWaitingVideo() throws Exception {
        // The server now serves PAGE under this key, so a refresh can store it locally.
        server.putPageDetails("HE_COMPETITION_PAGE_DETAILS", PAGE);
        register();
        finalSpeechWaiting();

        // LauncherActivity queues both with this one intent (LauncherActivityTest sees them queued).
        Intent work = new Intent().putExtra("prefKey", "HE_COMPETITION_PAGE_DETAILS");
        // The same intent goes to both services; its prefKey names the preference that
        // CheckJSONUpdateService refreshes.
        Robolectric.buildService(CheckJSONUpdateService.class).create().get().onHandleWork(work);
        Robolectric.buildService(VideoUploadService.class).create().get().onHandleWork(work);

        assertEquals("Speak Up", new JSONObject(Preferences.get(app, "HE_COMPETITION_PAGE_DETAILS", "{}")).getString("title"));
        assertTrue(record().getBoolean("uploaded"));
        // The entry's fields come from the record and PAGE: id 101 and student 1 from the record,
        // is_test "1" from test true, duration "10" and competition_name from the page, and the
        // filename from the video path.
        Map<String, String> entry = server.competitionEntries().get(0);
        assertEquals("101", entry.get("competitionEntryId"));
        assertEquals("1", entry.get("studentId"));
        assertEquals("SpeakUp", entry.get("competition_name"));
        assertEquals("1", entry.get("is_test"));
        assertEquals("10", entry.get("duration"));
        assertEquals("video_1.mp4", entry.get("filename"));
        assertTrue(Arrays.equals(VIDEO, server.file("competition/video_1.mp4")));

        // The next start sends it no more, but sends a second student's video waiting behind it.
        register();
        // The copy is made through toString, so putting new ids on it leaves student 1's record
        // unchanged.
        JSONObject data = new JSONObject(Preferences.get(app, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
        data.put("2", new JSONObject(record().toString()).put("studentId", 2).put("competitionEntryId", 102).put("uploaded", false));
        Preferences.put(app, "HE_COMPETITION_DEMO_TAKEN_DATA", data.toString());
        // The hepsc folder already exists from finalSpeechWaiting, so no mkdirs is needed here.
        Files.write(new File(app.getFilesDir(), "hepsc/video_2.mp4").toPath(), VIDEO);
        Robolectric.buildService(VideoUploadService.class).create().get().onHandleWork(work);
        // Exactly two entries in total show student 1's uploaded video was not sent again; only
        // student 2's was added.
        assertEquals(2, server.competitionEntries().size());
        assertEquals("2", server.competitionEntries().get(1).get("studentId"));
    }

    @Test
    public void theIntroOpensBeforeAnyPageDetailsAreStored() throws Exception {
        // This is the HEPSC_Intro from the com.TelbeRa.hepsc package; with no page details stored
        // it still greets by the name extra and builds no instruction rows.
        com.TelbeRa.hepsc.HEPSC_Intro intro = Robolectric.buildActivity(com.TelbeRa.hepsc.HEPSC_Intro.class, introIntent()).setup().get();
        assertEquals("Hi Asha Rao,", ((android.widget.TextView) intro.findViewById(R.id.nameTv)).getText().toString());
        assertEquals(0, intro.instructionLayout.getChildCount());
    }
}
