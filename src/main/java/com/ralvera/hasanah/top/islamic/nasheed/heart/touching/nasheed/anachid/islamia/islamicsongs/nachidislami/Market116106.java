/*
 * Reads the store sublink from resources and opens it through MarketHelper for whichever store the
 * build targets: an Amazon path, a URI from the other-market lookup, or Google Play. Amazon shows
 * a toast when the converted path is empty, while the other-market branch does nothing if the
 * lookup returns null or empty.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.widget.Toast;

/**
 * Launches the app market (Amazon, another store or Google Play, as appropriate).
 */
public class Market116106 {
    /**
     * Opens the market link for the current store.
     */
    public void runIntent(Context context) {

        String sublink = context.getApplicationContext().getResources().getString(R.string.Market116106_sublink);
        if (MarketHelper.isAmazon()) {
            String path = MarketHelper.toAmazonPath(sublink);
            if (path.length() > 0) {
                MarketHelper.openUri(context, "amzn://apps/" + path, "http://www.amazon.com/gp/mas/dl/" + path);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isOtherMarket()) {
            String uri = MarketHelper.getOtherMarketUri(context, sublink);
            if (uri != null && !uri.equals("")) {
                MarketHelper.openUri(context, uri, uri);
            }
        } else {
            MarketHelper.openUri(context, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" : "http://play.google.com/store/") + sublink);
        }
    }
}
