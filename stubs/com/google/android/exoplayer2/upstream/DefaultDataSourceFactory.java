/*
 * Stand-in for ExoPlayer's DefaultDataSourceFactory (exoplayer-core, refused by the registry). The stand-in
 * player reads no media bytes, so the factory only keeps what it was made with.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }
}
