package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.os.AsyncTask;

/**
 * Fetches a track's details in the background for the track info dialog. The screens keep the
 * running task so they can cancel it; a cancelled task reports nothing, since AsyncTask then skips
 * onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
}
