/*
 * Shows the track info dialog for an item whose tags are not read, taking only the title and
 * description from the item and blanking every tag field; the dialog calls mean it runs on the UI
 * thread.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class ShowAudioTrackInfoRunnable
implements Runnable {
	final Audio164089 activity;
	final AudioItem item;
	/**
	 * Like TrackInfoDialogListener but without metadata. Here the view is refreshed right after
	 * the reset, before the title and description are filled in.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio164089.GETTING_TRACK_INFO_DIALOG);
		activity.resetTrackInfo();
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio164089.TRACK_INFO_DIALOG);
	}

	ShowAudioTrackInfoRunnable(final Audio164089 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
