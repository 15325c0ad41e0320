/*
 * Int codes for when a helper runs its pending action: at once, after the request, on close, or on
 * close or dismiss.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/** When an interstitial helper runs its pending action. Compared with int states, so not an enum. */
public class ActionTiming {
    public static final int IMMEDIATE = 0;
    public static final int AFTER_REQUEST = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_DISMISS = 3;
}
