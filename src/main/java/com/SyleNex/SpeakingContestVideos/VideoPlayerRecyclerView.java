/*
 * Plays one video at a time inside a vertical list of StudentData items by moving a single shared
 * PlayerView and CANativeVideoPlayer into whichever item is most visible. When scrolling settles,
 * playVideo picks the target item, detaches the player from the old item, copies the new item's
 * views from its view holder into fields, wires the controls and gives the item's path to the
 * native player. The player's start callback then calls showPlayer, which attaches the view,
 * starts the seek-bar polling and auto-hide timers and pre-caches the next video. The view fields
 * and the two Handlers are shared state that is replaced on each switch, and resetMedia undoes a
 * switch when the playing item is detached from the window. A 0 to 5 score slider on each item
 * writes its value to a Firestore document keyed by the item's id.
 */
package com.SyleNex.SpeakingContestVideos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TelbeRa.common.CALogUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.Firestore;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.SetOptions;
import com.telbera.test.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView, custom tailored for media playback.
 */
@SuppressWarnings("unused")
public class VideoPlayerRecyclerView extends RecyclerView {

    private static final String TAG = "VideoPlayerRecyclerView";

    private Context appContext;
    private FrameLayout mediaContainer;
    /**
     * One player view for the whole list; it is moved between item containers rather than created
     * per item.
     */
    private PlayerView playerView;
    /**
     * Root view of the item that currently holds the player; the child-detach listener compares
     * against it to know when to reset.
     */
    private View itemContainer;
    /**
     * True between showPlayer attaching the view and detachPlayerView removing it; the start
     * callback checks it so the view is not added twice.
     */
    private boolean playerAttached;
    /**
     * Last value of the score slider, stored as a float, so a progress of 3 is saved as the string
     * "3.0".
     */
    public float seekValue = 0.0f;
    private SeekbarWithIntervals scoreSeekbar;
    /**
     * Indexed by adapter position: playVideo, sharing and scoring all read
     * mediaList.get(currentIndex), so it must line up with the adapter's items.
     */
    private ArrayList<StudentData> mediaList = new ArrayList<>();
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Adapter position of the item the player is bound to, or NO_POSITION when none is; playVideo
     * returns early when the target equals it.
     */
    private int currentIndex = RecyclerView.NO_POSITION;
    // ui
    private SeekBar videoSeekBar;
    private ImageView playPauseButton;
    private ImageView menuButton;
    private LinearLayout shareContainer;
    private TextView durationText;
    private LinearLayout nextButton;
    private RelativeLayout controlsLayout;
    private RelativeLayout overlayLayout;
    private RelativeLayout topBar;
    private ImageView thumbnailView;
    /**
     * Runs the delayed hiding of the controls; set to null when cancelled, and its runnable checks
     * for null so a stale post does nothing.
     */
    private Handler hideHandler;
    /**
     * Drives the once-per-second seek-bar refresh; like hideHandler, nulling it stops the loop at
     * its next run.
     */
    private Handler progressHandler;
    private ProgressBar bufferingProgress;
    // vars
    private CANativeVideoPlayer nativePlayer;
    /**
     * Set by pausePlayer and cleared by resumePlayer; showPlayer and the click listener read it to
     * keep playback stopped.
     */
    private boolean paused;

    public VideoPlayerRecyclerView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from the native player's start callback once the video is ready, so the player view
     * is only shown after the item's views were bound by playVideo.
     */
    private void showPlayer() {
        // Add Player View to the viewholder item.
        mediaContainer.addView(playerView);
        playerAttached = true;
        playerView.requestFocus();
        playerView.setVisibility(View.VISIBLE);
        playerView.setAlpha(1);
        thumbnailView.setVisibility(View.GONE);
        shareContainer.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        controlsLayout.setVisibility(View.VISIBLE);
        overlayLayout.setVisibility(View.INVISIBLE);
        // The next button appears on every item except the last, for example on positions 0 to 3
        // of a five-item adapter.
        if (currentIndex < getAdapter().getItemCount() - 1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
        // While paused, a newly ready video is paused at once, without the auto-hide; the seek
        // bar, the progress loop and the caching of the next video are still set up.
        if (paused) {
            // pausePlayer also sets paused again and clicks the item, which pauses playback and
            // shows the overlay.
            pausePlayer();
        } else {
            // Any earlier auto-hide post is cancelled so only one 3000 ms timer is pending at a
            // time.
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler = null;
            }
            hideHandler = new Handler(Looper.getMainLooper());
            hideHandler.postDelayed(new Runnable() {
                public void run() {
                    // The check matters if the handler was cleared after this runnable was posted.
                    if (hideHandler == null) {
                        return;
                    }
                    animateTopBar(View.VISIBLE);
                    animateControls(View.INVISIBLE);
                }
            }, 3000);
        }
        // Seek bar
        videoSeekBar.setMax((int) nativePlayer.getDuration());
        // The seek bar's maximum is the duration as reported by the native player, so progress and
        // buffered position use the same units.
        videoSeekBar.setProgress(0);
        videoSeekBar.setSecondaryProgress(0);
        // Make sure the handler is cleared
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        durationText.setText(CAUtility.timeFormatMinSec(nativePlayer.getDuration()));
        progressHandler = new Handler(Looper.getMainLooper());
        progressHandler.post(new Runnable() {
            public void run() {
                try {
                    if (progressHandler == null) {
                        return;
                    }
                    // Each tick reads position, duration and buffered position fresh from the
                    // player.
                    long currentProgress = nativePlayer.getCurrentPosition();
                    long duration = nativePlayer.getDuration();
                    long bufferedPosition = nativePlayer.getBufferedPosition();
                    // At or past the end the loop stops rescheduling itself and the bar is pinned
                    // to the full duration.
                    if (currentProgress >= duration) {
                        // Video ended
                        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                        playPauseButton.setTag("play");
                        currentProgress = duration;
                    } else {
                        if (progressHandler == null) {
                            return;
                        }
                        // Rescheduling happens only while the video has not reached its duration,
                        // so the loop ends on its own.
                        progressHandler.postDelayed(this, 1000);
                    }
                    videoSeekBar.setProgress((int) currentProgress);
                    videoSeekBar.setSecondaryProgress((int) bufferedPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Cache next video
        try {
            // Only when a following item exists, for example index 2 of a three-item list has
            // nothing to cache; any failure while caching is ignored.
            if (currentIndex + 1 < mediaList.size()) {
                CANativeVideoPlayer.cacheNextVideo(appContext, mediaList.get(currentIndex + 1).path, mediaList.get(currentIndex + 1).title);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Slides the bottom controls in or out, skipping the animation when they already have the
     * requested VISIBLE or INVISIBLE state; GONE always animates.
     */
    private void animateControls(final int visibility) {
        if (controlsLayout != null && ((visibility != View.VISIBLE) || (controlsLayout.getVisibility() != View.VISIBLE)) && ((visibility != View.INVISIBLE) || (controlsLayout.getVisibility() != View.INVISIBLE))) {
            Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.bottom_out_200ms);
            // Showing sets visibility before the slide-in so the animation is seen; hiding keeps
            // the view visible until the slide-out ends.
            if (visibility == View.VISIBLE) {
                animation = AnimationUtils.loadAnimation(appContext, R.anim.bottom_in_200ms);
                controlsLayout.setVisibility(visibility);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The same test is repeated when the animation ends, so for a slide-in, where
                    // visibility is already VISIBLE, nothing changes, while a slide-out then turns
                    // the view INVISIBLE.
                    if (controlsLayout != null && ((visibility != View.VISIBLE) || (controlsLayout.getVisibility() != View.VISIBLE)) && ((visibility != View.INVISIBLE) || (controlsLayout.getVisibility() != View.INVISIBLE))) {
                        controlsLayout.setVisibility(visibility);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsLayout.startAnimation(animation);
        }
    }

    /**
     * Same in/out logic as animateControls, applied to the top bar with the top slide animations.
     */
    private void animateTopBar(final int visibility) {
        if (topBar != null && ((visibility != View.VISIBLE) || (topBar.getVisibility() != View.VISIBLE)) && ((visibility != View.INVISIBLE) || (topBar.getVisibility() != View.INVISIBLE))) {
            Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.top_out_200ms);
            if (visibility == View.VISIBLE) {
                animation = AnimationUtils.loadAnimation(appContext, R.anim.top_in_200ms);
                topBar.setVisibility(visibility);
            }
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (topBar != null && ((visibility != View.VISIBLE) || (topBar.getVisibility() != View.VISIBLE)) && ((visibility != View.INVISIBLE) || (topBar.getVisibility() != View.INVISIBLE))) {
                        topBar.setVisibility(visibility);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            topBar.startAnimation(animation);
        }
    }

    /**
     * Returns the visible region of the video surface on the screen.
     */
    private int getVisibleVideoSurfaceHeight(int playPosition) {
        // RecyclerView children are indexed from the first visible item, so the adapter position
        // is shifted to a child index.
        int at = playPosition - ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();

        CALogUtility.d(TAG, "getVisibleVideoSurfaceHeight: at: " + at);

        // A position with no attached child counts as zero visible height, which makes the other
        // candidate win in playVideo.
        View child = getChildAt(at);
        if (child == null) {
            return 0;
        }

        int[] location = new int[2];
        child.getLocationInWindow(location);

        // A negative top means the item starts above the window; the stored screen width is added
        // to that negative offset.
        if (location[1] < 0) {
            return location[1] + screenWidth;
        } else {
            // For an item whose top is inside the window, the result is the space below that top;
            // with a 1920 screen height and a top at 1200 it returns 720.
            return screenHeight - location[1];
        }
    }

    /**
     * Runs from both constructors: it records the display size used by
     * getVisibleVideoSurfaceHeight, builds the shared player and registers the detach and
     * player-state listeners.
     */
    private void init(Context context) {
        CALogUtility.d(TAG, "init: called.");
        // The application context is kept, so the player and animations do not hold on to an
        // Activity context.
        appContext = context.getApplicationContext();
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        // ExoPlayer
        playerView = new PlayerView(appContext);
        try {
            if (nativePlayer != null) {
                nativePlayer.releasePlayer();
            }
        } catch (Exception e) {

        }
        // The video is zoomed to fill its container.
        nativePlayer = new CANativeVideoPlayer(appContext, playerView, false, true);
        nativePlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
        // When the item holding the player is detached from the window, resetMedia removes the
        // player and clears currentIndex so that item can be played again later.
        addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                if (itemContainer != null && itemContainer.equals(view)) {
                    VideoPlayerRecyclerView.this.resetMedia();
                }
            }
        });
        // Callbacks from the native player; start shows the player, complete moves to the next
        // item and buffering shows the spinner, while the other callbacks do nothing.
        nativePlayer.setPlayerControl(new CANativeVideoPlayer.PlayerControl() {
            @Override
            public void resume() {
            }

            @Override
            public void pause() {
            }

            @Override
            public void start() {
                CALogUtility.d(TAG, "onPlayerStateChanged: Ready to play.");
                if (bufferingProgress != null) {
                    bufferingProgress.setVisibility(View.GONE);
                }
                // Start can fire again, for example after buffering, so the view is only attached
                // the first time.
                if (!playerAttached) {
                    showPlayer();
                }
            }

            @Override
            public void adEnded() {

            }

            @Override
            public void videoSize(int width, int height) {

            }

            @Override
            public void adResume() {
            }

            @Override
            public void adPause() {

            }

            @Override
            public void adPlaying() {

            }

            @Override
            public void complete() {
                CALogUtility.d(TAG, "onPlayerStateChanged: Video ended.");
                // Rewinding and pausing leave the finished video ready to replay when tapped.
                nativePlayer.seekTo(0);
                nativePlayer.pauseVideo();
                overlayLayout.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                playPauseButton.setTag("play");
                // Clicking the next button scrolls to the following item; when scrolling settles,
                // scrollStateChanged calls playVideo for it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    nextButton.performClick();
                } else {
                    nextButton.callOnClick();
                }
            }

            @Override
            public void buffering() {
                CALogUtility.d(TAG, "onPlayerStateChanged: Buffering video.");
                if (bufferingProgress != null) {
                    bufferingProgress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Removes the player view from whatever parent holds it and clears the click listener of the
     * item stored in itemContainer; playVideo calls it before it replaces that field.
     */
    private void detachPlayerView(PlayerView playerView) {
        ViewGroup currentParent = (ViewGroup) playerView.getParent();
        if (currentParent == null) {
            return;
        }
        int playerViewIndex = currentParent.indexOfChild(playerView);
        if (playerViewIndex >= 0) {
            currentParent.removeViewAt(playerViewIndex);
            // Only an actual removal resets the flag, so showPlayer will attach the view again
            // when the next video starts.
            playerAttached = false;
            // Clear any on click listener from previous item until that item is initialized
            if (itemContainer != null) {
                itemContainer.setOnClickListener(null);
            }
        }
    }

    /**
     * Acts only when scrolling becomes idle; the thumbnail of the current item is shown again
     * before choosing what to play.
     */
    public void scrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            CALogUtility.d(TAG, "onScrollStateChanged: called 2.");

            if (thumbnailView != null) {
                thumbnailView.setVisibility(View.VISIBLE);
            }
            // at the end of the list play the last video
            if (!recyclerView.canScrollVertically(1)) {
                // canScrollVertically(1) is false at the bottom of the list, where the last item
                // is chosen even if only part of it is visible.
                playVideo(true);
            } else {
                playVideo(false);
            }
        }
    }

    /**
     * Does nothing unless the player is attached; otherwise it returns the item to its thumbnail
     * state, stops both handlers and forgets the current index.
     */
    private void resetMedia() {
        if (playerAttached) {
            detachPlayerView(playerView);
            currentIndex = RecyclerView.NO_POSITION;
            playerView.setVisibility(View.INVISIBLE);
            thumbnailView.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            controlsLayout.setVisibility(View.INVISIBLE);
            videoSeekBar.setProgress(0);
            videoSeekBar.setSecondaryProgress(0);
            playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
            playPauseButton.setTag("pause");
            shareContainer.setVisibility(View.INVISIBLE);
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler = null;
            }
            if (progressHandler != null) {
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler = null;
            }
            nextButton.setVisibility(View.INVISIBLE);
            overlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The list is used as given, not copied, so later changes to it are seen by playback.
     */
    public void setMediaObjects(ArrayList<StudentData> mediaObjects) {
        this.mediaList = mediaObjects;
    }

    /**
     * Chooses among the visible items just like an idle scroll that is not at the end of the list.
     */
    public void playFirstVideo() {
        playVideo(false);
    }

    /**
     * Picks the item to play, binds its views into the shared fields, wires its listeners and
     * starts loading its video; the player view is shown later by the start callback.
     */
    public void playVideo(boolean isEndOfList) {
        CALogUtility.d(TAG, "playVideo: isEndOfList = " + isEndOfList);
        int targetPosition;
        int startPosition;
        int endPosition;
        if (!isEndOfList) {
            startPosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            endPosition = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
            // consider at most two visible items
            if ((endPosition - startPosition) > 1) {
                // Only the first two visible items compete, for example a first of 3 and a last of
                // 6 becomes 3 against 4.
                endPosition = startPosition + 1;
            }
            CALogUtility.d(TAG, "playVideo: 1 startPosition = " + startPosition);
            CALogUtility.d(TAG, "playVideo: 2 endPosition = " + endPosition);
            // something is wrong. return.
            if (startPosition < 0 || endPosition < 0) {
                // A negative position means the layout manager reports no visible item yet.
                return;
            }
            // if there is more than 1 list-item on the screen
            CALogUtility.d(TAG, "playVideo: startPosition = " + startPosition);
            CALogUtility.d(TAG, "playVideo: endPosition = " + endPosition);
            // With two candidates the one showing more height wins; on a tie the later item is
            // chosen.
            if (startPosition != endPosition) {
                int startPositionVideoHeight = getVisibleVideoSurfaceHeight(startPosition);
                int endPositionVideoHeight = getVisibleVideoSurfaceHeight(endPosition);
                targetPosition = startPositionVideoHeight > endPositionVideoHeight ? startPosition : endPosition;
                CALogUtility.d(TAG, "playVideo: 1 targetPosition = " + targetPosition);
            } else {
                targetPosition = startPosition;
                CALogUtility.d(TAG, "playVideo: 2 targetPosition = " + targetPosition);
            }
        } else {
            // At the end of the list the last media entry is played.
            targetPosition = mediaList.size() - 1;
            CALogUtility.d(TAG, "playVideo: 3. targetPosition = " + targetPosition);
        }
        CALogUtility.d(TAG, "playVideo: target position: " + targetPosition);
        // video is already playing so return
        if (targetPosition == currentIndex) {
            // Replaying the same item is skipped, which avoids restarting the video on every idle
            // scroll.
            return;
        }
        // set the position of the list-item that is to be played
        currentIndex = targetPosition;
        // currentIndex is set before this check and the later early returns, which reset it only
        // when the view holder is missing.
        if (playerView == null) {
            return;
        }
        // remove any old surface views from previously playing videos
        playerView.setVisibility(View.INVISIBLE);
        // The old item's container loses the player view before the new item's views are stored in
        // the fields.
        detachPlayerView(playerView);
        // Init UI
        View mainView = getChildAt(targetPosition - ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
        // The target may have no attached child, in which case nothing is bound.
        if (mainView == null) {
            return;
        }
        // The item's view holder is read from the root view's tag.
        VideoPlayerViewHolder holder = (VideoPlayerViewHolder) mainView.getTag();
        if (holder == null) {
            currentIndex = RecyclerView.NO_POSITION;
            return;
        }
        // All UI fields now point at this item's views; later callbacks and handlers act on them
        // until the next switch.
        thumbnailView = holder.thumbnail;
        bufferingProgress = holder.progressBar;
        itemContainer = holder.itemView;
        topBar = holder.topHeader;
        shareContainer = holder.shareButton;
        overlayLayout = holder.pauseButton;
        videoSeekBar = holder.videoProgress;
        playPauseButton = holder.playButton;
        durationText = holder.remainingTime;
        nextButton = holder.nextVideo;
        controlsLayout = holder.bottomLayout;
        mediaContainer = itemContainer.findViewById(R.id.media_container);
        menuButton = holder.backButton;
        scoreSeekbar = holder.scoreSeekBar;
        // The score slider gets six labels, 0 to 5, and seekValue starts from zero for each newly
        // played item.
        scoreSeekbar.setIntervals(getIntervals());
        seekValue = 0;

        scoreSeekbar.setVisibility(VISIBLE);


        // Toggle playback when item is clicked
        itemContainer.setOnClickListener(playClickListener);
        // The score is saved when the user lifts their finger, using the id of the item playing at
        // that moment.
        scoreSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("SpeakingContest", "progressChanegd " + progress);
                seekValue = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("SpeakingContest", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("SpeakingContest", "onStopTrackingTouch " + seekValue);
                saveScore(mediaList.get(currentIndex).id, seekValue + "");
            }
        });
        // Only user drags seek the player; the polling loop's setProgress calls have fromUser
        // false and are ignored.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    nativePlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Shares a text made of a string resource, a newline and a link ending in the current
        // item's id, through the system chooser; a failure to start it is ignored.
        shareContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                String shareBody = appContext.getString(R.string.learn_text) + "\n";
                // link to the video to be shared.
                String videoUrl = "https://tips.example/TipVideos/" + mediaList.get(currentIndex).id;

                shareBody += videoUrl;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

                try {
                    getContext().startActivity(Intent.createChooser(sharingIntent, "Choose an option to share"));
                } catch (Exception e) {
                    // do nothing
                }

            }
        });
        // back click
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Scrolls to the following position only when the adapter has one; with currentIndex 4 and
        // five items nothing happens.
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoPlayerRecyclerAdapter adapter = (VideoPlayerRecyclerAdapter) getAdapter();
                int nextPosition = currentIndex + 1;
                if (adapter.getItemCount() > nextPosition) {
                    smoothScrollToPosition(nextPosition);
                }
            }
        });
        // Init media source
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(appContext, Util.getUserAgent(appContext, "RecyclerView VideoPlayer"));
        // A null path leaves the player without a new source, so no start callback will show the
        // view.
        String mediaUrl = mediaList.get(targetPosition).path;
        if (mediaUrl != null) {
            if (nativePlayer != null) {
                nativePlayer.setPlayer(mediaUrl);
            }
        }
    }

    /**
     * Labels for the score slider, one per integer step from 0 to 5.
     */
    private List<String> getIntervals() {
        return new ArrayList<String>() {{
            add("0");
            add("1");
            add("2");
            add("3");
            add("4");
            add("5");

        }};
    }

    /**
     * The score is merged into the video's document, keeping its other fields. Both outcomes only
     * show a toast.
     */
    void saveScore(String docId, String score) {

        // Only the score field is written; merge keeps the document's other fields.
        Map<String, Object> data = new HashMap<>();
        data.put("score", score);

        Firestore.getFirebaseFirestore()
                .collection(Firestore.studentData_Db)
                .document(docId)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        CAUtility.showToast("Updated!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        CAUtility.showToast("Error");

                    }
                });

    }

    /**
     * Releases the player and stops both loops; nativePlayer is then null, so pausePlayer does
     * nothing afterwards.
     */
    public void releasePlayer() {
        if (nativePlayer != null) {
            nativePlayer.releasePlayer();
            nativePlayer = null;
        }
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler = null;
        }
        // Dropping the container stops pausePlayer from clicking an item.
        itemContainer = null;
    }

    /**
     * Toggles playback on an item tap, using the overlay's visibility as the state: hidden means
     * playing, shown means paused.
     */
    private OnClickListener playClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hideHandler != null) {
                hideHandler.removeCallbacksAndMessages(null);
                hideHandler = null;
            }
            // Pausing also cancels the pending auto-hide so the controls stay on screen.
            if (overlayLayout.getVisibility() == View.INVISIBLE) {
                // For pausing the video
                nativePlayer.pauseVideo();
                overlayLayout.setVisibility(View.VISIBLE);
                topBar.setVisibility(View.VISIBLE);
                controlsLayout.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                playPauseButton.setTag("play");
            } else {
                // While paused is set, taps on a paused item do nothing, so the video cannot
                // resume until resumePlayer clears the flag.
                if (!paused) {
                    // For playing the video
                    overlayLayout.setVisibility(View.INVISIBLE);
                    topBar.setVisibility(View.VISIBLE);
                    controlsLayout.setVisibility(View.VISIBLE);
                    nativePlayer.startVideo();
                    hideHandler = new Handler(Looper.getMainLooper());
                    hideHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (hideHandler == null) {
                                return;
                            }
                            animateTopBar(View.VISIBLE);
                            animateControls(View.INVISIBLE);
                        }
                    }, 3000);
                    playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                    playPauseButton.setTag("pause");
                }
            }
        }
    };

    /**
     * Pausing works by clicking the current item; if it is already paused, the click listener does
     * nothing because paused is set.
     */
    public void pausePlayer() {
        paused = true;
        if (nativePlayer != null && itemContainer != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                itemContainer.performClick();
            } else {
                itemContainer.callOnClick();
            }
        }
    }

    /**
     * Only clears the flag; playback restarts when the user taps the item or when a newly loaded
     * video becomes ready.
     */
    public void resumePlayer() {
        paused = false;
    }
}
