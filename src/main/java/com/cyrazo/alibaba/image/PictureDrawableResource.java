/*
 * Wraps a PictureDrawable as a Glide resource so Glide's caches can hold it and size it.
 */
package com.cyrazo.alibaba.image;

import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

public class PictureDrawableResource implements Resource<PictureDrawable> {
    private final PictureDrawable drawable;

    public PictureDrawableResource(PictureDrawable drawable) {
        this.drawable = drawable;
    }

    @NonNull
    @Override
    public PictureDrawable get() {
        return drawable;
    }

    @NonNull
    @Override
    public Class<PictureDrawable> getResourceClass() {
        return PictureDrawable.class;
    }

    @Override
    public int getSize() {
        // Counts 4 bytes per intrinsic pixel, e.g. 100x50 gives 20000, with a floor of 1, so a
        // 0x50 picture counts as 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public void recycle() {
        // No-op
    }
}
