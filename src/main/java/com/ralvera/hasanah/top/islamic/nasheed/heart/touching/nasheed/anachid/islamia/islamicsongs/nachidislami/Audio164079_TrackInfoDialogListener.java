/*
 * TrackInfoListener tied to one Audio164079 screen and one audio item. When the tag result
 * arrives, it rewrites the screen's track info fields from the item and the tags, then shows the
 * track info dialog.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class Audio164079_TrackInfoDialogListener implements TrackInfoListener {
  final Audio164079 activity;
  final AudioItem audioItem;

  Audio164079_TrackInfoDialogListener(Audio164079 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * The get-track-info progress dialog is removed before the track info dialog is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(Audio164079.DIALOG_GET_TRACK_INFO);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.audioItem.title;
    // A null result blanks artist, album and year instead of keeping values from an earlier track.
    // For example, a failed lookup shows only the item's title and description.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared. The description always comes from the audio item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.prepareTrackInfo();
    this.activity.showingTrackInfo = true;
    // The view is refreshed only after every field is set and prepared, so it shows the new
    // track's values.
    this.activity.refreshTrackInfoView();
    this.activity.showDialog(Audio164079.DIALOG_TRACK_INFO);
  }
}
