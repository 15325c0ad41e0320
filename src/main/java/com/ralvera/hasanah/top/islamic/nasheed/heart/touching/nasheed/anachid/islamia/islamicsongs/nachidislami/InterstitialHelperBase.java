package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Base class for interstitial helpers; runs a pending action around the display of an interstitial. */
public abstract class InterstitialHelperBase {

    /** Broadcast receiver used to monitor audio playback state changes */
    private static AudioServiceReceiver audioReceiver;

    /** Determines whether this helper is enabled */
    boolean enabled = true;

    /** When set, the current item is captured on the next pause */
    static boolean awaitingItem;

    /** The most recently captured item */
    static AudioItem lastItem;

    static boolean restored;

    static Context context;

    /** Pending action (e.g. playback of audio) */
    private Runnable pendingAction;

    /** Registers the audio receiver */
    static void registerReceiver(Context context) {
        /* Only register if we haven't registered already */
        if(audioReceiver == null) {
            // create and register receiver
            IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    /** Unregisters the audio receiver */
    static void unregisterReceiver(Context context) {
        if(audioReceiver != null) {
            // unregister audio service receiver
            try {
                // Throws IllegalArgumentException if the receiver is not registered with this
                // context. The error is logged and ignored.
                context.unregisterReceiver(audioReceiver);
            }
            catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering failed, so registerReceiver can register again.
            audioReceiver = null;
        }
    }

    /** Performs any pending action by executing the corresponding runnable */
    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later close or dismiss does not run the same action
            // twice.
            pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean canLoad(Activity activity);

    protected abstract int getState();

    protected abstract boolean isReady();

    protected void onHidden(Activity activity) {
    }

    protected final void onClosed() {
        // Runs the action only for ON_CLOSE or ON_CLOSE_OR_DISMISS timing; the finished notice is
        // sent in every case.
        if(getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    protected final void onDismissed() {
        // A dismiss runs the action only for ON_CLOSE_OR_DISMISS timing.
        if(getState() == ActionTiming.ON_CLOSE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /** Requests an interstitial ad to be shown */
    public final boolean requestShow(Activity activity, Runnable action) {
        // Replaces any earlier action that has not run yet.
        pendingAction = action;
        if(getState() == ActionTiming.IMMEDIATE) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        boolean canLoad = canLoad(activity);
        // If nothing can be loaded, the action runs now rather than waiting for a close or dismiss
        // that will not come.
        if (!canLoad || getState() == ActionTiming.AFTER_REQUEST) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }
        return canLoad;
    }

    /** Broadcast receiver for audio playback events */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stateName = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.STATE");
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Cleared after one capture, so later pauses do not overwrite lastItem
                        // until awaitingItem is set again.
                        if (awaitingItem) {
                            lastItem = intent.getParcelableExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }
            }
        }
    }
}
