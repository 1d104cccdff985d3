/*
 * Splash screen that applies a bold condensed font to its text, queues background work and opens
 * MainActivity after three seconds. onCreate enqueues a pending result upload when online, JSON
 * and video update jobs, and a hello-code fetch. onResume starts the timer and onPause cancels it,
 * so each return to the screen restarts the three-second wait.
 */
package com.TelbeRa.Certification;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.b2b.hepsc.VideoUploadService;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.test.CheckJSONUpdateService;
import com.TelbeRa.test.ResultUploadService;

import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends CAActivity {

    public Typeface appFont;
    public Timer myTimer;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        appFont = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        CAUtility.setFontToAllTextView(this, findViewById(R.id.container), appFont);

        //upload the test result if it has not been uploaded yet
        if (CAUtility.isConnectedToInternet(getApplicationContext()) && !Preferences.get(getApplicationContext(), "IS_TEST_DATA_UPLOADED", true)) {
            // Runs only when online and IS_TEST_DATA_UPLOADED is stored as false; its default of
            // true means a missing flag skips the upload.
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("isAllData", true);
            serviceIntent.putExtra("testId", Preferences.get(getApplicationContext(), "TEST_ID", ""));
            ResultUploadService.enqueueWork(this, serviceIntent);
        }

        // One intent carrying the prefKey extra is shared by both the JSON update job and the
        // video upload job.
        Intent serviceIntent = new Intent();
        serviceIntent.putExtra("prefKey", "HE_COMPETITION_PAGE_DETAILS");
        CheckJSONUpdateService.enqueueWork(getApplicationContext(), serviceIntent);
        VideoUploadService.enqueueWork(getApplicationContext(),serviceIntent);
        CAUtility.getUserHelloCode(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh Timer is needed each time because onPause cancels the previous one, and a
        // cancelled Timer cannot schedule again.
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the activity start is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Intent intentDashBoard = new Intent(LauncherActivity.this, MainActivity.class);
                            // CLEAR_TOP removes activities above an existing MainActivity in the
                            // task instead of stacking another one on top.
                            intentDashBoard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentDashBoard);
                            finish();
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 3000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the splash stops its timer and the timer's thread; onResume schedules a new one.
        myTimer.cancel();
    }

}
