package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Resource ids the custom views read by index.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class styleable {

        /** Indexes: 0 adjust, 1 ratioViewId, 2 widthRatio, 3 heightRatio (attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
