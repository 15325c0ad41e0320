/*
 * Stage and outcome of a playlist manager request over three phases, loading, expanding and
 * saving, each with an in-progress, a done and an error value; only the first two have a cancelled
 * value.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * State of a playlist manager's last request. The names are stored in the manager's preferences and
 * broadcast as the STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and no older than the requested max age. */
    FRESH,
    /** The file exists but is older than the requested max age; it is not used. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
