/*
 * Runnable an Audio164086 screen runs when a tag lookup fails. It removes dialog 3, the same one
 * the other Audio164086 helpers remove, and shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure.
 */
final class Audio164086_TrackInfoErrorRunnable implements Runnable
{
    final Audio164086 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio164086_TrackInfoErrorRunnable(Audio164086 activity)
    {
        this.activity = activity;
    }
}
