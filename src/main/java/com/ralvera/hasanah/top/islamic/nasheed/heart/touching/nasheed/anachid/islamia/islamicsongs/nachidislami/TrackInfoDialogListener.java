/*
 * Turns a tag result into the activity's track info fields and opens the track info dialog: the
 * title and description always come from the item, the tags from info.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

final class TrackInfoDialogListener
implements TrackInfoListener {
	final Audio164089 activity;
	final AudioItem item;

	/**
	 * Closes the getting-track-info dialog before showing the track info dialog. A null info
	 * leaves artist, album and year as empty strings rather than null. The Shoutcast field is
	 * always cleared.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(Audio164089.GETTING_TRACK_INFO_DIALOG);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			// Values from info are copied as they are, so a tag the reader left null stays null.
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();
		activity.showingTrackInfo = true;
		// The view is refreshed only after every field is set, then the dialog opens.
		activity.refreshTrackInfoView();
		activity.showDialog(Audio164089.TRACK_INFO_DIALOG);
	}

	TrackInfoDialogListener(final Audio164089 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
