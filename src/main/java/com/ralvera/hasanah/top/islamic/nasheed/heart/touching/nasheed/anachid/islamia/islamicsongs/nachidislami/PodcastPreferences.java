/*
 * Gives the screens their player type from a fixed value rather than from any stored setting.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;

/** Podcast settings of the app. */
public final class PodcastPreferences {

    /**
     * Private, so the class only holds static helpers.
     */
    private PodcastPreferences() {
    }

    /** The player the screens use; there is no setting, so always STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
