/*
 * Stand-in for ExoPlayer's SimpleExoPlayer (com.google.android.exoplayer2:exoplayer-core, which the registry
 * refuses). No media is decoded or shown: the player keeps the playback state of its item and plays it
 * "virtually". prepare() goes to BUFFERING and reads the video's duration and size with
 * MediaMetadataRetriever off the main thread, then READY; the position advances with SystemClock while READY
 * and playWhenReady, and at the duration the state goes to ENDED. Listeners hear each state change on the
 * player's thread. Once ready the whole item counts as buffered. A duration that can't be read is unknown: it
 * reads as 0, and such an item plays on with no end and nothing buffered ahead.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.video.VideoListener;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SimpleExoPlayer implements Player {

    private static final Executor LOADER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SimpleExoPlayer stand-in loader");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfItem = this::reachEnd;

    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs;
    /** The position at clockStartMs. */
    private long positionMs;
    private long clockStartMs;
    /** Counts preparations, so a late read for an item no longer prepared is dropped. */
    private int preparation;

    public static final class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }

    private SimpleExoPlayer(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.addIfAbsent(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    /** Replaces the item; the player is idle until prepare(). */
    public void setMediaItem(MediaItem item) {
        stop();
        mediaItem = item;
        positionMs = 0;
        durationMs = 0;
    }

    public void prepare() {
        if (mediaItem == null || state != STATE_IDLE) {
            return;
        }
        final int current = ++preparation;
        final Uri uri = mediaItem.uri;
        setState(STATE_BUFFERING);
        LOADER.execute(() -> {
            final long[] info = readVideoInfo(uri);
            handler.post(() -> {
                if (current == preparation) {
                    prepared(info);
                }
            });
        });
    }

    /** Duration, width and height of the video, as far as they can be read. */
    private long[] readVideoInfo(Uri uri) {
        long[] info = {0, 0, 0};
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_DURATION,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT};
            for (int i = 0; i < keys.length; i++) {
                String value = retriever.extractMetadata(keys[i]);
                if (value != null && Long.parseLong(value) > 0) {
                    info[i] = Long.parseLong(value);
                }
            }
        } catch (Exception e) {
            // Unreadable: the length and size stay unknown.
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return info;
    }

    private void prepared(long[] info) {
        durationMs = info[0];
        if (info[1] > 0 && info[2] > 0) {
            for (VideoListener listener : videoListeners) {
                // Rotation is always 0 and the pixel ratio always 1 here, whereas ExoPlayer
                // reports the stream's own values.
                listener.onVideoSizeChanged((int) info[1], (int) info[2], 0, 1f);
            }
        }
        if (durationMs > 0) {
            positionMs = Math.min(positionMs, durationMs);
        }
        clockStartMs = SystemClock.elapsedRealtime();
        setState(durationMs > 0 && positionMs >= durationMs ? STATE_ENDED : STATE_READY);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        fixPosition();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
    }

    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        fixPosition();
        this.positionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        } else if (state == STATE_READY && durationMs > 0 && this.positionMs >= durationMs) {
            setState(STATE_ENDED);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) {
            return positionMs;
        }
        long position = positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        return durationMs > 0 ? Math.min(durationMs, position) : position;
    }

    @Override
    public long getBufferedPosition() {
        return durationMs > 0 && (state == STATE_READY || state == STATE_ENDED) ? durationMs : getCurrentPosition();
    }

    /** Back to idle; the item and position are kept for another prepare(). */
    @Override
    public void stop() {
        fixPosition();
        preparation++;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
        videoListeners.clear();
        mediaItem = null;
    }

    private void fixPosition() {
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
    }

    /** Posts the end of the item for when the running clock reaches the duration. */
    private void scheduleEnd() {
        handler.removeCallbacks(endOfItem);
        if (isPlaying() && durationMs > 0) {
            handler.postDelayed(endOfItem, durationMs - positionMs);
        }
    }

    private void reachEnd() {
        if (!isPlaying()) {
            return;
        }
        positionMs = durationMs;
        clockStartMs = SystemClock.elapsedRealtime();
        setState(STATE_ENDED);
    }

    private void setState(int state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        scheduleEnd();
        for (EventListener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }
}
