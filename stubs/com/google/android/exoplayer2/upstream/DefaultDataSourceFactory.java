/*
 * Stand-in for ExoPlayer's DefaultDataSourceFactory (exoplayer-core, refused by the registry). The stand-in
 * player reads no media bytes, so the factory does nothing.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Implements no DataSource.Factory, unlike ExoPlayer's.
 */
public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
