/*
 * A plain mutable record the cache store holds per address; its fields are written directly, with
 * no checks on their values.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * The cache entry of one address: its state, whether the file is on disk, where it is stored and
 * how far its playback or download got.
 */
public class CacheItem {

    /** Life cycle of a cached address. The names go out in the STATUS extra of status broadcasts. */
    public enum CacheItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * A new item is NONE, not downloaded, with progress 0 and an empty path.
     */
    public CacheItemState state = CacheItemState.NONE;
    public boolean downloaded;
    /** File the address is downloaded to; empty until one is assigned. */
    public String path = "";
    public int progress;

    /** A fresh item for an address the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
