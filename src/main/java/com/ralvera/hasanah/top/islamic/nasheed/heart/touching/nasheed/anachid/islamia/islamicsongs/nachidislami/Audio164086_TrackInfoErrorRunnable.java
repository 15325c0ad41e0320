package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports failure. Duration 1 is Toast.LENGTH_LONG.
 */
final class Audio164086$19 implements Runnable
{
    final Audio164086 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio164086$19(Audio164086 audio164086)
    {
        this$0 = audio164086;
        
    }
}
