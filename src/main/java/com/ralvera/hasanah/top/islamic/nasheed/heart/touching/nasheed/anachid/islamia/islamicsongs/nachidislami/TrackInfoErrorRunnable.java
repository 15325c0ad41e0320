/*
 * Ends a failed track info request by dropping the progress dialog and telling the user the
 * details could not be read.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
	final Audio164089 activity;

	/**
	 * Closes the getting-track-info dialog and shows a long toast. Both steps need the UI thread.
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio164089.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	TrackInfoErrorRunnable(final Audio164089 activity) {
		this.activity = activity;
	}
}
