/*
 * Puts a remote image into an ImageView with Glide and picks the pipeline from the URL: SVG
 * addresses are requested as PictureDrawable with a SvgSoftwareLayerSetter listener, and
 * everything else goes through Glide's default drawable loading. The placeholder shows while
 * loading and the error image on failure, including for a null URL, since no fallback is set.
 * loadCircle adds a circle crop for raster images only.
 */
package com.cyrazo.alibaba.image;

import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.Locale;

public final class AppImageLoader {

    private AppImageLoader() {}

    public static void load(ImageView imageView, @Nullable String url, @DrawableRes int placeholderRes, @DrawableRes int errorRes) {
        if (isSvgUrl(url)) {
            // SVG is rendered to a PictureDrawable, which needs a software layer to draw.
            Glide.with(imageView)
                    .as(PictureDrawable.class)
                    .listener(new SvgSoftwareLayerSetter(imageView))
                    .load(url)
                    .placeholder(placeholderRes)
                    .error(errorRes)
                    .into(imageView);
            return;
        }

        // Undoes any layer type a previous SVG load left on this view, which matters when views
        // are reused.
        imageView.setLayerType(View.LAYER_TYPE_NONE, null);
        Glide.with(imageView)
                .load(url)
                .placeholder(placeholderRes)
                .error(errorRes)
                .into(imageView);
    }

    public static void loadCircle(ImageView imageView, @Nullable String url, @DrawableRes int placeholderRes, @DrawableRes int errorRes) {
        // Circle crop is raster-only, so for SVG fallback to regular SVG loading.
        if (isSvgUrl(url)) {
            load(imageView, url, placeholderRes, errorRes);
            return;
        }
        imageView.setLayerType(View.LAYER_TYPE_NONE, null);
        Glide.with(imageView)
                .load(url)
                .placeholder(placeholderRes)
                .error(errorRes)
                .circleCrop()
                .into(imageView);
    }

    /**
     * Checks three patterns on a trimmed copy lower-cased with Locale.US: "A.SVG?v=2" hits
     * ".svg?", "a.svg" hits the suffix test, and "a.svg#top" passes only the parsed-path test,
     * since the fragment is not part of the path.
     */
    private static boolean isSvgUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        if (lower.contains(".svg?")) {
            return true;
        }
        if (lower.endsWith(".svg")) {
            return true;
        }
        Uri uri = Uri.parse(lower);
        String path = uri.getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".svg");
    }
}
