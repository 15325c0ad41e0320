/*
 * Binds one track to an HtmlTrackInfoTask's results. Received details go to the activity's
 * showTrackInfo together with that item, and fetch or parse failures leave the stream URL in the
 * activity's lastBadHtml.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class HtmlTrackInfoCallback
implements HtmlTrackInfoTask.MediaEventListener {
	final Audio164089 activity;
	/**
	 * The track the details are shown for, fixed at construction.
	 */
	final AudioItem item;
	@Override
	public final void onTrackInfoReceived(final StreamMetadata data) {
		activity.showTrackInfo(item, data);
	}

	/**
	 * Only FETCH_FAILED and PARSE_FAILED store the message, the stream URL, in lastBadHtml. Every
	 * other code is ignored.
	 */
	@Override
	public final void onMessage(final String streamUrl, final int code) {
		switch (code) {
		case HtmlTrackInfoTask.FETCH_FAILED:
		case HtmlTrackInfoTask.PARSE_FAILED:
			activity.lastBadHtml = streamUrl;
			break;
		default:
			break;
		}
	}

	HtmlTrackInfoCallback(final Audio164089 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
