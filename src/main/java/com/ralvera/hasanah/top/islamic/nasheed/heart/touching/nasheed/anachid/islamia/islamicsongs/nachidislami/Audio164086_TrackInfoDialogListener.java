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
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result blanks artist, album and year so the previous track's values are not
        // shown.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoView();
        this$0.showDialog(2);
    }

    Audio164086$17(Audio164086 audio164086, AudioItem audioitem)
    {
        this$0 = audio164086;
        val$audioItem = audioitem;
        
    }
}
