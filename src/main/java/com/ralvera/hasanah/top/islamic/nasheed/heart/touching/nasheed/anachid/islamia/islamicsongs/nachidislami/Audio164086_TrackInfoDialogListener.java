/*
 * TrackInfoListener bound to one Audio164086 screen and one item. When a tag lookup ends, whether
 * it succeeded or not, it rewrites the screen's track info fields and opens dialog 2 with them. It
 * follows the same order of steps as the Audio164079 listener.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Fills the track info dialog from fetched tags. Title and description always come from the audio
 * item.
 */
final class Audio164086_TrackInfoDialogListener implements TrackInfoListener
{
    final AudioItem audioItem;
    final Audio164086 activity;
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        // resetTrackInfo comes first, so whatever it clears, the assignments below take effect.
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year so the previous track's values are not
        // shown.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        // The view is refreshed after prepareTrackInfo and the flag, so it holds the new values
        // before the dialog opens.
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

    Audio164086_TrackInfoDialogListener(Audio164086 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
