/*
 * Receives HtmlTrackInfoTask events for one Audio164086 screen. Received metadata goes to the
 * screen's showTrackInfo with the bound item; only fetch or parse failures are stored.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Metadata listener tied to one audio item.
 */
final class Audio164086_HtmlTrackInfoCallback implements HtmlTrackInfoTask.MediaEventListener
{
    final AudioItem audioItem;
    final Audio164086 activity;
    
    @Override
    public final void onTrackInfoReceived(StreamMetadata metadata)
    {
        // The item bound at creation is passed, not whatever the screen is playing now.
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        switch (code)
        {
        // Any other code is ignored, leaving lastHtml as it was.
        default:
            break;

        // Only FETCH_FAILED and PARSE_FAILED keep the message, the stream URL, as the activity's
        // lastHtml. Other codes drop it.
        case HtmlTrackInfoTask.FETCH_FAILED:
        case HtmlTrackInfoTask.PARSE_FAILED:
            activity.lastHtml = message;
            break;
        }
    }

    Audio164086_HtmlTrackInfoCallback(Audio164086 activity, AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }
}
