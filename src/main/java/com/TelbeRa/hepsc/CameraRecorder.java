/*
 * Plays a sequence of question videos, records a front-camera answer to each, then marks the test
 * completed. onCreate shows question 0. showQuestion plays the question's video, and the end of
 * that video (or the button) calls startAnswer, which opens the camera, starts the recorder and a
 * one-second countdown. finishAnswer is reached from the button, the countdown or onPause; it
 * stops the recorder, hands the file to uploadAnswer on a worker thread and moves on, calling
 * finishTest after the last question. pendingUploads is raised on the UI thread and lowered
 * through runOnUiThread, and updateDoneState uses it to decide when the close button appears.
 */
package com.TelbeRa.hepsc;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.TelbeRa.app.CAFragmentActivity;
import com.TelbeRa.common.CALogUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the video English test that StartEnglishTest loaded into its static fields: for each
 * question it plays the question video (videoPath by docId), then records the answer with the
 * front camera into files/hes/<testId>_<position>.mp4, uploads it and saves the response with
 * TestUtils.saveQuestionResponse. After the last question the test status is set to
 * "completed".
 */
public class CameraRecorder extends CAFragmentActivity implements TextureView.SurfaceTextureListener {

    /**
     * Longest answer; the button ends an answer earlier.
     */
    public int answerSeconds = 60;

    /**
     * Index into StartEnglishTest.questionList of the question on screen; the answer file name and
     * the uploaded position are this plus one.
     */
    public int questionIndex = 0;
    /**
     * Uploads whose response is not yet saved; raised before the worker thread starts and lowered
     * on the UI thread, so both writes happen on one thread.
     */
    public int pendingUploads = 0;
    /**
     * True from a successful recorder start until stopRecording; it keeps startAnswer from
     * starting twice and finishAnswer from stopping twice.
     */
    public boolean isRecording = false;
    /**
     * Set by finishTest; it stops the video completion listener from starting another recording
     * and lets upload completions refresh the done screen.
     */
    public boolean isFinished = false;
    /**
     * Set by startAnswer before recording and read by finishAnswer to pick the file to upload.
     */
    public String answerPath;

    public Camera camera;
    public MediaRecorder mediaRecorder;
    /**
     * Kept so openCamera can attach a texture that appeared before the camera was opened; null
     * again once the texture is destroyed.
     */
    public SurfaceTexture previewTexture;

    public AutoFitTextureView answerPreview;
    public VideoView questionVideo;
    public TextView questionNumber;
    public TextView questionText;
    public TextView timerText;
    public Button actionButton;

    /**
     * Created on the main thread, so the countdown ticks run on the UI thread together with the
     * click handlers.
     */
    public Handler handler = new Handler();
    /**
     * Counts down from answerSeconds; the tick that finds it at 0 ends the answer.
     */
    public int secondsLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops the screen turning off during a video or a recording, where a minute may pass
        // without a touch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_test_recorder);

        answerPreview = findViewById(R.id.answerPreview);
        questionVideo = findViewById(R.id.questionVideo);
        questionNumber = findViewById(R.id.questionNumber);
        questionText = findViewById(R.id.questionText);
        timerText = findViewById(R.id.timerText);
        actionButton = findViewById(R.id.actionButton);

        // Set before the texture can become available, so onSurfaceTextureAvailable is not missed
        // and previewTexture gets filled.
        answerPreview.setSurfaceTextureListener(this);

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and ends an answer, chosen by isRecording.
                if (isRecording) {
                    finishAnswer();
                } else {
                    startAnswer();
                }
            }
        });

        // Nothing to run when the test was not loaded, e.g. after the process was restarted
        if (StartEnglishTest.questionList == null || StartEnglishTest.questionList.isEmpty()) {
            finish();
            return;
        }
        showQuestion(0);
    }

    public final Map<String, Object> getQuestion(int index) {
        return StartEnglishTest.questionList.get(index);
    }

    public final void showQuestion(int index) {
        questionIndex = index;
        Map<String, Object> question = getQuestion(index);
        // Shows a one-based position: index 2 of 5 questions passes 3 and 5 to the format string.
        questionNumber.setText(String.format(getString(R.string.video_test_question), index + 1, StartEnglishTest.questionList.size()));
        // Question values are Objects; concatenating with "" turns a non-string value into its
        // text, and a missing text shows as empty.
        questionText.setText(question.get("questionText") == null ? "" : "" + question.get("questionText"));
        timerText.setText("");
        actionButton.setText(R.string.video_test_answer_now);
        // The preview stays hidden while the question plays; startAnswer shows it again.
        answerPreview.setVisibility(View.GONE);
        questionVideo.setVisibility(View.VISIBLE);

        String url = null;
        if (StartEnglishTest.videoPath != null) {
            // videoPath is keyed by the docId as text, so a numeric docId is turned into text with
            // "" before the lookup.
            url = StartEnglishTest.videoPath.get("" + question.get("docId"));
        }
        if (url == null) {
            // No video for this question: the text is shown and the user starts the answer
            return;
        }
        questionVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playing to the end starts the answer, unless the user already started it or the
                // test is over.
                if (!isRecording && !isFinished) {
                    startAnswer();
                }
            }
        });
        questionVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                CALogUtility.i("CameraRecorder", "video error " + what);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the user starts the answer with the button.
                return true;
            }
        });
        questionVideo.setVideoURI(Uri.parse(url));
        questionVideo.start();
    }

    public final void startAnswer() {
        if (isRecording || isFinished) {
            return;
        }
        // Stops the question playing so its sound is not heard while the answer is recorded.
        questionVideo.stopPlayback();
        questionVideo.setVisibility(View.GONE);
        answerPreview.setVisibility(View.VISIBLE);

        File dir = new File(getFilesDir() + "/hes");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // For example, testId 42 and index 0 give hes/42_1.mp4; an older file of that name is
        // deleted next, so a new answer replaces it.
        answerPath = dir + "/" + StartEnglishTest.testId + "_" + (questionIndex + 1) + ".mp4";
        File file = new File(answerPath);
        if (file.exists()) {
            file.delete();
        }

        try {
            // openCamera returns at once when a camera is already open, so later answers reuse the
            // camera opened for the first one.
            openCamera();
            mediaRecorder = CAUtility.startVideoRecorder(camera, answerPath, null);
        } catch (Throwable e) {
            e.printStackTrace();
            CAUtility.showToast(getString(R.string.recorder_camera_error));
            return;
        }
        isRecording = true;

        // On the last question the button reads finish instead of next, because finishAnswer then
        // calls finishTest.
        boolean isLast = questionIndex == StartEnglishTest.questionList.size() - 1;
        actionButton.setText(isLast ? R.string.video_test_finish : R.string.video_test_next);

        secondsLeft = answerSeconds;
        // Clears any tick still pending from an earlier answer so two countdowns never run
        // together.
        handler.removeCallbacksAndMessages(null);
        // The first tick runs at once and shows the full time; each later tick shows secondsLeft
        // and then lowers it, so with 60 the tick at 0 comes about 60 seconds after the first and
        // ends the answer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A tick left over after the answer ended does nothing.
                if (!isRecording) {
                    return;
                }
                timerText.setText(CAUtility.timeFormatMinSec(secondsLeft * 1000L));
                if (secondsLeft <= 0) {
                    finishAnswer();
                    return;
                }
                secondsLeft--;
                handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Stops the answer, sends it in the background and moves to the next question or the end.
     */
    public final void finishAnswer() {
        if (!isRecording) {
            return;
        }
        // The countdown is stopped before the recorder so no tick calls back in during the stop.
        handler.removeCallbacksAndMessages(null);
        stopRecording();
        // Passes the index and path of the answer just recorded; the next showQuestion changes
        // questionIndex and the next startAnswer changes answerPath.
        uploadAnswer(questionIndex, answerPath);

        if (questionIndex + 1 < StartEnglishTest.questionList.size()) {
            showQuestion(questionIndex + 1);
        } else {
            finishTest();
        }
    }

    /**
     * Uploads the answer file and saves the response, with the uploaded file's name as
     * answerVideoUrl.
     */
    public final void uploadAnswer(final int index, final String path) {
        // Counted before the thread starts, so a finishTest that runs right after this already
        // sees the upload as pending.
        pendingUploads++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean uploaded = false;
                try {
                    // A thrown error counts as a failed upload; the response is still saved, with
                    // an empty answerVideoUrl.
                    uploaded = CAServerInterface.uploadMediaFile(path, true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                CALogUtility.i("CameraRecorder", "upload " + path + " : " + uploaded);

                // Copies the question map so the added fields do not change the entry in
                // questionList.
                final Map<String, Object> params = new HashMap<>(getQuestion(index));
                params.put("answerVideoUrl", uploaded ? new File(path).getName() : "");
                params.put("testId", StartEnglishTest.testId);
                params.put("position", index + 1);
                params.put("productId", StartEnglishTest.HES_PRODUCTID);

                // The save and the counter change run on the UI thread, where pendingUploads is
                // also raised and read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TestUtils.saveQuestionResponse(getApplicationContext(), params);
                        pendingUploads--;
                        // Before the test ends there is no done screen to update.
                        if (isFinished) {
                            updateDoneState();
                        }
                    }
                });
            }
        }).start();
    }

    public final void finishTest() {
        isFinished = true;
        // The camera is released only here and in onDestroy; between answers it stays open with
        // its preview running.
        releaseCamera();

        Map<String, Object> params = new HashMap<>();
        params.put("testId", StartEnglishTest.testId);
        params.put("status", "completed");
        params.put("productId", StartEnglishTest.HES_PRODUCTID);
        // The status is set as soon as the last answer is recorded, while its upload may still be
        // running.
        TestUtils.setHETestStatus(CameraRecorder.this, params);

        actionButton.setVisibility(View.GONE);
        findViewById(R.id.doneLayout).setVisibility(View.VISIBLE);
        // While an upload is pending the progress shows instead of the close button.
        updateDoneState();
    }

    /**
     * The close button shows once every answer has been sent.
     */
    public final void updateDoneState() {
        boolean sending = pendingUploads > 0;
        findViewById(R.id.doneProgress).setVisibility(sending ? View.VISIBLE : View.GONE);
        findViewById(R.id.closeButton).setVisibility(sending ? View.GONE : View.VISIBLE);
    }

    public final void openCamera() throws Exception {
        if (camera != null) {
            return;
        }
        // A negative id from getFrontCameraId falls back to camera 0.
        camera = Camera.open(Math.max(CAUtility.getFrontCameraId(), 0));
        // Turns the preview 90 degrees for a portrait screen.
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size != null) {
            // Portrait: the preview's width and height swap
            answerPreview.setAspectRatio(size.height, size.width);
        }
        // If the texture is not ready yet, onSurfaceTextureAvailable attaches it later.
        if (previewTexture != null) {
            camera.setPreviewTexture(previewTexture);
        }
        camera.startPreview();
    }

    public final void stopRecording() {
        // isRecording is passed to the helper, so this call must come before isRecording is
        // cleared.
        CAUtility.releaseRecorder(mediaRecorder, isRecording, camera);
        mediaRecorder = null;
        isRecording = false;
    }

    public final void releaseCamera() {
        CAUtility.releaseCamera(camera);
        camera = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        previewTexture = surface;
        // A camera opened before the texture existed gets its preview here.
        if (camera != null) {
            try {
                camera.setPreviewTexture(surface);
                camera.startPreview();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        previewTexture = null;
        // Returning true tells the TextureView to release the texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * An answer in progress is ended and sent when the screen is left.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Ends the answer instead of leaving the recorder running; this also moves to the next
        // question and starts its video, which the pause below then holds.
        if (isRecording) {
            finishAnswer();
        }
        questionVideo.pause();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while recording, and after the test until every upload has finished.
        if (isRecording || (isFinished && pendingUploads > 0)) {
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes pending ticks so none runs against the destroyed views.
        handler.removeCallbacksAndMessages(null);
        // Both are called even when nothing is open; the possibly null recorder and camera are
        // handed to CAUtility.
        stopRecording();
        releaseCamera();
    }
}
