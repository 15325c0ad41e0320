/*
 * Set on a CacheStore through setListener; it receives the address and its new state.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Told when the state of a cached address changes.
 */
public interface CacheListener {
    void onStatusChanged(String address, CacheItem.CacheItemState state);
}
