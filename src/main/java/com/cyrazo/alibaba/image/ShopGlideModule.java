package com.cyrazo.alibaba.image;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * The app's Glide module: it adds the SVG pipeline, stream to SVG to PictureDrawable, which
 * AppImageLoader asks for with as(PictureDrawable.class).
 */
@GlideModule
public final class ShopGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The decoder turns a stream into an SVG, and the transcoder turns that SVG into a
        // PictureDrawable. as(PictureDrawable.class) needs both to find a path.
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    /**
     * No library declares modules in a manifest, so the slower manifest scan is skipped.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
