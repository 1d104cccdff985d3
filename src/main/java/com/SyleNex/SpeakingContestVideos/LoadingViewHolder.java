/*
 * Holds the progress-bar row that a RecyclerView adapter shows while more items load, and onBind
 * turns the bar into an endless spinner.
 */
package com.SyleNex.SpeakingContestVideos;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telbera.test.R;

/**
 * The spinner row shown at the end of the list while the next page loads.
 */
public class LoadingViewHolder extends RecyclerView.ViewHolder {

    public ProgressBar progressBar;

    public LoadingViewHolder(@NonNull View itemView) {
        super(itemView);
        progressBar = itemView.findViewById(R.id.progressBar);
    }

    public void onBind() {
        // Indeterminate, so the bar spins without any known amount of progress.
        progressBar.setIndeterminate(true);
    }
}
