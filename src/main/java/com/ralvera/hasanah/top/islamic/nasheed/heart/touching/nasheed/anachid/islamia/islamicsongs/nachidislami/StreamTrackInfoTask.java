/*
 * Runs MediaMetadataRetriever off the main thread and returns its result to one callback on the
 * main thread: doInBackground yields a StreamMetadata or null, and onPostExecute passes it through
 * deliver, which turns null into onError.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, from a path or an http(s) URL: the title becomes the stream title, and
 * the bitrate is given in kbit/s.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    /** Receives the result on the main thread. */
    public interface StreamTrackInfoCallbacks {
        void streamTrackInfoReady(StreamMetadata info);

        /** Called when the source can't be read; by default it reports no details. */
        default void onError() {
            streamTrackInfoReady(StreamMetadata.empty());
        }
    }

    private final StreamTrackInfoCallbacks callbacks;

    public StreamTrackInfoTask(StreamTrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Returns null when the source can't be read. */
    @Override
    protected StreamMetadata doInBackground(String... paths) {
        // Only the first argument is read; execute must be given at least one path.
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isHttpUrl(path) || URLUtil.isHttpsUrl(path)) {
                // A URL goes through the header-map overload, here with no headers; anything else
                // is treated as a local path.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, including after an exception.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata info) {
        deliver(callbacks, info);
    }

    /** Passes a result on, or reports the error that a null result stands for. */
    static void deliver(StreamTrackInfoCallbacks callbacks, StreamMetadata info) {
        if (info != null) {
            callbacks.streamTrackInfoReady(info);
        } else {
            callbacks.onError();
        }
    }

    /** The title and bitrate of the retriever's source; other numbers stay 0. */
    static StreamMetadata readMetadata(MediaMetadataRetriever retriever) {
        StreamMetadata info = new StreamMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is bits per second as text: "128000" becomes 128, and integer division drops
            // the rest, so "128999" is also 128.
            info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
