package com.altatix.surahalbaqarahmp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 keeps alpha and full colour at four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
