/*
 * Records a short sample from the microphone, judges it by its loudest amplitude and lets the user
 * play it back. startRecording starts WavAudioRecorder and posts levelRunnable, which polls the
 * amplitude every pollMillis until recordMillis have passed and then calls stopRecording.
 * stopRecording shows the verdict and enables the host's next button. playRecording and
 * stopPlaying manage a single MediaPlayer, and onPause stops both recording and playback.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.views.WavAudioRecorder;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

import java.io.File;

/**
 * Microphone check, the last step of a speaking test. Record takes a few seconds of sound with
 * WavAudioRecorder into filesDir/AudioTest/microphone_check.wav, the bar shows the level while
 * recording and Play back plays the file. The host must be PaidTestStartActivity; its next button
 * is enabled once a recording has finished, and the message says whether the voice was heard.
 */
public class CAMicrophoneTestFragmentNew extends Fragment
{
    /**
     * Set in onAttach; onCreateView calls it directly, so the host must implement
     * SetTitleListener.
     */
    public SetTitleListener titleListener;

    /**
     * Length of the test recording.
     */
    public final int recordMillis = 3000;

    /**
     * A loudest amplitude (0..32767) below this counts as not heard.
     */
    public final int minAmplitude = 1000;

    /**
     * With 3000 ms at 100 ms a recording gets about 30 level readings.
     */
    public final int pollMillis = 100;

    public WavAudioRecorder recorder;
    public MediaPlayer mediaPlayer;
    public String audioFilePath;
    public boolean isRecording = false;
    /**
     * Kept in the fragment instance, so onCreateView re-enables playback and next when the view is
     * rebuilt after a recording.
     */
    public boolean isRecorded = false;
    /**
     * Reset to 0 at each start, so only the latest recording is judged.
     */
    public long maxAmplitude = 0;
    public long recordStartMillis;

    public ProgressBar levelBar;
    public TextView messageText;
    public Button recordButton;
    public Button playButton;
    public Handler handler = new Handler();

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            titleListener = (SetTitleListener) activity;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_microphone_test_new, container, false);

        titleListener.setTitleText(6);

        levelBar = v.findViewById(R.id.microphoneLevel);
        messageText = v.findViewById(R.id.microphoneMessage);
        recordButton = v.findViewById(R.id.recordButton);
        playButton = v.findViewById(R.id.playButton);
        // Matches the 0..32767 amplitude range, so the loudest reading fills the bar.
        levelBar.setMax(32767);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecording();
            }
        });

        // Next stays disabled until a recording has finished, also when the view is rebuilt before
        // one has.
        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        if (isRecorded) {
            playButton.setEnabled(true);
            activity.enableNextButton();
        } else {
            activity.disableNextButton();
        }

        Typeface specialTypeface = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialTypeface != null) {
            CAUtility.setFontToAllTextView(getActivity(), v, specialTypeface);
        }

        return v;
    }

    public final void startRecording() {
        // isAdded guards the getActivity call below, which gives null once the fragment is
        // detached.
        if (isRecording || !isAdded()) {
            return;
        }
        // Playback is stopped so the speaker is not recorded.
        stopPlaying();

        File dir = new File(getActivity().getFilesDir() + "/AudioTest/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is fixed, so each recording replaces the last one, which is deleted first.
        audioFilePath = dir + "/microphone_check.wav";
        File file = new File(audioFilePath);
        if (file.exists()) {
            file.delete();
        }

        try {
            recorder = new WavAudioRecorder(audioFilePath, 16000);
            recorder.start();
        } catch (Exception e) {
            Log.e("MicrophoneTest", "start: " + e);
            recorder = null;
            messageText.setText(R.string.paid_test_microphone_error);
            messageText.setVisibility(View.VISIBLE);
            return;
        }

        isRecording = true;
        maxAmplitude = 0;
        // Wall-clock start time; levelRunnable compares against it to end the recording after
        // recordMillis.
        recordStartMillis = System.currentTimeMillis();
        recordButton.setEnabled(false);
        playButton.setEnabled(false);
        recordButton.setText(R.string.paid_test_microphone_recording);
        messageText.setVisibility(View.GONE);
        // The first reading runs at once through the handler.
        handler.post(levelRunnable);
    }

    /**
     * Every pollMillis shows the recorder's amplitude on the bar and keeps the loudest; stops the
     * recording after recordMillis.
     */
    public Runnable levelRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that arrives after stopRecording does nothing.
            if (!isRecording || recorder == null) {
                return;
            }
            long amplitude = 0;
            try {
                amplitude = recorder.getAmplitude();
            } catch (Exception e) {
            }
            if (amplitude > maxAmplitude) {
                maxAmplitude = amplitude;
            }
            levelBar.setProgress((int) amplitude);

            // The first tick at or past 3000 ms stops the recording, so it can run up to one poll
            // longer than recordMillis.
            if (System.currentTimeMillis() - recordStartMillis >= recordMillis) {
                stopRecording();
            } else {
                handler.postDelayed(levelRunnable, pollMillis);
            }
        }
    };

    public final void stopRecording() {
        // Removed before the isRecording check, so a pending tick is cleared even when nothing is
        // recording.
        handler.removeCallbacks(levelRunnable);
        if (!isRecording) {
            return;
        }
        isRecording = false;
        try {
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recorder = null;
        // When the fragment is detached the recorder is still stopped, but the result is neither
        // shown nor counted.
        if (!isAdded()) {
            return;
        }

        isRecorded = true;
        levelBar.setProgress(0);
        recordButton.setEnabled(true);
        recordButton.setText(R.string.paid_test_microphone_record);
        playButton.setEnabled(true);

        // For example, a loudest reading of 1200 shows the ok message and 800 the quiet one; next
        // is enabled either way.
        if (maxAmplitude >= minAmplitude) {
            messageText.setText(R.string.paid_test_microphone_ok);
            // The event is labelled with the TEST_ID preference, or NOT_SET when none is stored.
            CAAnalyticsUtility.sendEvent("Test prerequisites", "MicrophoneHeard", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
        } else {
            messageText.setText(R.string.paid_test_microphone_quiet);
            CAAnalyticsUtility.sendEvent("Test prerequisites", "MicrophoneQuiet", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
        }
        messageText.setVisibility(View.VISIBLE);

        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();
    }

    public final void playRecording() {
        // There is nothing to play before the first recording or when the file is gone.
        if (audioFilePath == null || !new File(audioFilePath).exists()) {
            return;
        }
        stopPlaying();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioFilePath);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released as soon as playback ends.
                    stopPlaying();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            stopPlaying();
        }
    }

    public final void stopPlaying() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops a running recording, which then reports its result if the
        // fragment is still attached.
        stopRecording();
        stopPlaying();
    }
}
