/*
 * Stand-in for ExoPlayer's AspectRatioFrameLayout (com.google.android.exoplayer2:exoplayer-ui, which the
 * registry refuses): a FrameLayout that, in zoom mode, sizes its content to the video's aspect ratio so that it
 * fills the view and the video's overflow is cropped.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Only zoom mode is applied here; in any other mode, including the default, the view keeps its
 * full measured size, unlike ExoPlayer, whose default fit mode shrinks one side to the video's
 * aspect ratio.
 */
public class AspectRatioFrameLayout extends FrameLayout {

    public static final int RESIZE_MODE_ZOOM = 4;

    private int resizeMode;
    /** Width over height of the video; 0 while unknown. */
    private float videoAspectRatio;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (videoAspectRatio != widthHeightRatio) {
            videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio <= 0 || resizeMode != RESIZE_MODE_ZOOM || width == 0 || height == 0) {
            return;
        }
        if (videoAspectRatio > (float) width / height) {
            width = (int) (height * videoAspectRatio);
        } else {
            height = (int) (width / videoAspectRatio);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
