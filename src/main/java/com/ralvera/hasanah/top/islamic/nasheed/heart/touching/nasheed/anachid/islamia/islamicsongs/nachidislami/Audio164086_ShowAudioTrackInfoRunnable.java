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
        this$0.resetTrackInfo();
        // The dialog is prepared here before the fields are set. The tag listener prepares it
        // after the text update.
        this$0.refreshTrackInfoView();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio164086$18(Audio164086 audio164086, AudioItem audioitem)
    {
        this$0 = audio164086;
        val$audioItem = audioitem;
        
    }
}
