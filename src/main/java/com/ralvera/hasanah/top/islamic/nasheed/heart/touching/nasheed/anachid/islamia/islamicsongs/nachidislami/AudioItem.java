/*
 * Parcelable value for one playlist track. It holds display strings, the path that identifies the
 * track, and a TrackType that decides how it is played, cached and shared. TrackType.parse turns a
 * playlist's type text into a kind, falling back on the path's scheme. Items are compared by path
 * through matches and areSame, not by object, and empty() matches nothing. The parcel holds the
 * seven fields in a fixed order, which the private Parcel constructor reads back.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The path is the asset name or the URL, and also the cache key. Parcelable
 * only (not Serializable), so Intent.putExtra and Bundle.putParcelable pick one overload.
 */
public class AudioItem implements Parcelable {

    /** Kind of track, from the playlist's track types array. */
    public enum TrackType {
        /** A file under the assets of the playlist's folder. */
        ASSET,
        /** An audio file on the web. */
        FILE,
        /** A live stream on the web. */
        STREAM,
        /** An RSS feed whose items replace this entry when the playlist is expanded. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track types entry: trimmed and case-insensitive. An empty or unknown entry is FILE
         * when the path has a scheme, else ASSET.
         */
        static TrackType parse(String type, String path) {
            // Locale.ROOT keeps lower-casing the same in every locale. For example, "FILE" becomes
            // "file" even where a locale would lower "I" to a dotless letter.
            String name = type != null ? type.trim().toLowerCase(Locale.ROOT) : "";
            switch (name) {
                case "asset":
                    return ASSET;
                case "file":
                    return FILE;
                case "stream":
                    return STREAM;
                case "podcast":
                    return PODCAST;
                default:
                    return path != null && Uri.parse(path.trim()).getScheme() != null ? FILE : ASSET;
            }
        }
    }

    public String title = "";
    /**
     * The constructor does not set artist, album or year, so they stay "" until assigned.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    /** Asset name or URL; also the cache key. */
    public String path = "";
    /** Null only for the item returned by empty(). */
    public TrackType type;

    /**
     * The arguments are stored as given, so a null title or path stays null.
     */
    public AudioItem(String path, String title, String description, TrackType type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        path = in.readString();
        String typeName = in.readString();
        // A null name, as written for empty()'s type, reads back as null instead of failing in
        // valueOf.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /** The item that stands for "no track": all strings empty, and it matches nothing. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    /** True when both are the same object or a matches b. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, because a == b. A null and a non-null item do not. Two
        // separate empty() items do not either, since they are different objects and have no path.
        return a == b || a != null && a.matches(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only plain files on the web can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** True for anything on the web; its path is shared as a link. */
    public boolean isWebLink() {
        return type == TrackType.FILE || type == TrackType.STREAM || type == TrackType.PODCAST;
    }

    /** Same path; false for null and for an item without a path, such as empty(). */
    public boolean matches(AudioItem other) {
        // The path.length() > 0 check keeps pathless items from matching one another. For example,
        // two empty() results do not match.
        return other != null && path != null && path.length() > 0 && path.equals(other.path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor exactly, so a new field has to be
        // added at the same place in both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(path);
        // The enum is sent by name, so reordering the TrackType constants leaves parcels readable,
        // but renaming one does not.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
