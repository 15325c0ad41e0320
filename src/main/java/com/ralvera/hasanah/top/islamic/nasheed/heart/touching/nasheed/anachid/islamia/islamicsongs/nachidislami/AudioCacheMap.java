/*
 * Per-address record of download progress, state, file path and downloaded flag, behind the
 * CacheStore interface. Writers go through entry(), which creates an item the first time an
 * address is used. State changes go through changeState(), which notifies the single listener only
 * on a real change. The data is serialised two ways, both in insertion order: toJson and fromJson
 * for the file on disk, and writeToParcel and CREATOR for intents. Readers never create entries;
 * an unknown address reads as the empty item, NONE, "" or false.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by address. It travels between AudioCacheService and its
 * saver and loader as a Parcelable extra. Methods are synchronized because the screens' cache
 * tasks call them from a worker thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /** Shared empty map, compared by identity; it never gets a listener. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so the JSON and parcel output list entries in the order
     * their addresses were first used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Only one listener is kept at a time. Setting another replaces it, and null stops
     * notifications.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /** The entry of the address, created when the map does not hold it yet. */
    private CacheItem entry(String address) {
        // This method is not synchronized itself. The synchronized callers hold the lock, and
        // fromJson and the Creator use it on a map no other thread can see yet.
        CacheItem item = items.get(address);
        if (item == null) {
            item = new CacheItem();
            items.put(address, item);
        }
        return item;
    }

    /** Sets the state and tells the listener when it changed. */
    private void changeState(String address, CacheItem item, CacheItemState state) {
        // Enum identity is compared, so setting the same state twice notifies only once.
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                // The call happens while the map's lock is held, because every caller is
                // synchronized.
                listener.onStatusChanged(address, state);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(String address) {
        CacheItem item = items.get(address);
        // A miss returns CacheItem.empty() without adding the address, so contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's external "audio" files folder, or files/audio when there is no external storage. */
    @Override
    public String getCacheDirectory() {
        // This relies on AndromoApplication.context being set, and it does not need a screen.
        Context context = AndromoApplication.context;
        // getExternalFilesDir returns null when shared storage is unavailable.
        File directory = context.getExternalFilesDir("audio");
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio");
        }
        return directory.getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String address, int progress) {
        // Setting only the progress creates the entry if needed but never notifies the listener.
        entry(address).progress = progress;
    }

    @Override
    public synchronized void setItemState(String address, int progress, CacheItemState state) {
        CacheItem item = entry(address);
        // Progress is stored before the state change, so a listener that reads the item sees the
        // new progress.
        item.progress = progress;
        changeState(address, item, state);
    }

    @Override
    public synchronized void setStatus(String address, CacheItemState state) {
        changeState(address, entry(address), state);
    }

    @Override
    public synchronized void setPath(String address, String path) {
        entry(address).path = path;
    }

    @Override
    public synchronized void setDownloaded(String address, boolean downloaded) {
        entry(address).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String address) {
        // This is true even for an entry that was only touched by setProgress, whatever its state.
        return items.containsKey(address);
    }

    @Override
    public synchronized boolean isDownloaded(String address) {
        CacheItem item = items.get(address);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItemState getStatus(String address) {
        CacheItem item = items.get(address);
        return item != null ? item.state : CacheItemState.NONE;
    }

    @Override
    public synchronized String getPath(String address) {
        CacheItem item = items.get(address);
        // A missing entry and a null path both read as "".
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public synchronized String getUrl(String path) {
        // This is a linear scan. If two entries share a path, the first inserted address wins. A
        // null path argument never matches and gives "".
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path != null && entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The cache directory, the SHA-1 of the address in hex and the extension of the file name
     * the address suggests, so each address gets its own file.
     */
    @Override
    public String createPath(String address) {
        String name = URLUtil.guessFileName(address, null, null);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        try {
            // SHA-1 gives 20 bytes, so the file name is 40 hex characters plus the extension, and
            // the same address always maps to the same file.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(address.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero, so byte 0x0a becomes "0a". It formats a negative
                // byte as its unsigned value, so -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return new File(getCacheDirectory(), hex + extension).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this wraps an exception that is not
            // expected in practice.
            throw new IllegalStateException(e);
        }
    }

    /** The entries as the JSON text AudioCacheSaver stores. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("address", entry.getKey());
            // JSONObject.put with a null value removes the key, and fromJson's optString then
            // reads the path back as "".
            object.put("path", item.path);
            // The state is stored by enum name, so renaming a CacheItemState constant makes
            // existing files fail in fromJson.
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            object.put("progress", item.progress);
            array.put(object);
        }
        return array.toString();
    }

    /** Reads the text written by toJson; an unknown state name throws IllegalArgumentException. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // If the text repeats an address, the same entry is reused, so the later object
            // overwrites the earlier one.
            CacheItem item = map.entry(object.getString("address"));
            item.path = object.optString("path", "");
            // AudioCacheLoader catches the exception from an unknown state name and falls back to
            // an empty map.
            item.state = CacheItemState.valueOf(object.getString("state"));
            // getBoolean and getInt throw JSONException when their key is missing, so every field
            // except path is required.
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The entry count, then the address, path, state name, downloaded flag and progress of each. */
    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first so that createFromParcel knows how many groups of five values to
        // read. The order here must match the reader field for field.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Parcel carries a null string as null, so a null path survives the parcel, unlike the
            // JSON.
            dest.writeString(item.path);
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // The rebuilt map has no listener; whoever receives it must set one.
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.state = CacheItemState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                item.progress = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
