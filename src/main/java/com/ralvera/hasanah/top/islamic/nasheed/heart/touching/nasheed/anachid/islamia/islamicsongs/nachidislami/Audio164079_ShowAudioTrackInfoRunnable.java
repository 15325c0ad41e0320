/*
 * Runnable that an Audio164079 screen runs to show the track info dialog for one audio item
 * without fetched tags. It writes straight into the screen's track info fields and dialogs, so it
 * belongs on the UI thread.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class Audio164079_ShowAudioTrackInfoRunnable implements Runnable {
  final Audio164079 activity;
  final AudioItem audioItem;

  Audio164079_ShowAudioTrackInfoRunnable(Audio164079 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * Ends like a load with no track info: the title and description come from the audio item, every
   * other field is blanked, and then the track info dialog is shown.
   */
  @Override
  public final void run() {
    this.activity.removeDialog(Audio164079.DIALOG_GET_TRACK_INFO);
    this.activity.resetTrackInfo();
    // The view is refreshed before the fields are filled, whereas the tag listener refreshes after
    // filling them.
    this.activity.refreshTrackInfoView();
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    // prepareTrackInfo runs only after all six fields are set, so anything it reads belongs to
    // this item.
    this.activity.prepareTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio164079.DIALOG_TRACK_INFO);
  }
}
