/*
 * Stand-in for ExoPlayer's VideoListener (exoplayer-core, refused by the registry): told the size of the
 * video once the player knows it.
 */
package com.google.android.exoplayer2.video;

public interface VideoListener {

    /**
     * Only the size callback exists here.
     */
    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }
}
