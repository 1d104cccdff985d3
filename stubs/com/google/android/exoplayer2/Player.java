/*
 * Stand-in for ExoPlayer's Player interface (com.google.android.exoplayer2:exoplayer-core, which the registry
 * refuses): the playback states and the calls CANativeVideoPlayer and PlayerView make on a player.
 */
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Has only onPlaybackStateChanged; ExoPlayer's listener has many more callbacks.
     */
    interface EventListener {
        default void onPlaybackStateChanged(int state) {
        }
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void seekTo(long positionMs);

    long getDuration();

    long getCurrentPosition();

    long getBufferedPosition();

    void stop();

    void release();
}
