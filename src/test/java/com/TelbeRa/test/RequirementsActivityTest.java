/*
 * Drives the practice test from the home screen through RequirementsActivity and TestRulesActivity
 * into CATestActivity, and checks that a missing microphone holds it back. setUp points
 * CAServerInterface at a local ServerStandIn and shapes the device the requirement rows read: one
 * front camera, the microphone feature, a sticky battery broadcast and storage stats. tearDown
 * stops the server. Each screen is built from the intent the previous one started, taken from the
 * application's shadow, so the test follows the app's own navigation instead of opening screens by
 * hand.
 */
package com.TelbeRa.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;

import com.TelbeRa.Certification.MainActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RequirementsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final ServerStandIn server = new ServerStandIn();

    /** The device: a front camera, a microphone, battery at 80%, 400 MB free. */
    @Before
    public void setUp() throws Exception {
        // start() gives the address that the app's server calls are sent to, and it is set before
        // any activity is built, so those calls reach this server.
        CAServerInterface.setServerUrl(app, server.start());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // It is sent sticky so that a later registerReceiver for ACTION_BATTERY_CHANGED returns it
        // at once; level 80 over scale 100 reads as 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // 100000 available blocks at ShadowStatFs's 4096-byte block size make 409,600,000 bytes,
        // the roughly 400 MB named above.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void practiceTestFromHomeOpensTheSampleTest() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.practice_test).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only
        // activities started after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RequirementsActivity.class.getName(), intent.getComponent().getClassName());
        RequirementsActivity requirements = Robolectric.buildActivity(RequirementsActivity.class, intent).setup().get();
        for (int row : new int[]{R.id.camera, R.id.microphone, R.id.battery, R.id.connection, R.id.memory}) {
            assertEquals(View.VISIBLE, requirements.findViewById(row).getVisibility());
        }
        assertTrue(requirements.proceedButton.isEnabled());

        requirements.proceedButton.performClick();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TestRulesActivity.class.getName(), intent.getComponent().getClassName());
        TestRulesActivity rules = Robolectric.buildActivity(TestRulesActivity.class, intent).setup().get();
        rules.startButton.performClick();
        // Robolectric records the permission request instead of showing a dialog, so the test
        // grants RECORD_AUDIO and delivers the result itself before the player can start.
        ShadowActivity.PermissionsRequest request = shadowOf(rules).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        rules.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CATestActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isSampleTest", false));
        assertTrue(new JSONObject(intent.getStringExtra("testJson")).has("Speaking"));
        // isFinishing being false after setup shows that the player accepted the sample test's
        // intent rather than closing at once.
        CATestActivity player = Robolectric.buildActivity(CATestActivity.class, intent).setup().get();
        assertFalse(player.isFinishing());
        assertTrue(player.isSampleTest);
    }

    @Test
    public void missingMicrophoneIsListedAndHoldsThePracticeTestBack() {
        // Overrides setUp's microphone feature before the screen is built, so the screen sees a
        // device without one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        RequirementsActivity requirements = Robolectric.buildActivity(RequirementsActivity.class).setup().get();
        assertEquals(View.VISIBLE, requirements.microphoneLayout.getVisibility());
        assertEquals(View.VISIBLE, requirements.microphoneError.getVisibility());
        assertEquals(View.GONE, requirements.cameraLayout.getVisibility());
        assertFalse(requirements.proceedButton.isEnabled());
    }
}
