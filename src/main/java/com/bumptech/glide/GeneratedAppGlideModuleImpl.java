package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cyrazo.alibaba.image.ShopGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Written by hand in place of what Glide's annotation processor generates for ShopGlideModule:
 * Glide looks this class up by name at start, runs the app module through it, and takes the
 * factory that makes GlideRequests.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final ShopGlideModule appGlideModule;

    /**
     * The Context parameter matches the constructor Glide calls when it finds this class by name;
     * the module itself needs none.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new ShopGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No module class is excluded; with manifest parsing off, no library modules are found to
        // exclude.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // The factory has no state, so a new one per call behaves the same.
        return new GeneratedRequestManagerFactory();
    }
}
