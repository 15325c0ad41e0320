/*
 * HtmlTrackInfoTask listener tied to one Audio164079 screen and one audio item. Received metadata
 * goes to the screen's showTrackInfo together with that item. Fetch and parse failure messages are
 * kept in the screen's lastHtml.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class Audio164079_HtmlTrackInfoCallback implements HtmlTrackInfoTask.MediaEventListener {
  final Audio164079 activity;
  final AudioItem audioItem;

  Audio164079_HtmlTrackInfoCallback(Audio164079 activity, AudioItem audioItem) {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoReceived(StreamMetadata trackInfo) {
    this.activity.showTrackInfo(this.audioItem, trackInfo);
  }

  @Override
  public final void onMessage(String message, int code) {
    // Only FETCH_FAILED and PARSE_FAILED fall through to store the message in lastHtml. Every
    // other code returns and the message is dropped.
    switch (code) {
        default:
            return;
        case HtmlTrackInfoTask.FETCH_FAILED:
        case HtmlTrackInfoTask.PARSE_FAILED:
    }
    // A later failure overwrites the stored message; nothing here clears it.
    this.activity.lastHtml = message;
  }
}
