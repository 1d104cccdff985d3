/*
 * Walks PaidTestStartActivity through its setup steps for a paid speaking test and for a prepaid
 * written test. At each step it checks the fragment in R.id.fragment, the title, and the progress
 * bar, whose value is ten times the step number. setUp gives the device a battery at 80 of 100,
 * registered storage stats and a microphone, and sets an active, non-prepaid test with id T-7
 * against a ServerStandIn. The speaking path needs its permission requests answered one at a time,
 * a photo delivered through the camera fragment's callback, and a recording. The written prepaid
 * path has two steps and requests no permissions. Both paths end by starting TestLoadingScreen.
 */
package com.TelbeRa.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaidTestStartActivityTest {

    /**
     * Both fields are set when each test instance is built, before setUp starts the server.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServerStandIn server = new ServerStandIn();

    /** The device: battery at 80%, 400 MB free, a microphone; a front camera when a test adds one. */
    @Before
    public void setUp() throws Exception {
        CAServerInterface.setServerUrl(app, server.start());
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so a later query for battery state gets
        // this intent: level 80 of scale 100, which is 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // ShadowStatFs reports 4096-byte blocks, so 100000 free blocks is 409,600,000 bytes, about
        // 400 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // These are the preferences the activity reads: an active test that is not prepaid (the
        // second test changes that) and the id T-7, which also names the photo file.
        Preferences.put(app, "IS_ACTIVE_TEST", true);
        Preferences.put(app, "IS_PREPAID_TEST", false);
        Preferences.put(app, "TEST_ID", "T-7");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s of real time; each round advances the looper 50 ms and sleeps 50 ms
        // so background threads can finish, and the assertion fails with "timed out" once the
        // deadline passes while the condition is still false.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void next(PaidTestStartActivity activity) {
        assertTrue(activity.nextButton.isEnabled());
        activity.nextButton.performClick();
        // 500 ms of looper time lets the fragment change and the progress update settle before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Fragment shown(PaidTestStartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private void assertStep(PaidTestStartActivity activity, Class<?> step, int title, int number) {
        assertEquals(step, shown(activity).getClass());
        assertEquals(app.getString(title), activity.titleText.getText().toString());
        // Progress counts tenths of a step, so step 3 can read anywhere from 30 to 39, and integer
        // division gives 3.
        assertEquals(number, activity.progressBar.getProgress() / 10);
    }

    /** Answers the screen's last permission request as the user granting it; returns what was asked. */
    private String grant(PaidTestStartActivity activity) {
        // A request must already have been made; with none, request is null and the next line
        // throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The shadow does not call back by itself, so the result is delivered by hand with one
        // GRANTED entry; only the first requested permission is returned.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return request.requestedPermissions[0];
    }

    @Test
    public void speakingTestStepsFromHomeToTheLoadingScreen() throws Exception {
        Preferences.put(app, "TEST_TYPE", "speaking");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is added as a front camera so the camera step has one to open.
        ShadowCamera.addCameraInfo(0, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every sample reads 5000, which must be enough for the microphone check to report
                // paid_test_microphone_ok.
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 5000);
                return sizeInShorts;
            }
        });

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.certified_test).performClick();
        // Tapping the certified-test button only starts an intent, and the screen is built from
        // that intent so it gets the same extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PaidTestStartActivity.class.getName(), intent.getComponent().getClassName());
        PaidTestStartActivity activity = Robolectric.buildActivity(PaidTestStartActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A maximum of 60 means six steps for a paid speaking test.
        assertEquals(6, activity.progressBar.getMax() / 10);
        assertStep(activity, TestFirstFragment.class, R.string.test_app_certified_test, 1);

        next(activity);
        assertStep(activity, TestNextRulesFragment.class, R.string.test_app_instructions, 2);
        TextView cancelText = activity.findViewById(R.id.cancel_button_text);
        assertEquals("Previous", cancelText.getText().toString());
        // On step 2 the cancel button reads Previous and goes back one step; on step 1 it reads
        // Cancel again.
        activity.cancelButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertStep(activity, TestFirstFragment.class, R.string.test_app_certified_test, 1);
        assertEquals("Cancel", cancelText.getText().toString());
        next(activity);
        // The first Next returns to the rules step and the second reaches the listening rules.
        next(activity);
        assertStep(activity, TestNextListeningRulesFragment.class, R.string.test_app_instructions, 3);
        // No permission has been requested at any step before this point.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The requirement check comes after the camera, microphone and storage permissions
        next(activity);
        // Next stays on the listening rules while four requests come one after another, each made
        // only after the one before is granted.
        assertEquals(TestNextListeningRulesFragment.class, shown(activity).getClass());
        assertEquals(Manifest.permission.CAMERA, grant(activity));
        assertEquals(Manifest.permission.RECORD_AUDIO, grant(activity));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, grant(activity));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, grant(activity));
        assertStep(activity, TestRequirementCheckFragment.class, R.string.test_app_test_prerequisites, 4);
        // With every requirement met, all five rows are still shown.
        for (int row : new int[]{R.id.camera, R.id.microphone, R.id.battery, R.id.connection, R.id.memory}) {
            assertEquals(View.VISIBLE, activity.findViewById(row).getVisibility());
        }

        next(activity);
        assertStep(activity, TestCameraCheckFragment.class, R.string.test_app_battery_camera, 5);
        TestCameraCheckFragment camera = (TestCameraCheckFragment) shown(activity);
        assertNotNull(camera.camera);
        // Next stays disabled until a photo has been saved.
        assertFalse(activity.nextButton.isEnabled());
        camera.takePhotoButton.performClick();
        // The shadow camera hands back an empty picture; the device's JPEG stands in here
        assertFalse(activity.nextButton.isEnabled());
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpegOut);
        byte[] jpeg = jpegOut.toByteArray();
        // Calling the callback directly with a real 4x3 JPEG makes the fragment write it to
        // photo_<TEST_ID>.jpg in the files folder and store that path in USER_PHOTO_PATH.
        camera.pictureCallback.onPictureTaken(jpeg, camera.camera);
        File photo = new File(Preferences.get(app, "USER_PHOTO_PATH", ""));
        assertEquals(new File(app.getFilesDir(), "photo_T-7.jpg"), photo);
        // The same length shows that the bytes were written as they came.
        assertEquals(jpeg.length, photo.length());

        next(activity);
        assertStep(activity, CAMicrophoneTestFragmentNew.class, R.string.test_app_battery_microphone_check, 6);
        final CAMicrophoneTestFragmentNew microphone = (CAMicrophoneTestFragmentNew) shown(activity);
        assertFalse(activity.nextButton.isEnabled());
        microphone.recordButton.performClick();
        // Recording runs off the main thread, so waitFor polls isRecorded while advancing the
        // looper.
        waitFor(() -> microphone.isRecorded);
        assertEquals(app.getString(R.string.paid_test_microphone_ok), microphone.messageText.getText().toString());

        next(activity);
        assertEquals(TestLoadingScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The setup screen finishes itself once it has started the loading screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prepaidWrittenTestWithoutFrontCameraHasTwoStepsAndListsWhatIsMissing() throws Exception {
        Preferences.put(app, "IS_PREPAID_TEST", true);
        Preferences.put(app, "TEST_TYPE", "written");
        // The microphone feature is turned off, and this test adds no front camera.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);

        PaidTestStartActivity activity = Robolectric.buildActivity(PaidTestStartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The written prepaid test has just two steps: the rules and the requirement check.
        assertEquals(2, activity.fragments.length);
        assertStep(activity, TestNextRulesFragment.class, R.string.test_app_instructions, 1);

        next(activity);
        // The written test reaches the requirement check without requesting any permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertStep(activity, TestRequirementCheckFragment.class, R.string.test_app_test_prerequisites, 2);
        // Only the missing camera and microphone are listed; they do not hold the test back
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microphone).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microphoneError).getVisibility());
        // The battery at 80% is not listed.
        assertEquals(View.GONE, activity.findViewById(R.id.battery).getVisibility());

        next(activity);
        assertEquals(TestLoadingScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
