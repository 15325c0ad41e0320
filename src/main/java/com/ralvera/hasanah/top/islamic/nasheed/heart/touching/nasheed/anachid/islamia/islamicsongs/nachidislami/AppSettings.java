/*
 * Settings object with no fields or methods, kept as a single instance. Holder's class
 * initialisation runs only once, even when several threads read it first.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * The app's settings object. No setting is read by the app yet; the one instance is created by the
 * application at start-up.
 */
public class AppSettings {

    /** Holds the one instance, created on the first read of INSTANCE. */
    public static class Holder {
        public static final AppSettings INSTANCE = new AppSettings();
    }
}
