package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class HtmlTrackInfoCallback
implements HtmlTrackInfoTask.MediaEventListener {
	final Audio164089 activity;
	final AudioItem item;
	@Override
	public final void onTrackInfoReceived(final StreamMetadata data) {
		activity.showTrackInfo(item, data);
	}

	/**
	 * Only codes -3 and -1 store the error text in lastBadHtml. Every other code is ignored.
	 */
	@Override
	public final void onMessage(final String htmlError, final int code) {
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = htmlError;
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
