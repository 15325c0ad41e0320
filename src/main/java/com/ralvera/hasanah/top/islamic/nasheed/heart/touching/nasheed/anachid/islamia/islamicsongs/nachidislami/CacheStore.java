/*
 * Keeps one CacheItem per address, written field by field through the setters, and maps both ways
 * between an address and its file. createPath hands out a new file in the cache directory, setPath
 * records it, and getPath and getUrl look it up from either side.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Per-address cache state shared by AudioCacheService and AudioCacheMap. Every String argument is
 * the address of the audio, except the file path given to getUrl.
 */
public interface CacheStore {
    CacheItem getItem(String address);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String address, int progress);

    /**
     * Sets the progress and the state together, where setStatus changes the state alone.
     */
    void setItemState(String address, int progress, CacheItem.CacheItemState state);

    void setStatus(String address, CacheItem.CacheItemState state);

    void setPath(String address, String path);

    void setDownloaded(String address, boolean downloaded);

    boolean contains(String address);

    boolean isDownloaded(String address);

    CacheItem.CacheItemState getStatus(String address);

    /** The file path of the address, or "" when it has none. */
    String getPath(String address);

    /** The address whose file is the given path, or "". */
    String getUrl(String path);

    /** A new file path inside getCacheDirectory() for the address. */
    String createPath(String address);
}
