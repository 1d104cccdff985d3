/*
 * Stand-in for ExoPlayer's SimpleCache (exoplayer-core, refused by the registry). The stand-in player reads
 * no media bytes, so nothing is written here; the cache only makes its folder.
 */
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache {

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        // Unlike ExoPlayer, no lock stops a second cache using this folder.
        cacheDir.mkdirs();
    }
}
