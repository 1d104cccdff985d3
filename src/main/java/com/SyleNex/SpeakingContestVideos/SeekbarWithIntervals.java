/*
 * Builds a vertical layout with a row of text labels above a SeekBar, and ties the bar's range to
 * the number of labels passed to setIntervals. Callers read the chosen interval through the
 * listener they attach, because the progress is an index into their list.
 */
package com.SyleNex.SpeakingContestVideos;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * A seek bar with one step per interval and the intervals' labels in a row above it. The progress
 * is the index of the chosen interval, so labels "0" to "5" give progress 0 to 5.
 */
public class SeekbarWithIntervals extends LinearLayout {

    private LinearLayout labelsRow;
    private SeekBar seekBar;

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelsRow = new LinearLayout(context);
        labelsRow.setOrientation(HORIZONTAL);
        // Both children take the full width, and the row is added first so the labels sit above
        // the bar.
        addView(labelsRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Replaces the labels and sets the bar to one step per label, keeping the progress within
     * them.
     */
    public void setIntervals(List<String> intervals) {
        labelsRow.removeAllViews();
        for (String interval : intervals) {
            TextView label = new TextView(getContext());
            label.setText(interval);
            label.setGravity(Gravity.CENTER);
            // Width 0 with weight 1 gives every label an equal share of the row; for example, four
            // labels take a quarter each.
            labelsRow.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Three labels give a max of 2, and an empty list gives 0, not -1.
        seekBar.setMax(Math.max(0, intervals.size() - 1));
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(listener);
    }
}
