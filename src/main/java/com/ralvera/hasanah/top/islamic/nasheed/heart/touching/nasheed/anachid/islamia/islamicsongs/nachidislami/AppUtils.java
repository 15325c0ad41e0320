/*
 * Static helper that reads the version name of this app's own package from the package manager.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public final class AppUtils {

    /**
     * The constructor is private, so the class cannot be instantiated; it only holds static
     * methods.
     */
    private AppUtils() {
    }

    /** The app's version name, or "" if the package manager has none. */
    public static String getAppVersion(Context context) {
        try {
            // Flags 0 requests no extra package data; only versionName is read.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
