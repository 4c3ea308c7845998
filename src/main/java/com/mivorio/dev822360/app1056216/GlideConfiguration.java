package com.mivorio.dev822360.app1056216;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets preferred bitmap decoding configuration.
 */
public class GlideConfiguration implements a {
    /**
     * Final, so subclasses cannot replace the value assigned here.
     */
    @Override
    public final void a(f_2 builder) {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
