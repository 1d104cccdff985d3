/*
 * Holds the views of one video list row, looking each one up once in the constructor so that
 * binding needs no lookups. onBind fills the title, details and views text and loads the thumbnail
 * from a StudentData. The other views are exposed as public fields and are not touched by onBind.
 */
package com.SyleNex.SpeakingContestVideos;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.telbera.test.R;

public class VideoPlayerViewHolder extends RecyclerView.ViewHolder {

    public FrameLayout mediaContainer;
    public ImageView thumbnail;
    public TextView title, details, views;
    public ProgressBar progressBar;
    public LinearLayout shareButton;
    public ImageView playButton;
    public TextView remainingTime;
    public LinearLayout nextVideo;
    public RelativeLayout bottomLayout;
    public SeekBar videoProgress;
    public RelativeLayout topHeader, pauseButton;
    public ImageView backButton;
    public View rootView;
    public RequestManager requestManager;
    public SeekbarWithIntervals scoreSeekBar;

    public VideoPlayerViewHolder(@NonNull View itemView) {
        super(itemView);
        // Kept so that onBind can tag the root view with this holder.
        rootView = itemView;

        mediaContainer = itemView.findViewById(R.id.media_container);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        title = itemView.findViewById(R.id.title);
        details = itemView.findViewById(R.id.details);
        views = itemView.findViewById(R.id.views);
        progressBar = itemView.findViewById(R.id.videoProgressBar);
        shareButton = itemView.findViewById(R.id.shareButton);
        playButton = itemView.findViewById(R.id.playButton);
        remainingTime = itemView.findViewById(R.id.remainingTime);
        nextVideo = itemView.findViewById(R.id.nextVideo);
        bottomLayout = itemView.findViewById(R.id.bottomLayout);
        videoProgress = itemView.findViewById(R.id.videoProgress);
        topHeader = itemView.findViewById(R.id.topHeader);
        pauseButton = itemView.findViewById(R.id.pauseButton);
        backButton = itemView.findViewById(R.id.backButton);
        scoreSeekBar = itemView.findViewById(R.id.scoreSeekBar);

    }

    public void onBind(StudentData mediaObject, RequestManager requestManager) {
        this.requestManager = requestManager;
        // Tagging the root view with this holder lets code that has only the item view get back to
        // the holder through getTag.
        rootView.setTag(this);
        title.setText(mediaObject.title);
        // Subtitle and date are joined with a single space.
        details.setText(mediaObject.subTitle + " " + mediaObject.date);
        // A views value of "120" is shown as "120 views".
        views.setText(mediaObject.views + " views");

        // With a null RequestManager the thumbnail is left unchanged. Otherwise Glide fetches the
        // image field asynchronously and sets it on the thumbnail when it is ready.
        if (requestManager != null) {
            requestManager.load(mediaObject.image)
                    .into(thumbnail);
        }
    }
}
