package com.zenneTix.molek;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 f) {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
        f.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
