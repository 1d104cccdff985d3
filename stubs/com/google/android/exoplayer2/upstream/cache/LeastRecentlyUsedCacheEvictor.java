/*
 * Stand-in for ExoPlayer's LeastRecentlyUsedCacheEvictor (exoplayer-core, refused by the registry). The
 * stand-in cache holds no media bytes, so there is nothing to evict.
 */
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {

    /**
     * maxBytes is ignored; no size limit is kept.
     */
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
