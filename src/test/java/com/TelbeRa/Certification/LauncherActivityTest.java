/*
 * Checks LauncherActivity's start-up work. After setup, the JobScheduler must hold jobs for the
 * result upload, JSON update check and video upload services. Its delayed hand-off to MainActivity
 * must also respect pause and resume. The test sleeps in real time past the delay before draining
 * the main looper.
 */
package com.TelbeRa.Certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.TelbeRa.b2b.hepsc.VideoUploadService;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.test.CheckJSONUpdateService;
import com.TelbeRa.test.ResultUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void splashQueuesTheServicesAndOpensMainActivityAfterThreeSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting this to false before setup means the launcher sees results still waiting to be
        // uploaded.
        Preferences.put(app, "IS_TEST_DATA_UPLOADED", false);

        ActivityController<LauncherActivity> splash = Robolectric.buildActivity(LauncherActivity.class).setup();
        Set<String> queued = new HashSet<>();
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Only service class names are compared, so job ids and constraints don't matter, and
            // the set drops duplicates.
            queued.add(job.getService().getClassName());
        }
        // The set's contents serve as the failure message, showing what was actually queued.
        assertTrue(queued.toString(), queued.contains(ResultUploadService.class.getName()));
        assertTrue(queued.contains(CheckJSONUpdateService.class.getName()));
        assertTrue(queued.contains(VideoUploadService.class.getName()));

        // Left before the 3 seconds pass, the splash opens nothing; back in it, it opens MainActivity once.
        splash.pause();
        // 3.3 s exceeds the 3-second delay with a margin for scheduling.
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        splash.resume();
        Thread.sleep(3300);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A second empty poll proves exactly one MainActivity start, not one per resume or per
        // elapsed delay.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
