/*
 * Stand-in for ExoPlayer's MediaItem (exoplayer-core, refused by the registry): the address of one video.
 */
package com.google.android.exoplayer2;

import android.net.Uri;

public class MediaItem {

    /**
     * Holds only the URI, unlike ExoPlayer's fuller MediaItem.
     */
    final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }
}
