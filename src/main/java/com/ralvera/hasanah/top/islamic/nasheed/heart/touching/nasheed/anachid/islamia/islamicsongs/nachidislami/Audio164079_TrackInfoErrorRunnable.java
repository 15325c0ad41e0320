/*
 * Runnable posted to an Audio164079 screen when track info can't be fetched. It removes the
 * progress dialog and shows a long toast saying so.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.widget.Toast;

final class Audio164079_TrackInfoErrorRunnable implements Runnable {
  final Audio164079 activity;

  Audio164079_TrackInfoErrorRunnable(Audio164079 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // removeDialog also drops the saved dialog, so the next fetch creates a fresh one.
    this.activity.removeDialog(Audio164079.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
