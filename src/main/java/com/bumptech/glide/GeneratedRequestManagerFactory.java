package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.cyrazo.alibaba.image.GlideRequests;

/**
 * Written by hand in place of Glide's generated factory, so that Glide.with(...) hands out
 * GlideRequests.
 */
final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
    @NonNull
    @Override
    public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        // Every request manager Glide builds comes from here, so each is a GlideRequests, whatever
        // lifecycle or tree node it is tied to.
        return new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
