package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/** Applies the default options for Glide, which cause it to prefer the ARGB_8888 format. */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 keeps the alpha channel and full colour depth, at four bytes per pixel.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
