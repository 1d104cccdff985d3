/*
 * Hands out a single ExoPlayer SimpleCache for contest videos, created on the first call and then
 * reused for the process.
 */
package com.SyleNex.SpeakingContestVideos;

import android.content.Context;

import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class VideoCache {

    public static SimpleCache instance;
    public static SimpleCache getInstance(Context context) {
        if (instance == null) {
            // The cap is 209,715,200 bytes (200 MiB); once it is passed, the evictor drops the
            // least recently used spans first.
            instance = new SimpleCache(new File(context.getFilesDir(), "ContestVideoCache"), new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024));
        }
        return instance;
    }

}
