package com.cyrazo.alibaba.image;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type that {@link GlideRequests} stores, as Glide's annotation processor would
 * generate it. The app defines no option extensions, so it adds nothing to {@link RequestOptions}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
