/*
 * Answers connectivity questions through one path. connectivity fetches the system
 * ConnectivityManager from the stored application context, and hasInternet inspects the
 * capabilities of the active network. isAvailable and canStream give the same answer; canDownload
 * adds a metered check on top.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network checks for the cache and its tasks, which have no Context of their own: they use the
 * application context kept by AndromoApplication and answer false while there is none.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether the active network reaches the internet. */
    public static boolean isAvailable() {
        return hasInternet(connectivity());
    }

    /** Whether audio can be streamed: the active network reaches the internet. */
    public static boolean canStream() {
        return hasInternet(connectivity());
    }

    /** Whether files can be downloaded: the active network reaches the internet and is not metered. */
    public static boolean canDownload() {
        ConnectivityManager connectivity = connectivity();
        // hasInternet returns false for a null manager, so isActiveNetworkMetered is only reached
        // when the manager exists.
        return hasInternet(connectivity) && !connectivity.isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        Context context = AndromoApplication.context;
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean hasInternet(ConnectivityManager connectivity) {
        if (connectivity == null) {
            return false;
        }
        // With no active network, for example in airplane mode, the answer is no internet.
        Network network = connectivity.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        // NET_CAPABILITY_INTERNET says the network is meant to reach the internet, not that any
        // server has actually answered.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
