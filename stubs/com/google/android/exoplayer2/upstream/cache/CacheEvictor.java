/*
 * Stand-in for ExoPlayer's CacheEvictor (exoplayer-core, refused by the registry): the policy a SimpleCache
 * is made with.
 */
package com.google.android.exoplayer2.upstream.cache;

/**
 * Declares none of ExoPlayer's evictor methods.
 */
public interface CacheEvictor {
}
