/*
 * Background task that loads an asset's track tags through MediaMetadataRetriever and hands the
 * result to the screen's callbacks on the UI thread. It reuses StreamTrackInfoTask's static
 * helpers to read the tags, release the retriever and deliver the result. Asset and stream tracks
 * therefore end in one shared path.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, from the descriptor the screen opened, as StreamTrackInfoTask does
 * for a path. The descriptor is closed when the task is done with it.
 */
public class AssetFileTask extends TrackInfoTask<AssetFileDescriptor> {
    private final StreamTrackInfoTask.StreamTrackInfoCallbacks callbacks;

    public AssetFileTask(StreamTrackInfoTask.StreamTrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Returns null when the asset can't be read. */
    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read and closed; any further ones are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into a larger
            // packed file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return StreamTrackInfoTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including
            // failures, so neither is left open.
            StreamTrackInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        StreamTrackInfoTask.deliver(callbacks, info);
    }
}
