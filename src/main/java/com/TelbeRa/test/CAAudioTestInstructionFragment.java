/*
 * Shows the instruction screen for an audio section, filling a rules text and a section title from
 * the fragment arguments. It also holds a countdown that reports the remaining time to the host
 * activity each second and then skips the screen. The host activity is cast to SetTitleListener
 * and ButtonStateListener in onAttach, and onCreateView calls both, so attachment has to come
 * first. timerTask measures elapsed time from startTime, reposts itself through handler while time
 * remains, and hands mm:ss strings to the UI thread. onDestroy and onDestroyView cancel any
 * pending tick.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

import java.util.Calendar;
import java.util.Locale;

public class CAAudioTestInstructionFragment extends CAFragment {

    public SetTitleListener setTitleListener;
    public ButtonStateListener buttonStateListener;

    public int count;
    public HandlerThread handlerThread;
    public Handler handler;
    public long startTime;
    /**
     * Countdown length in seconds; timerTask subtracts the whole seconds elapsed since startTime
     * from it.
     */
    public int testTime = 30;

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity lacks either interface, the ClassCastException is swallowed; a failed
        // first cast leaves both fields unassigned.
        try {
            setTitleListener = (SetTitleListener) activity;
            buttonStateListener = (ButtonStateListener) activity;
        }catch (ClassCastException e) {}
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.audiotest_instruction_fragment, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            count = bundle.getInt("count");
            String sectionType = bundle.getString("sectionType", "Speaking");
            // Literal backslash-n sequences become real newlines, and every newline then becomes
            // the " $*$ " marker before HTML conversion.
            String instruction1 = bundle.getString("instructions").replace("\\n", "\n").replace("\n"," $*$ ");
            // The %1$d placeholder is filled by plain text replacement after conversion, so with
            // count 12 the text "%1$d items" becomes "12 items".
            instruction1 = String.valueOf(CAUtility.htmlToText(instruction1)).replace("%1$d", String.valueOf(count));
            TextView rules = rootView.findViewById(R.id.test_rules_textview);
            rules.setText(instruction1);

            int sectionNumber = bundle.getInt("sectionNumber", 1);
            String sectionName = bundle.getString("sectionName", "");

            // getString needs an attached fragment, so the title is set only while added;
            // sectionNumber 2 and sectionName "B" concatenate to "2B".
            if (isAdded()) {
                String title = String.format(Locale.US, getString(R.string.section_title), sectionNumber+sectionName, sectionType);
                TextView type = rootView.findViewById(R.id.title);
                type.setText(title);
            }
        }
        buttonStateListener.enableNextButton(null);
        setTitleListener.setTitleText(0);
        return rootView;
    }

    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            long newTime = Calendar.getInstance().getTimeInMillis();
            // Elapsed milliseconds are cut to whole seconds: 12,500 ms elapsed gives 30 - 12 = 18
            // seconds left.
            int time = (int) (newTime - startTime);
            int remainingTime = testTime - time/1000;
            Log.i("TestTimer","testTimerTaskRunnable remainingTime  = "+remainingTime+" mtestTime = "+testTime);
            if( remainingTime <= 0) {
                // Stops further ticks; nulling handler also lets onDestroy and onDestroyView skip
                // their own removal.
                if (handler != null) {
                    handler.removeCallbacks(timerTask);
                    handler = null;
                }
                int minutes = 0;
                int seconds = 0;
                final String finalTime = String.format("%02d", minutes) + ":" + String.format("%02d",seconds);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(buttonStateListener!=null)
                            buttonStateListener.updateSectionTime(finalTime,false);
                        // This Handler is created inside runOnUiThread, so it posts to the main
                        // thread; the 800 ms delay leaves "00:00" on screen before the skip.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // skip if the fragment is no longer attached
                                if (!isAdded()) {
                                    return;
                                }
                                buttonStateListener.skipInstructionScreen();
                            }
                        }, 800);
                    }
                });

            }
            else {
                // Reposting before the display update keeps ticks about one second apart while
                // time remains.
                handler.postDelayed(timerTask,1000);

                // With 18 seconds left this gives minutes 0 and seconds 18, shown as "00:18".
                int minutes = (remainingTime % 3600) / 60;
                int seconds = (remainingTime % 3600) % 60;

                final String finalTime = String.format("%02d", minutes) + ":" + String.format("%02d",seconds);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // True only in the last five seconds, from "00:05" down to "00:01".
                        boolean isUrgent = minutes == 0 && seconds <= 5;
                        if(buttonStateListener!=null)
                            buttonStateListener.updateSectionTime(finalTime,isUrgent);
                    }
                });
            }
        }
    };

    @Override
    public void pageScrollStateChanged() {
    }

    @Override
    public void setVisibility(boolean visible) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same cleanup runs in onDestroyView; whichever runs first nulls handler, so the other
        // one does nothing.
        if(handler != null) {
            handler.removeCallbacks(timerTask);
            handler = null;
            handlerThread =null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(handler != null) {
            handler.removeCallbacks(timerTask);
            handler = null;
            handlerThread =null;
        }
    }
}
