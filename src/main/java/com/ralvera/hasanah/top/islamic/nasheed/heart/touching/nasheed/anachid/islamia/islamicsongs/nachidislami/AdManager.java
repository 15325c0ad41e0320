/*
 * Static ad hooks that screens call at start-up, when they have a content ad layout, on restart
 * and after an interstitial. Every body is empty, so the arguments are ignored and no state is
 * kept.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad network is part of this build: no ad is requested or shown,
 * and the content ad layout stays empty.
 */
public class AdManager {

    public static void init(Context context) {
    }

    public static void addContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }

    public static void onInterstitialFinished() {
    }
}
