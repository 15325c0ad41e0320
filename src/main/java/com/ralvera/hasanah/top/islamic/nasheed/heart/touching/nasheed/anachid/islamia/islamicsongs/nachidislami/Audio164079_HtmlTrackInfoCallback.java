package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class Audio164079$16 implements HtmlTrackInfoTask.MediaEventListener {
  final Audio164079 activity;
  final AudioItem audioItem;

  Audio164079$16(Audio164079 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoReceived(StreamMetadata trackInfo) {
    this.activity.showTrackInfo(this.audioItem, trackInfo);
  }

  @Override
  public final void onMessage(String message, int code) {
    // Only codes -3 and -1 fall through to store the message in lastHtml. Every other code returns
    // and the message is dropped.
    switch (code) {
        default:
            return;
        case -3:
        case -1:
    }
    this.activity.lastHtml = message;
  }
}
