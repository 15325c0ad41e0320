/*
 * Answers which store this build targets from two compile-time flags, turns Google Play sublinks
 * into Amazon paths and opens store links with a fallback. openUri tries the preferred link first
 * and the fallback second, each built by viewIntent. It ends with a toast when neither link can be
 * handled.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * The app store this build is for (Google Play), and opening store links.
 */
public final class MarketHelper {

    /** True in a build for the Amazon store. */
    private static final boolean AMAZON = false;

    /** True in a build for a store other than Amazon and Google Play. */
    private static final boolean OTHER_MARKET = false;

    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return AMAZON;
    }

    public static boolean isOtherMarket() {
        return OTHER_MARKET;
    }

    /**
     * The Amazon path for a Google Play sublink: "details?id=" + package gives "android?p=" +
     * package. Other sublinks have no Amazon path, which is "".
     */
    public static String toAmazonPath(String sublink) {
        // For example, "details?id=com.x.y" gives "android?p=com.x.y", while "search?q=abc" gives
        // "".
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
    }

    /** The link of another store for a sublink; none, as this build names no other store. */
    public static String getOtherMarketUri(Context context, String sublink) {
        return null;
    }

    /**
     * Views uri, or fallback if no app handles uri, or else shows a toast saying the link could
     * not be opened.
     */
    public static void openUri(Context context, String uri, String fallback) {
        try {
            // ActivityNotFoundException means no installed app handles this link, so the fallback
            // is tried next.
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(context, fallback));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** A view intent for uri; from outside an activity it starts a new task. */
    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
