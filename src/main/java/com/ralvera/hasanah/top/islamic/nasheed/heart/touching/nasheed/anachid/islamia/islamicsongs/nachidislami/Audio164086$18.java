package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Shows the track info dialog with the tag fields blank.
 */
final class Audio164086$18 implements Runnable
{
    final AudioItem val$audioItem;
    final Audio164086 this$0;
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio164086.clearTrackInfo(this$0);
        // The dialog is prepared here before the fields are set. The tag listener prepares it
        // after the text update.
        Audio164086.prepareTrackInfoDialog(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.year = "";
        this$0.shoutcast = "";
        this$0.description = val$audioItem.description;
        Audio164086.updateTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio164086$18(Audio164086 audio164086, AudioItem audioitem)
    {
        this$0 = audio164086;
        val$audioItem = audioitem;
        
    }
}
