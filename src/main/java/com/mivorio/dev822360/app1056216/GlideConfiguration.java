/*
 * Glide module that makes Glide prefer ARGB_8888 when decoding bitmaps, keeping full colour and
 * alpha at four bytes per pixel.
 */
package com.mivorio.dev822360.app1056216;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets preferred bitmap decoding configuration.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components are kept.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
