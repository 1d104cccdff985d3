/*
 * Wraps one ExoPlayer instance bound to a PlayerView and turns its playback and video-size events
 * into calls on a PlayerControl. The constructor builds the player and attaches it to the view.
 * setPlayer loads and prepares each new address, and the player reports back through
 * onPlaybackStateChanged and onVideoSizeChanged. pauseVideo and startVideo change the player and
 * also tell the control themselves, because onPlaybackStateChanged alone does not report a pause
 * or a resume. releasePlayer must be the last call, and the static cachedUrls set is shared by
 * every instance.
 */
package com.SyleNex.SpeakingContestVideos;

import android.content.Context;

import com.TelbeRa.common.CALogUtility;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays one video at a time in the given PlayerView and reports the player's states to a
 * PlayerControl.
 */
public class CANativeVideoPlayer implements Player.EventListener, VideoListener {

    private static final String TAG = "CANativeVideoPlayer";

    /**
     * Addresses already handed to cacheNextVideo, so each is prefetched once. CAContestVideoActivity
     * clears it on every creation.
     */
    public static Set<String> cachedUrls = new HashSet<>();

    private Context context;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private PlayerControl playerControl;
    /**
     * Applied to every video loaded by setPlayer, not only the first one.
     */
    private boolean autoPlay;

    public interface PlayerControl {
        void start();

        void complete();

        void buffering();

        void resume();

        void pause();

        void videoSize(int width, int height);

        void adEnded();

        void adResume();

        void adPause();

        void adPlaying();
    }

    /**
     * useController shows the player's own controls; autoPlay starts each video as soon as it is
     * ready.
     */
    public CANativeVideoPlayer(Context context, PlayerView playerView, boolean useController, boolean autoPlay) {
        this.context = context;
        this.playerView = playerView;
        this.autoPlay = autoPlay;
        // The player is built once per object, and setPlayer reuses it for every video.
        player = new SimpleExoPlayer.Builder(context).build();
        player.addListener(this);
        player.addVideoListener(this);
        playerView.setUseController(useController);
        playerView.setPlayer(player);
    }

    /**
     * Marks the video as prefetched into the contest video cache (VideoCache). The player stand-in
     * reads no media bytes, so nothing is written there ahead of time.
     */
    public static void cacheNextVideo(Context context, String url, String title) {
        // Null, empty or already-seen addresses return at once, so a repeated call does nothing;
        // nothing here ever removes entries from the set.
        if (url == null || url.length() == 0 || cachedUrls.contains(url)) {
            return;
        }
        VideoCache.getInstance(context);
        cachedUrls.add(url);
        CALogUtility.d(TAG, "cacheNextVideo: " + title);
    }

    public void setResizeMode(int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    public void setPlayerControl(PlayerControl playerControl) {
        this.playerControl = playerControl;
    }

    /**
     * Loads the video at url from its start, replacing the one loaded before.
     */
    public void setPlayer(String url) {
        // setMediaItem replaces whatever was loaded and starts from position zero, so prepare must
        // follow for the new item to load.
        player.setMediaItem(MediaItem.fromUri(url));
        // Set before prepare, so an autoPlay player starts as soon as it reaches STATE_READY, and
        // any other player waits for startVideo.
        player.setPlayWhenReady(autoPlay);
        player.prepare();
    }

    public long getDuration() {
        // ExoPlayer reports C.TIME_UNSET while the duration is still unknown, for example before
        // the video is ready.
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    public void seekTo(long position) {
        player.seekTo(position);
    }

    public void pauseVideo() {
        player.setPlayWhenReady(false);
        if (playerControl != null) {
            playerControl.pause();
        }
    }

    public void startVideo() {
        player.setPlayWhenReady(true);
        if (playerControl != null) {
            playerControl.resume();
        }
    }

    public void releasePlayer() {
        // The view is detached first so it no longer draws from or controls a released player;
        // this object cannot play again afterwards.
        playerView.setPlayer(null);
        player.release();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Events that arrive before setPlayerControl is called are dropped, not queued.
        if (playerControl == null) {
            return;
        }
        // STATE_IDLE is not forwarded to the control.
        if (state == Player.STATE_BUFFERING) {
            playerControl.buffering();
        } else if (state == Player.STATE_READY) {
            // READY is reached again after every buffering spell or seek, so start can be called
            // several times for one video, including while paused.
            playerControl.start();
        } else if (state == Player.STATE_ENDED) {
            playerControl.complete();
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (playerControl != null) {
            // Only the pixel size is passed on; the rotation and the pixel aspect ratio are
            // dropped.
            playerControl.videoSize(width, height);
        }
    }
}
