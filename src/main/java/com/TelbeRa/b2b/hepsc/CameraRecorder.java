/*
 * Runs a single recording session. The camera opens once the preview surface exists, a think
 * countdown runs, and then a speak countdown records the video. After that, the student's stored
 * record is updated and, for the final speech, an upload is queued. All screens share one layout:
 * showMessage swaps the preview for a message page, and actionButton's click handler is replaced
 * for each outcome. The flags isStarted, isRecording and isFinished decide what onPause,
 * onBackPressed and surfaceCreated may do, and the single Handler carries whichever countdown is
 * running. The upload result arrives only through a SharedPreferences listener that watches the
 * stored records.
 */
package com.TelbeRa.b2b.hepsc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.telbera.test.R;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records a competition speech with the front camera. Extras: studentId, name, email, and either
 * isDemo (record the demo or the final speech), "upload" (send the recorded final speech) or
 * "resultPage" (the entry is in). The speech is recorded into files/hepsc/video_<studentId>.mp4
 * after durationToThink seconds for a topic taken from the page details and lasts duration
 * seconds. The student's record in HE_COMPETITION_DEMO_TAKEN_DATA gets "demo" after a demo, and
 * "test" and the topic after the final speech; VideoUploadService then uploads the video with the
 * record's competitionEntryId, which SignUp_HEPSC stored from saveStudentDetails, and sets "uploaded".
 */
public class CameraRecorder extends Activity implements SurfaceHolder.Callback {

    public int studentId = -1;
    public String name = "";
    public String email = "";
    public boolean isDemo = true;

    public JSONObject pageDetails = new JSONObject();
    /**
     * These are the seconds before recording starts and the seconds recorded; readPageDetails
     * replaces both when the page details carry them.
     */
    public int thinkSeconds = 30;
    public int speakSeconds = 60;
    public String topic = "";
    /**
     * Fixed per student id, so a new recording for the same student replaces the earlier file.
     */
    public String videoPath;

    public Camera camera;
    public int cameraId = -1;
    public MediaRecorder mediaRecorder;
    public SurfaceView previewView;
    public boolean isSurfaceReady = false;
    /**
     * True only between a successful recorder start and stopRecording; it decides whether stop is
     * attempted and whether the back button works.
     */
    public boolean isRecording = false;
    /**
     * Set once the think countdown has begun, so a recreated surface does not start a second
     * session.
     */
    public boolean isStarted = false;
    /**
     * Set once the speech is done or an upload begins. From then on the camera is not reopened,
     * and onPause no longer discards the video.
     */
    public boolean isFinished = false;

    public TextView topicText;
    public TextView statusText;
    public TextView timerText;
    public TextView nameText;
    public TextView messageText;
    public Button actionButton;

    /**
     * Created with the activity on the main thread, so the countdown runnables run there and may
     * touch the views.
     */
    public Handler handler = new Handler();
    /**
     * Seconds still to show in the running countdown, shared with its runnable.
     */
    public int secondsLeft;

    /**
     * Watches the stored records while the upload runs: VideoUploadService rewrites them after
     * each attempt, with "uploaded" true or false.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener uploadListener;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        CAAnalyticsUtility.sendScreenName(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display from dimming or locking during the countdowns.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_hepsc_camera_recorder);

        previewView = findViewById(R.id.cameraPreview);
        topicText = findViewById(R.id.topicText);
        statusText = findViewById(R.id.statusText);
        timerText = findViewById(R.id.timerText);
        nameText = findViewById(R.id.nameText);
        messageText = findViewById(R.id.messageText);
        actionButton = findViewById(R.id.actionButton);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            studentId = extras.getInt("studentId", -1);
            name = extras.getString("name", "");
            email = extras.getString("email", "");
            isDemo = extras.getBoolean("isDemo", true);
        }
        if (name == null) {
            name = "";
        }
        nameText.setText("Hi " + name.trim() + ",");
        // A missing studentId extra gives -1, and so the file name video_-1.mp4.
        videoPath = getFilesDir() + "/hepsc/video_" + studentId + ".mp4";
        // Read before any mode is chosen, because the result page text and the topic list both
        // come from pageDetails.
        readPageDetails();

        // This first handler only closes the screen; showResultPage and onUploadFailed swap in
        // their own handlers.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        // The extras choose one of three modes: result page only, upload only (without the
        // camera), or the full recording session. In the last mode, nothing starts until
        // surfaceCreated fires.
        if (extras != null && "true".equalsIgnoreCase(extras.getString("resultPage"))) {
            showResultPage(pageDetails.optString("result_page_new", getString(R.string.recorder_result_default)));
        } else if (extras != null && "true".equalsIgnoreCase(extras.getString("upload"))) {
            startUpload();
        } else {
            pickTopic();
            previewView.getHolder().addCallback(this);
        }
    }

    /**
     * The stored HE_COMPETITION_PAGE_DETAILS when set, else the copy kept in the student's record,
     * else SignUp_HEPSC's default.
     */
    public final void readPageDetails() {
        // An empty stored string falls through to the record's copy, and then to the default.
        String detail = Preferences.get(this, "HE_COMPETITION_PAGE_DETAILS", "");
        try {
            if (detail.equalsIgnoreCase("")) {
                JSONObject record = getStudentRecord();
                if (record != null && record.has("pageDetailObj")) {
                    detail = record.getJSONObject("pageDetailObj").toString();
                } else {
                    detail = SignUp_HEPSC.pageDetail;
                }
            }
            // If the text does not parse, pageDetails keeps its empty object and the countdown
            // defaults stay.
            pageDetails = new JSONObject(detail);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optInt leaves the current value when a key is missing; for example, no durationToThink
        // keeps 30.
        thinkSeconds = pageDetails.optInt("durationToThink", thinkSeconds);
        speakSeconds = pageDetails.optInt("duration", speakSeconds);
    }

    public final void pickTopic() {
        JSONArray topics = pageDetails.optJSONArray(isDemo ? "demoTopics" : "topics");
        if (topics != null && topics.length() > 0) {
            // nextInt(n) picks an index from 0 to n-1, so four topics give any index 0 to 3. With
            // no topics, topic stays empty and the label shows nothing.
            topic = topics.optString(new Random().nextInt(topics.length()));
        }
        topicText.setText(topic);
    }

    public final JSONObject getStudentRecord() {
        try {
            JSONObject demoTakenData = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
            // Records are keyed by the student id as text. The result is null when the student has
            // no record or the stored data does not parse.
            return demoTakenData.optJSONObject(String.valueOf(studentId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Puts the given fields into the student's record, creating it when missing.
     */
    public final void updateStudentRecord(JSONObject fields) {
        try {
            JSONObject demoTakenData = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
            JSONObject record = demoTakenData.optJSONObject(String.valueOf(studentId));
            // A new record starts with demo and test false and a copy of the current page details,
            // which readPageDetails can fall back on later.
            if (record == null) {
                record = new JSONObject();
                record.put("name", name);
                record.put("studentId", studentId);
                record.put("demo", false);
                record.put("test", false);
                record.put("pageDetailObj", pageDetails);
            }
            JSONArray keys = fields.names();
            // Given fields overwrite same-named ones. An empty object adds nothing but still saves
            // the record.
            for (int i = 0; keys != null && i < keys.length(); i++) {
                record.put(keys.getString(i), fields.get(keys.getString(i)));
            }
            demoTakenData.put(String.valueOf(studentId), record);
            // The whole set of records is rewritten under one key, and this write also reaches any
            // change listener on that key, such as queueUpload's.
            Preferences.put(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", demoTakenData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        // openCamera returns true at once when the camera is already held, so a surface recreated
        // mid-session keeps it. isFinished stops a new session after the speech.
        if (!isFinished && openCamera()) {
            if (!isStarted) {
                isStarted = true;
                startThinking();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
    }

    public final boolean openCamera() {
        if (camera != null) {
            return true;
        }
        try {
            cameraId = CAUtility.getFrontCameraId();
            // With no front camera the first camera is used. With no camera at all the id stays
            // -1, the open below fails, and the catch shows the error page.
            if (cameraId == -1 && Camera.getNumberOfCameras() > 0) {
                cameraId = 0;
            }
            camera = Camera.open(cameraId);
            // Rotates the preview image by 90 degrees; the recorded file gets its own orientation
            // hint in startVideoRecorder.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            camera = null;
            showMessage(getString(R.string.recorder_camera_error), getString(R.string.recorder_close));
            return false;
        }
    }

    public final void startThinking() {
        statusText.setText(R.string.recorder_think_text);
        startCountdown(thinkSeconds, new Runnable() {
            @Override
            public void run() {
                startRecording();
            }
        });
    }

    public final void startRecording() {
        File dir = new File(getFilesDir() + "/hepsc");
        if (!dir.exists()) {
            // mkdirs creates files/hepsc on first use.
            dir.mkdirs();
        }
        File file = new File(videoPath);
        if (file.exists()) {
            // An old file is removed so the recorder writes a fresh one.
            file.delete();
        }
        try {
            mediaRecorder = CAUtility.startVideoRecorder(camera, videoPath, previewView.getHolder().getSurface());
            // Set only after start succeeded, so stopRecording never calls stop on a recorder that
            // did not start.
            isRecording = true;
        } catch (Throwable e) {
            e.printStackTrace();
            // On failure no speak countdown starts, and the error page with its close button ends
            // the session.
            showMessage(getString(R.string.recorder_camera_error), getString(R.string.recorder_close));
            return;
        }

        statusText.setText(R.string.recorder_speak_text);
        startCountdown(speakSeconds, new Runnable() {
            @Override
            public void run() {
                stopRecording();
                onSpeechRecorded();
            }
        });
    }

    public final void startCountdown(int seconds, final Runnable onEnd) {
        secondsLeft = seconds;
        // Only one countdown runs at a time: starting one drops the pending ticks of any earlier
        // one.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each tick shows the time, then either ends or waits a second. With 30 seconds
                // the display goes 00:30, 00:29 down to 00:00, and onEnd runs on the 00:00 tick,
                // 30 seconds after the start.
                timerText.setText(CAUtility.timeFormatMinSec(secondsLeft * 1000L));
                if (secondsLeft <= 0) {
                    onEnd.run();
                    return;
                }
                secondsLeft--;
                handler.postDelayed(this, 1000);
            }
        });
    }

    public final void stopRecording() {
        // With a null recorder only the camera is relocked, so calling this again after a stop is
        // harmless.
        CAUtility.releaseRecorder(mediaRecorder, isRecording, camera);
        mediaRecorder = null;
        isRecording = false;
    }

    public final void releaseCamera() {
        CAUtility.releaseCamera(camera);
        camera = null;
    }

    public final void onSpeechRecorded() {
        // Set first, so later onPause and surface callbacks leave the finished session alone.
        isFinished = true;
        // The camera is freed before the message or upload page, since nothing records after this.
        releaseCamera();
        JSONObject fields = new JSONObject();
        try {
            if (isDemo) {
                // the demo is practice only: its video must not wait for VideoUploadService
                new File(videoPath).delete();
                fields.put("demo", true);
            } else {
                fields.put("test", true);
                fields.put("topic", topic);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For the final speech this also creates the record when it is missing, so queueUpload
        // finds one to clear.
        updateStudentRecord(fields);

        if (isDemo) {
            showMessage(getString(R.string.recorder_demo_done), getString(R.string.recorder_demo_back));
        } else {
            startUpload();
        }
    }

    public final void startUpload() {
        // Set here as well for the upload-only mode, where no recording session ran.
        isFinished = true;
        showMessage(getString(R.string.recorder_upload_text), null);
        findViewById(R.id.uploadProgress).setVisibility(View.VISIBLE);
        queueUpload();
    }

    /**
     * Queues VideoUploadService and waits for its answer. The outcome of an earlier attempt is
     * cleared first: a record the service leaves as it was (a second failure) would tell nobody.
     */
    public final void queueUpload() {
        final SharedPreferences preferences = Preferences.getSharedPreferences(getApplicationContext());
        try {
            JSONObject demoTakenData = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
            // getJSONObject throws when the student has no record; the error is only printed and
            // the upload is still queued.
            demoTakenData.getJSONObject(String.valueOf(studentId)).remove("uploaded");
            Preferences.put(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", demoTakenData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploadListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Writes to any other preference key are ignored.
                if (!"HE_COMPETITION_DEMO_TAKEN_DATA".equals(key)) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Callbacks already queued when the listener was dropped, or arriving
                        // after the screen closed, do nothing.
                        if (uploadListener == null || CAUtility.isActivityDestroyed(CameraRecorder.this))
                            return;
                        JSONObject record = getStudentRecord();
                        // A record without uploaded means the service has not answered yet, so the
                        // listener stays registered.
                        if (record != null && record.has("uploaded")) {
                            // Unregistered before acting, so a later rewrite of the records cannot
                            // show the outcome twice.
                            preferences.unregisterOnSharedPreferenceChangeListener(uploadListener);
                            uploadListener = null;
                            if (record.optBoolean("uploaded")) {
                                showResultPage(pageDetails.optString("result_page", getString(R.string.recorder_result_default)));
                            } else {
                                onUploadFailed();
                            }
                        }
                    }
                });
            }
        };
        // Registered before the work is queued, so a quickly written answer is not missed.
        preferences.registerOnSharedPreferenceChangeListener(uploadListener);
        VideoUploadService.enqueueWork(getApplicationContext(), new Intent(getApplicationContext(), VideoUploadService.class));
    }

    public final void onUploadFailed() {
        findViewById(R.id.uploadProgress).setVisibility(View.GONE);
        showMessage(getString(R.string.recorder_upload_failed), getString(R.string.recorder_upload_retry));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the retry is refused with a toast, and the failure page stays.
                if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
                    CAUtility.showToast(getString(R.string.network_error_1));
                    return;
                }
                // startUpload hides the button, clears the earlier outcome and queues a new
                // attempt.
                startUpload();
            }
        });
    }

    public final void showResultPage(String text) {
        findViewById(R.id.uploadProgress).setVisibility(View.GONE);
        showMessage(text, getString(R.string.recorder_close));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
    }

    /**
     * Covers the preview with the message page; a null button text hides the button.
     */
    public final void showMessage(String text, String buttonText) {
        // The two layouts are swapped, so they are never both visible.
        findViewById(R.id.recordingLayout).setVisibility(View.GONE);
        findViewById(R.id.messageLayout).setVisibility(View.VISIBLE);
        messageText.setText(text);
        if (buttonText == null) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setText(buttonText);
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaving during a recording drops it, video included: the student starts again from the
     * intro screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only a session that has begun and not finished is dropped, and that includes the think
        // countdown. A finished speech or a running upload survives going to the background.
        if (!isFinished && isStarted) {
            // The countdown is stopped first, so no tick starts or stops recording after the
            // camera is gone.
            handler.removeCallbacksAndMessages(null);
            stopRecording();
            new File(videoPath).delete();
            releaseCamera();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored only while recording. During the think countdown it closes the screen,
        // and onPause then drops the session.
        if (isRecording) {
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every step here tolerates things already being released, because stopRecording and
        // releaseCamera do nothing with nulls.
        handler.removeCallbacksAndMessages(null);
        stopRecording();
        releaseCamera();
        if (uploadListener != null) {
            // Dropping the listener keeps a later write by the service from reaching this closed
            // screen.
            Preferences.getSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(uploadListener);
            uploadListener = null;
        }
    }
}
