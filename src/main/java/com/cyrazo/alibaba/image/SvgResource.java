package com.cyrazo.alibaba.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;
import com.caverock.androidsvg.SVG;

/**
 * This wraps a parsed SVG between SvgDecoder and SvgDrawableTranscoder.
 */
public class SvgResource implements Resource<SVG> {
    private final SVG svg;

    /**
     * The document is held as given. recycle never frees it, so it lives as long as Glide keeps
     * this resource.
     */
    public SvgResource(SVG svg) {
        this.svg = svg;
    }

    @NonNull
    @Override
    public SVG get() {
        return svg;
    }

    @NonNull
    @Override
    public Class<SVG> getResourceClass() {
        return SVG.class;
    }

    /**
     * The parsed document holds no pixels; only the transcoded drawable is kept in the memory
     * cache, so a nominal size of 1 is enough.
     */
    @Override
    public int getSize() {
        return 1;
    }

    /**
     * Nothing is pooled, so recycling does nothing.
     */
    @Override
    public void recycle() {
        // No-op
    }
}
