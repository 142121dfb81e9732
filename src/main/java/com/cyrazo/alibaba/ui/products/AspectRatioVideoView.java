/*
 * A VideoView that measures itself to fit the video's aspect ratio inside the space its parent
 * offers, fitting it inside rather than stretching it. The caller passes the video's pixel size
 * through setVideoSize, which stores it and requests a new layout. Until a valid size is set,
 * measuring falls back to the default VideoView sizing.
 */
package com.cyrazo.alibaba.ui.products;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {

    private int videoWidth;
    private int videoHeight;

    public AspectRatioVideoView(Context context) {
        super(context);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoSize(int width, int height) {
        // Non-positive sizes are ignored, keeping any earlier size and skipping the relayout.
        if (width <= 0 || height <= 0) {
            return;
        }
        this.videoWidth = width;
        this.videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a zero hint, getDefaultSize yields the spec size for EXACTLY or AT_MOST and 0 for
        // UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            // A zero spec size, as under UNSPECIFIED, would divide by zero in the ratio, so the
            // fit is skipped.
            if (widthSize > 0 && heightSize > 0) {
                float videoRatio = (float) videoWidth / videoHeight;
                float screenRatio = (float) widthSize / heightSize;
                // Example: a 1600x800 video (ratio 2.0) in 1000x1000 is wider, so it becomes
                // 1000x500; an 800x1600 video (ratio 0.5) becomes 500x1000.
                if (videoRatio > screenRatio) {
                    width = widthSize;
                    height = Math.round(widthSize / videoRatio);
                } else {
                    height = heightSize;
                    width = Math.round(heightSize * videoRatio);
                }
            }
        }

        setMeasuredDimension(width, height);
    }
}
