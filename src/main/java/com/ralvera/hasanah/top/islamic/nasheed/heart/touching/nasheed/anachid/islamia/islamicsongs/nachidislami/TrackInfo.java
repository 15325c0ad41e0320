/*
 * A plain holder of three tag strings, filled by whoever reads the tags.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Tags of a track for the track info dialog, read by the screens' TrackInfoListener
 * implementations.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
