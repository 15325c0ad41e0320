/*
 * Two shared, mutable static dimensions in pixels, which start at 2048 by 2048 until a measured
 * value replaces them.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * The largest bitmap size the hardware can draw, as MaxTextureSizeLinearLayout last read it.
 */
public final class MaxTextureSize {

    public static int width = 2048;
    public static int height = 2048;

    private MaxTextureSize() {
    }
}
