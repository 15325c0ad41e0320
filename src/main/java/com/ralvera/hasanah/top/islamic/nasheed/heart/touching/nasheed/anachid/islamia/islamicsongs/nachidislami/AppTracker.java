/*
 * Tracker object with no fields or methods. Its single instance lives in Holder, whose class
 * initialisation runs once, so every reader gets the same object.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Stand-in for the analytics tracker. No analytics service is part of this build, so it records
 * and sends nothing.
 */
public class AppTracker {

    /** Holds the one instance, created on the first read of INSTANCE. */
    public static class Holder {
        public static final AppTracker INSTANCE = new AppTracker();
    }
}
