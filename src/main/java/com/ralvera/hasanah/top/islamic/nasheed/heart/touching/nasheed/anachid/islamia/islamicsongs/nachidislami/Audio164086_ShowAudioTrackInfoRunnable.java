/*
 * Runnable that opens an Audio164086 screen's track info dialog for one item, using only the
 * item's title and description. It uses the same dialog ids, 3 and 2, as the tag listener.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Shows the track info dialog with the tag fields blank.
 */
final class Audio164086_ShowAudioTrackInfoRunnable implements Runnable
{
    final AudioItem audioItem;
    final Audio164086 activity;
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // The view is refreshed here before the fields are set. The tag listener refreshes it
        // after the text update.
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // prepareTrackInfo follows all six assignments, so anything it reads belongs to this item.
        activity.prepareTrackInfo();
        // The flag is set before showDialog(2), once the fields are ready.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio164086_ShowAudioTrackInfoRunnable(Audio164086 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
