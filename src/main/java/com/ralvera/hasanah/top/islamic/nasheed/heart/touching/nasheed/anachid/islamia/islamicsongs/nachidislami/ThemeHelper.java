/*
 * Reads an activity's theme resource from the package manager and the app name from resources.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Theme and name of the app's screens.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The theme of the activity, as the manifest gives it (its own or the application's). */
    public static int getThemeId(Context context) {
        try {
            // context must be an Activity, since it is cast to one; getThemeResource already falls
            // back to the application's theme when the activity sets none.
            return context.getPackageManager()
                    .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return context.getApplicationInfo().theme;
        }
    }

    /** The app's name; the same under every theme. */
    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
