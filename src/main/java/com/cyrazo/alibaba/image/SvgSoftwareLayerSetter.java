package com.cyrazo.alibaba.image;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * A PictureDrawable cannot be drawn on a hardware layer, so the view is switched to a software
 * layer once the SVG arrives and back to none when the load fails.
 */
public class SvgSoftwareLayerSetter implements RequestListener<PictureDrawable> {
    /**
     * Each listener is tied to one view, so a new one is made per load rather than shared.
     */
    private final ImageView imageView;

    public SvgSoftwareLayerSetter(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Returning false lets Glide go on to show the error drawable.
     */
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model,
                                @NonNull Target<PictureDrawable> target, boolean isFirstResource) {
        // The layer is reset so that a view reused for another image after a failed SVG load goes
        // back to normal drawing.
        imageView.setLayerType(View.LAYER_TYPE_NONE, null);
        return false;
    }

    @Override
    public boolean onResourceReady(@NonNull PictureDrawable resource, @NonNull Object model,
                                   Target<PictureDrawable> target, @NonNull DataSource dataSource,
                                   boolean isFirstResource) {
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Returning false lets Glide put the drawable on the target as usual.
        return false;
    }
}
