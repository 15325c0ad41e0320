/*
 * Holds the details of one track: the counts and bitrate are public fields a reader fills after
 * construction, while the title is fixed at creation.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

/**
 * Details of a track for the track info dialog: the SHOUTcast counts of a live stream, or the
 * title and bitrate read from a file's tags.
 */
public class StreamMetadata {
    /**
     * Its title is "" and every number 0.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** STREAMSTATUS; anything but 0 means online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String streamTitle;

    StreamMetadata(String streamTitle) {
        // A null title, such as a file without a title tag gives, becomes "".
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The song title of a stream, or a file's title tag; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /** The one shared "no details" instance; the screens compare against it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
