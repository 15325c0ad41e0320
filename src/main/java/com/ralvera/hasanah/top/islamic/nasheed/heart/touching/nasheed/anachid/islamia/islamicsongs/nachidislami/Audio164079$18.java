package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class Audio164079$18 implements Runnable {
  final Audio164079 activity;
  final AudioItem audioItem;

  Audio164079$18(Audio164079 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * Ends like a load with no track info: the title and description come from the audio item, every
   * other field is blanked, and then dialog 2 is shown.
   */
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio164079.access$5000(this.activity);
    Audio164079.access$5200(this.activity);
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Audio164079.access$4800(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
