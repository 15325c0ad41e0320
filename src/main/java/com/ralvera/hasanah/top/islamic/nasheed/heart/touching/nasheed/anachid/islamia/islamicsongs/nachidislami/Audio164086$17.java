package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Fills the track info dialog from fetched tags. Title and description always come from the audio
 * item.
 */
final class Audio164086$17 implements TrackInfoListener
{
    final AudioItem val$audioItem;
    final Audio164086 this$0;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio164086.clearTrackInfo(this$0);
        this$0.trackTitle = val$audioItem.title;
        // A null result blanks artist, album and year so the previous track's values are not
        // shown.
        if(trackInfo != null)
        {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.year = trackInfo.year;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.year = "";
        }
        this$0.shoutcast = "";
        this$0.description = val$audioItem.description;
        Audio164086.updateTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        Audio164086.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio164086$17(Audio164086 audio164086, AudioItem audioitem)
    {
        this$0 = audio164086;
        val$audioItem = audioitem;
        
    }
}
