package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class Audio164079$17 implements TrackInfoListener {
  final Audio164079 activity;
  final AudioItem audioItem;

  Audio164079$17(Audio164079 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.audioItem.title;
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
    this.activity.refreshTrackInfoView();
    this.activity.showDialog(2);
  }
}
