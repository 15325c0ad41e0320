/*
 * Callback through which a tag reader hands its result to a screen.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Receives a track's tags; the argument may be null when there are none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
