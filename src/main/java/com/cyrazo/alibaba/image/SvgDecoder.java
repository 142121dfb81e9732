/*
 * Glide decoder that parses any input stream as an SVG document with AndroidSVG.
 */
package com.cyrazo.alibaba.image;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.caverock.androidsvg.SVG;

import java.io.IOException;
import java.io.InputStream;

public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

    @Override
    public boolean handles(@NonNull InputStream source, @NonNull Options options) {
        // Claims every stream, so decode is the first step that finds out whether the data really
        // is SVG.
        return true;
    }

    @Nullable
    @Override
    public Resource<SVG> decode(@NonNull InputStream source,
                                int width,
                                int height,
                                @NonNull Options options) throws IOException {
        // Parses the whole stream and ignores the requested width and height; any parse error
        // becomes an IOException, which Glide reports as a load failure.
        try {
            SVG svg = SVG.getFromInputStream(source);
            return new SvgResource(svg);
        } catch (Exception e) {
            throw new IOException("Cannot decode SVG", e);
        }
    }
}
