/*
 * Runs one spoken-answer question of an audio test: it shows the prompt, records the learner's
 * answer to a WAV file while they hold a circle, scales two rings by microphone level, counts down
 * the allowed time and then hands the answer to the host activity for upload before asking it for
 * the next question. Type 1 questions start the countdown and accept recording as soon as the
 * fragment resumes. Types 2, 3 and 4 first play a prompt file with MediaPlayer or speak the text
 * with text-to-speech, and only those completion callbacks reach playBeepThenRecord, which enables
 * recording and starts the countdown. Two HandlerThreads run side by side: one ticks the countdown
 * every second and the other polls amplitude every 50 ms, and both post view changes back to the
 * UI thread. Setting timerHandler or ringHandler to null is how each loop is ended, so countdown
 * expiry, stopTimer and pauseTestTimer all work through that shared state.
 */
package com.TelbeRa.test;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CASoundPlayer;
import com.TelbeRa.common.tts.CATTSUtility;
import com.TelbeRa.common.tts.CAUtteranceProgressListener;
import com.TelbeRa.common.views.WavAudioRecorder;
import com.telbera.test.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class CAAudioTestFragment extends CAFragment {

    /**
     * Static, so one value is shared by every instance of this class; audioParameters rebuilds it
     * as filesDir/AudioTest/audio_<questionId>.wav before each recording.
     */
    public static String audioFilePath;
    public TextView messageText;
    public WavAudioRecorder recorder = null;
    /**
     * fileName names a prompt audio file under filesDir/testData; an empty value or the text
     * "null" makes types 2 to 4 fall back to text-to-speech of questionContent.
     */
    public String fileName = "",questionId,questionContent,testJson;
    public AudioCompletionListener audioCompletionListener;
    /**
     * isFirstQuestion is true when the "index" argument is 0 and turns off the upload inside
     * stopRecording; isRecording lets the touch listener call stopRecording only while a recording
     * is running.
     */
    public boolean isRecording = false,isSampleTest = false,isFirstQuestion = false;
    public ButtonStateListener buttonStateListener;
    public RelativeLayout circleLayout,continueButton;
    public long startTimeMillis;
    public TextView timerText,contentText;
    public LinearLayout footerShadow;
    public View whiteCircle5;
    public ImageView micImage,speakImage;
    /**
     * testTime is the allowed answer time in seconds, since the countdown subtracts whole elapsed
     * seconds from it; elapsedMillis grows by 50 on every amplitude poll.
     */
    public int elapsedMillis = 0, testTime;
    public Vibrator vibrator;
    /**
     * Each thread backs the handler of the same role: testTimeThread runs timerHandler and
     * ringThread runs ringHandler.
     */
    public HandlerThread testTimeThread,ringThread;
    public Handler timerHandler,ringHandler;
    public int testType,questionIndex;
    /**
     * screenWidthRatio holds the screen width in density-independent pixels, so multiplying it by
     * density again gives raw pixels for the swipe threshold.
     */
    public float screenWidthRatio,density;
    /**
     * Raw x coordinate where the current touch began; each move is compared against it to detect a
     * leftward drag.
     */
    public float initialLeft;
    public MediaPlayer mediaPlayer;

    public View whiteCircle6;

    public CASoundPlayer soundPlayer;
    public Bundle soundIds;

    public int counter = 0;

    /**
     * Handler for the press-and-hold delay before recording starts
     */
    public final Handler uiHandler = new Handler();
    /**
     * Runs only if the finger is still down 200 ms after the press; it stops the pulse animation
     * started in onResume so the circle sits still while recording.
     */
    public final Runnable pressHoldRunnable = new Runnable() {
        @Override
        public void run() {
            circleLayout.clearAnimation();
            startRecording();
        }
    };

    /**
     * Press and hold the circle to record; lifting the finger, a cancelled gesture or a long
     * enough leftward swipe ends the answer.
     */
    public View.OnTouchListener recordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Cancel and up are handled alike: a pending start is dropped, and a running recording
            // is stopped, which also uploads and moves on to the next question.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                uiHandler.removeCallbacks(pressHoldRunnable);
                if (isRecording) {
                    stopRecording();
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                uiHandler.removeCallbacks(pressHoldRunnable);
                if (isRecording) {
                    stopRecording();
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                initialLeft = event.getRawX();     //start drag point: x1
                // A finger lifted within 200 ms removes this callback first, so a quick tap never
                // starts recording.
                uiHandler.postDelayed(pressHoldRunnable, 200);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                double currentLeft = (event.getRawX());    //current point:  x2
                double distance = (initialLeft - currentLeft);
                // The threshold is a third of the screen width in raw pixels: on a 1080 px screen
                // with density 3, screenWidthRatio is 360 and the limit is 360 * 3 / 3 = 360 px.
                // Only leftward motion counts, since distance is start minus current x.
                if (distance >= screenWidthRatio * density / 3) {
                    if (isRecording) {
                        stopRecording();
                    }
                    uiHandler.removeCallbacks(pressHoldRunnable);
                }
            }
            // Returning true consumes every event, so the later move, up and cancel events keep
            // arriving at this listener.
            return true;
        }
    };

    public MediaPlayer.OnBufferingUpdateListener bufferingListener =
            new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                    Log.i("AudioOnline", "onBufferingUpdate");
                }
            };

    public MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    Log.i("AudioOnline", "onPrepared");
                    // Playback of the prompt begins only once the player reports it is prepared.
                    mediaPlayer.start();
                }
            };

    public MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    Log.i("AudioOnline", "onCompletion");
                    // The end of the prompt audio is what moves a type 2 to 4 question into its
                    // answer phase.
                    playBeepThenRecord();
                }
            };

    /**
     * Text-to-speech counterpart of completionListener: the end of the spoken question starts the
     * beep-then-record sequence, while an error does nothing, so recording stays disabled after a
     * failed utterance.
     */
    public CAUtteranceProgressListener ttsProgressListener = new CAUtteranceProgressListener() {

        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            playBeepThenRecord();
        }
    };

    public int beepRepeatCount = 3;

    public float amplitudeRange;

    /**
     * Polling interval for the amplitude ring
     */
    private static final long POLL_INTERVAL = 50L;

    /**
     * Runnable to poll for audio amplitude with new HandlerThread
     */
    public Runnable rmsPollRunnable = new Runnable() {
        @Override
        public void run() {

            // A detached fragment stops both loops instead of touching views that are gone.
            if (!isAdded()) {
                pauseTestTimer();
                return;
            }

            /**
             * Stop polling once the ring handler has been cleared
             */
            if (ringHandler == null) return;
            // The next poll is posted before the amplitude is read, keeping a 50 ms cadence; the
            // loop ends only when countdown expiry or pauseTestTimer removes the pending post and
            // sets ringHandler to null.
            ringHandler.postDelayed(rmsPollRunnable, POLL_INTERVAL);
            elapsedMillis += POLL_INTERVAL;

            if (!isAdded()) return;
            // The amplitude read and ring scaling run on the UI thread because they change views;
            // a null recorder skips the update.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (recorder != null) {
                        long rms = recorder.getAmplitude();
                        onRmsChanged(rms);
                    }
                }
            });
        }
    };

    /**
     * Countdown loop on testTimeThread; every tick recomputes the remaining time from the wall
     * clock rather than counting ticks, so late ticks do not drift the display.
     */
    public Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {

            try {

                if (!isAdded()) {
                    pauseTestTimer();
                    return;
                }

                long testStartTime = startTimeMillis;

                long now = Calendar.getInstance().getTimeInMillis();

                // Example: testTime 30 and 12,400 ms since startTimeMillis give diff 12400, 12
                // whole seconds elapsed and 18 seconds remaining.
                int diff = (int) (now - testStartTime);
                long secondsInMilli = 1000;
                long elapsedTotalSeconds = diff / secondsInMilli;


                int remainingTestTime = testTime - (int) elapsedTotalSeconds;

                Log.i("TestTime", "mTestTime = " + testTime);

                // At zero both loops are stopped and cleared before the UI shows 00:00, so no
                // further tick or poll runs after the question ends.
                if (remainingTestTime <= 0) { // the test time is up

                    /**
                     * Now we will update the UI and user accordingly and cleanup handler
                     */
                    if (timerHandler != null) {
                        timerHandler.removeCallbacks(countdownRunnable);
                        timerHandler = null;
                    }

                    if (ringHandler != null) {
                        ringHandler.removeCallbacks(rmsPollRunnable);
                        ringHandler = null;
                    }

                    final int newMinutes = 0;
                    final int newSeconds = 0;

                    final String finalTimeText = String.format("%02d", newMinutes) + ":" + String.format("%02d", newSeconds);

                    if (!isAdded()) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (vibrator != null) vibrator.cancel();
                            micImage.clearAnimation();
                            timerText.setText(finalTimeText);
                            // stopRecording runs whether or not the learner is holding the circle,
                            // so running out of time always ends the question and advances.
                            stopRecording();
                        }
                    });
                } else {

                    /**
                     * If there is time left, the postDelayed handler will post next second
                     */
                    timerHandler.postDelayed(countdownRunnable, 1000);

                    // Continuing the example, 18 remaining seconds give minutes (18 % 3600) / 60 =
                    // 0 and seconds 18, shown as "00:18"; 75 remaining would show "01:15".
                    int minutes = (remainingTestTime % 3600) / 60;
                    int seconds = remainingTestTime % 60;

                    Log.i("TestTime", "seconds = " + seconds);

                    final String remainingTime = String.format("%02d", minutes) + ":" + String.format("%02d", seconds);


                    if (!isAdded()) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the seconds part is 3 or less the text turns red and blinks
                            // with a 200 ms fade that reverses without end; the new time is still
                            // written on each tick.
                            if (seconds > 3) {
                                timerText.setText(remainingTime);
                            } else {

                                if (!isAdded()) return;
                                timerText.setTextColor(ContextCompat.getColor(getActivity(), R.color.ca_red));

                                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                                alphaAnimation.setDuration(200);
                                alphaAnimation.setRepeatCount(Animation.INFINITE);
                                alphaAnimation.setRepeatMode(Animation.REVERSE);
                                timerText.startAnimation(alphaAnimation);
                                timerText.setText(remainingTime);
                            }
                        }
                    });
                }
            } catch (Throwable e) {

            }
        }
    };


    /**
     * Loads the beep and end sounds into a new CASoundPlayer and keeps the returned ids in a
     * Bundle keyed by sound name; it needs the activity, so it does nothing while detached.
     */
    public final void loadSounds() {

        if (!isAdded()) return;
        soundPlayer = new CASoundPlayer(getActivity(), 2);

        soundIds = new Bundle();
        soundIds.putInt("beep", soundPlayer.load(R.raw.beep, 1));
        soundIds.putInt("end_sound", soundPlayer.load(R.raw.end_sound, 1));
    }

    /**
     * Called when the prompt audio or speech finishes: after 700 ms on the UI thread it swaps the
     * speaker icon for the mic, hides the question text, attaches the record touch listener and
     * starts the countdown. Types 2 to 4 get no touch listener before this point, so the learner
     * cannot record over the prompt. Every step is guarded by isAdded, and a detached fragment
     * stops the timers instead.
     */
    public final void playBeepThenRecord() {

        if (!isAdded()) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) return;
                // The Handler is created on the UI thread, so it uses the main looper and the
                // delayed block runs there as well.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!isAdded()) {
                            pauseTestTimer();
                            return;
                        }

                        playSound("beep");

                        if (!isAdded()) {
                            pauseTestTimer();
                            return;
                        }
                        speakImage.setVisibility(View.GONE);

                        if (!isAdded()) {
                            pauseTestTimer();
                            return;
                        }
                        micImage.setVisibility(View.VISIBLE);

                        if (!isAdded()) {
                            pauseTestTimer();
                            return;
                        }
                        contentText.setVisibility(View.GONE);

                        if (!isAdded()) {
                            pauseTestTimer();
                            return;
                        }


                        if (!isAdded()) {
                            pauseTestTimer();
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                circleLayout.setOnTouchListener(recordTouchListener);
                                startCountdown();
                            }
                        });
                    }
                }, 700);
            }
        });
    }

    public final void startRmsPolling() {

        /**
         * HandlerThread to trigger polling (ring)
         */
        startRmsThread();
    }

    /**
     * Example: questionId "q7" gives filesDir/AudioTest/audio_q7.wav, and a null questionId gives
     * audio_null.wav. The directory is created on first use, and an older answer at that path is
     * replaced by an empty file, so a retry starts from nothing.
     */
    public void audioParameters() {

        String fileNameWithExt = "audio_" + questionId + ".wav";

        if (!isAdded()) return;
        audioFilePath = getActivity().getFilesDir() + "/AudioTest/";
        File f = new File(audioFilePath);

        if (!f.exists())
            f.mkdirs();

        audioFilePath = audioFilePath + fileNameWithExt;

        File file = new File(audioFilePath);
        if (file.exists()) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The path is prepared before the recorder is created. isRecording and polling start only
     * after start() succeeds; on failure the flag stays false, so releasing the circle neither
     * stops nor uploads anything, while the countdown keeps running.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void startRecording() {

        audioParameters();
        try {
            recorder = new WavAudioRecorder(audioFilePath, 16000);
            recorder.start();

            isRecording = true;
            startRmsPolling();
            messageText.setText("Recording...");
        } catch (Exception e) {
            // Nothing was recorded: no partial file is left to upload, and the user is told
            new File(audioFilePath).delete();
            messageText.setText(R.string.paid_test_microphone_error);
        }
    }

    /**
     * A fresh thread and handler are made each time recording starts, and the first poll is posted
     * at once.
     */
    public final void startRmsThread() {
        ringThread = new HandlerThread("ringHandlerThread");
        ringThread.start();

        ringHandler = new Handler(ringThread.getLooper());
        ringHandler.post(rmsPollRunnable);
    }


    /**
     * Example: rms 32762 gives ring 0.5, so whiteCircle5 scales to 1.5 and whiteCircle6 to 2.0;
     * silence leaves them at 1 and 1.5.
     */
    public void onRmsChanged(long rms) {

        float ring = rms / amplitudeRange;

        whiteCircle5.setScaleX(1 + ring);
        whiteCircle5.setScaleY(1 + ring);
        whiteCircle6.setScaleX(1.5f + ring);
        whiteCircle6.setScaleY(1.5f + ring);
    }

    /**
     * Resets the start time and drops any earlier timerHandler so only one countdown loop posts,
     * then starts a new thread. Called from onResume for type 1 and from playBeepThenRecord for
     * types 2 to 4.
     */
    public final void startCountdown() {

        startTimeMillis = System.currentTimeMillis();
        if (timerHandler != null) {
            timerHandler.removeCallbacks(countdownRunnable);
            timerHandler = null;
        }
        testTimeThread = new HandlerThread("testTimeHandlerThread");
        testTimeThread.start();
        timerHandler = new Handler(testTimeThread.getLooper());
        timerHandler.post(countdownRunnable);

        timerText.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        whiteCircle5.setVisibility(View.VISIBLE);
        whiteCircle6.setVisibility(View.VISIBLE);
    }

    public final void stopRecording() {

        isRecording = false;
        whiteCircle5.clearAnimation();
        whiteCircle6.clearAnimation();
        whiteCircle5.setScaleX(1);
        whiteCircle5.setScaleY(1);
        whiteCircle6.setScaleX(1);
        whiteCircle6.setScaleY(1);
        whiteCircle5.setVisibility(View.GONE);
        whiteCircle6.setVisibility(View.GONE);

        // The recorder is stopped before the timer; any exception from either is swallowed, so the
        // upload and the move to the next question still happen.
        if (recorder != null) {
            try {
                recorder.stop();
                stopTimer();
            } catch (Exception e) {
            }
        }

        /**
         * Upload the recording unless this is the first question
         */
        if (!isFirstQuestion) {
            // testType is passed as its decimal string, for example 2 becomes "2".
            audioCompletionListener.uploadAudio(questionId, testJson, testType + "");
        }

        /**
         * After a delay of 1s, now it will load next question
         */
        final Handler handler = new Handler();
        // The 1 s delay leaves the "Recorded" state on screen before loadNext; if the fragment is
        // detached meanwhile, the timers are stopped instead.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!isAdded()) {
                    pauseTestTimer();
                    return;
                }
                audioCompletionListener.loadNext();
            }
        }, 1000);
    }

    /**
     * Stops the countdown and amplitude polling and any ongoing text-to-speech.
     */
    public void pauseTestTimer() {

        // Clearing the field matters as well as removing the callback: rmsPollRunnable checks
        // ringHandler for null before reposting.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(countdownRunnable);
            timerHandler = null;
        }

        if (ringHandler != null) {
            ringHandler.removeCallbacks(rmsPollRunnable);
            ringHandler = null;
        }

        CATTSUtility.stopSpeakingLearningLanguageWords();
    }

    /**
     * Unlike pauseTestTimer, this ends only the countdown and leaves amplitude polling and speech
     * alone; it changes views, and its callers reach it on the UI thread.
     */
    public void stopTimer() {
        try {
            timerText.setVisibility(View.INVISIBLE);
            messageText.setText("Recorded");

            /**
             * We will remove the post delayed callback from the handler.
             */
            if (timerHandler != null) {
                timerHandler.removeCallbacks(countdownRunnable);
                timerHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity supplies both listeners; if a cast fails, the exception is ignored
            // and the listeners not yet assigned stay null.
            audioCompletionListener = (AudioCompletionListener) activity;
            buttonStateListener = (ButtonStateListener) activity;
        } catch (ClassCastException e) {

        }
    }

    public void playSound(String soundName) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The layout is inflated from the container's context, so this needs a non-null container.
        LayoutInflater li = LayoutInflater.from(container.getContext());
        View rootView = li.inflate(R.layout.audiotest_content_fragment_new, container, false);

        timerText = rootView.findViewById(R.id.remainingTestTime);
        whiteCircle5 = rootView.findViewById(R.id.whiteCircle5);
        whiteCircle6 = rootView.findViewById(R.id.whiteCircle6);
        micImage = rootView.findViewById(R.id.micImage);
        speakImage = rootView.findViewById(R.id.speakImage);
        contentText = rootView.findViewById(R.id.content);
        circleLayout = rootView.findViewById(R.id.circle_layout);
        continueButton = rootView.findViewById(R.id.continueButton);
        footerShadow = rootView.findViewById(R.id.footer_shadow);
        messageText = rootView.findViewById(R.id.message);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;
        // Example: a 1080 px wide screen at density 3 gives screenWidthRatio 360.
        screenWidthRatio = (metrics.widthPixels / density);

        // Raw amplitude is divided by this value to get how far the rings grow.
        amplitudeRange = 65524.0f;

        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey("isSampleTest")) {

                isSampleTest = args.getBoolean("isSampleTest"); // Check if it is sample test
            }

            questionContent = args.getString("content");
            testType = args.getInt("type");

            testJson = args.getString("json");
            questionIndex = args.getInt("index");

            // Index 0 marks the first question, which keeps its Continue button and footer shadow
            // and is not reported as progress.
            if (questionIndex == 0) {

                isFirstQuestion = true;
            } else {

                // Every later question reports its index and hides Continue, so only the first
                // question can be finished with that button.
                audioCompletionListener.updateTestProgress(questionIndex);
                continueButton.setVisibility(View.GONE);
                footerShadow.setVisibility(View.GONE);
                isFirstQuestion = false;
            }

            /**
             * This questionId is used to create different
             * file names for the respective questions...
             */
            questionId = args.getString("questionId");
            testTime = args.getInt("time");

            if (args.containsKey("fileName")) {

                fileName = args.getString("fileName");
            }

            contentText.setText(questionContent);

            // Shows "00:" followed by testTime, for example "00:30" for a 30 second question,
            // until the first countdown tick replaces it.
            String calculatedRemainingTestTime = String.format("%02d", 0) + ":" + String.format("%02d", testTime);
            timerText.setText(calculatedRemainingTestTime);
        }

        loadSounds();

        /**
         * The onClick event will trigger when continue button is clicked
         */
        continueButton.setOnClickListener(new View.OnClickListener() {

            // Reached only on the first question; stopRecording skips its own upload there, so the
            // upload in this handler is the one sent for index 0.
            @Override
            public void onClick(View v) {
                CAAudioTestFragment.this.stopRecording();  // stop current recording
                audioCompletionListener.uploadAudio(questionId, testJson, testType + ""); // upload current audio file
                audioCompletionListener.loadNext(); // load next question
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (vibrator != null)
            vibrator.cancel();

        try {

            // soundPlayer can still be null if loadSounds returned early, so release sits in a try
            // block that lets the rest of teardown run.
            soundPlayer.release();
        } catch (Throwable e) {
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        pauseTestTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops the countdown, polling and speech; on return, onResume restarts
        // a type 1 countdown from a fresh start time, while types 2 to 4 wait for their prompt
        // again.
        pauseTestTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (vibrator != null)
            vibrator.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pulse on the circle keeps running until the press-and-hold callback clears it.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        animation.setDuration(500);
        circleLayout.startAnimation(animation);

        if (testType == 1) {

            contentText.setVisibility(View.VISIBLE);
            startCountdown();
            playSound("beep");
            micImage.setVisibility(View.VISIBLE);
            speakImage.setVisibility(View.GONE);

            if (!isAdded())
                return;
            circleLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_grey));
            circleLayout.setOnTouchListener(recordTouchListener);
        } else if (testType == 2 || testType == 3 || testType == 4) {

            contentText.setVisibility(View.GONE);

            if (!isAdded())
                return;
            Log.i("AudioOnline", "type = " + testType);
            circleLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_grey));
            micImage.setVisibility(View.GONE);
            speakImage.setVisibility(View.VISIBLE);

            String path = "";
            // A prompt file is used only when fileName is set and the file exists under
            // filesDir/testData; otherwise path stays empty.
            if (fileName != null && !"null".equals(fileName) && !fileName.isEmpty()) {
                if (!isAdded())
                    return;
                File f = new File(getActivity().getFilesDir() + "/testData/" + fileName);
                if (f.exists())
                    path = f.getAbsolutePath();
            }
            if (path != null && !"null".equals(path) && !path.isEmpty()) {
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(path);
                    // prepare() runs synchronously, and the listeners are attached afterwards; any
                    // exception is only logged, and then no prompt is played.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                    mediaPlayer.setOnPreparedListener(preparedListener);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The listener is registered before speaking so that onDone can start the answer
                // phase; speech begins 500 ms later.
                CATTSUtility.setOnUtteranceProgressListener(ttsProgressListener);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CATTSUtility.speakLearningLanguageWord(questionContent);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void setVisibility(boolean visibility) {
    }

    @Override
    public void pageScrollStateChanged() {
    }

    /**
     * Implemented by the host activity: it receives the answer for upload, supplies the next
     * question and is told the index of each question after the first.
     */
    public interface AudioCompletionListener {
        public void uploadAudio(String questionId, String testJson, String testType);

        public void loadNext();

        public void updateTestProgress(int questionIndex);
    }
}
