/*
 * A one-value enum; STREAM is the only play mode.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/** How tracks are played: the app only streams through AudioService. */
public enum PlayerType {
    STREAM
}
