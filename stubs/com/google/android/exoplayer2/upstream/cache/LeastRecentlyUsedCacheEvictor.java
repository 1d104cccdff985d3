/*
 * Stand-in for ExoPlayer's LeastRecentlyUsedCacheEvictor (exoplayer-core, refused by the registry): keeps the
 * byte limit of the cache.
 */
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    private final long maxBytes;

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
        this.maxBytes = maxBytes;
    }
}
