/*
 * Models a screen's track list and the way playback moves through it, together with its storage
 * and its construction from resources or podcast feeds. PlaylistBuilder gathers items from a
 * screen's string arrays, or PlaylistExpander fills one by replacing podcast entries with feed
 * items. build() then copies the settings and items into a new Playlist. PlaylistStorage converts
 * a Playlist to JSON and back, including the current index and the shuffled order. next, previous
 * and nextIndex read the play order through playOrder and playPosition, which map positions to
 * item indexes only while the mode is SHUFFLE and an order exists.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one screen with a current index (-1 for none). A screen and AudioService share one
 * object. The items keep their list order; shuffling renews a separate play order, which next,
 * previous and AudioService follow while the mode is SHUFFLE.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Applied by AudioService when a track ends; manual moves ignore it. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where the playlist came from: the screen's own arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves on: MANUAL is a press of Prev or Next. */
    public enum AdvanceMode {
        MANUAL
    }

    public String id;
    public String name;
    /** Asset folder of the ASSET tracks; null or "" means the assets root. */
    public String folder;
    public PlaylistSource source;
    /** Screen class that built the playlist. */
    public String className;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Set by AudioService and the screens; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** True once a shuffled play order has been made; the items keep their order. */
    public boolean shuffled;
    public int sortOrder;
    public boolean repeat;
    public boolean autoPlay;

    /**
     * Items are never reordered; shuffling only changes order. Indexes held elsewhere, such as
     * currentIndex, therefore stay valid across shuffles.
     */
    private final ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index, because setCurrentIndex and the moves below only store results
     * of isValidIndex or playOrder.
     */
    private int currentIndex = -1;
    /** The item indexes in shuffled play order; null until the first shuffle. */
    private ArrayList<Integer> order;

    /**
     * True when any entry of the types array is a podcast feed, so the playlist has to be expanded
     * by the manager instead of built from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Loops over the files array. A shorter types array reads "" for the missing entries, and
        // TrackType.parse receives that together with the file path.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(entry(types, i), files[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare: PlaylistStorage writes to the app's files directory, which always exists. */
    public static void prepareStorage() {
    }

    /** The array entry at i, or "" for a shorter array. */
    private static String entry(String[] values, int i) {
        // Guards against arrays of unequal length: three files with two titles give "" as the
        // third title.
        return values != null && i < values.length ? values[i] : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current track. */
    public void setCurrentIndex(int index) {
        // For example, with three items both setCurrentIndex(3) and setCurrentIndex(-5) leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test means that, while nothing is current, no index counts as current, not even
        // -1.
        return index != -1 && index == currentIndex;
    }

    /** The item's path, which is also its cache key; null for an index outside the list. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.path : null;
    }

    /** Position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by reference, so an equal copy of an item is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first item with this path, or -1. */
    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null path matches an item whose
            // path is null.
            if (TextUtils.equals(items.get(i).path, path)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id count as the same, because TextUtils.equals(null, null) is
        // true.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** The same paths in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Each side maps positions through its own playOrder. A shuffled playlist and a
            // sequential one therefore match only if the shuffle yields the same path sequence.
            // The current index is not compared.
            if (!TextUtils.equals(getUri(playOrder(i)), other.getUri(other.playOrder(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order; the items and the current index stay as they are. */
    public void shuffle() {
        // The order holds every index from 0 to size-1 exactly once, so playOrder maps positions
        // one to one; three items may give [2, 0, 1].
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle draws from its own default random source, so each call gives an
        // independent permutation.
        Collections.shuffle(order);
        shuffled = true;
    }

    /** The index of the item at this position of the play order. */
    private int playOrder(int position) {
        // A shuffled order is ignored in SEQUENTIAL mode and used again, without reshuffling, when
        // the mode returns to SHUFFLE. With order [2, 0, 1], position 0 plays item 2.
        return playlistMode == PlaylistMode.SHUFFLE && order != null ? order.get(position) : position;
    }

    /** The current item's position in the play order, or -1. */
    private int playPosition() {
        // The inverse of playOrder: with order [2, 0, 1] and current item 0, the position is 1.
        // With no current item, indexOf(-1) also gives -1, so the next position is 0.
        return playlistMode == PlaylistMode.SHUFFLE && order != null ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * The index after the current one in play order (the first when none is current); after the
     * last, the first if wrap, else -1.
     */
    public int nextIndex(boolean wrap) {
        // Worked case: three sequential items with current 2 give position 3, which is past the
        // end, so wrap returns item 0 and no wrap returns -1. With no current item the position is
        // 0, the first in play order. An empty list always gives -1.
        int position = playPosition() + 1;
        if (position < items.size()) {
            return playOrder(position);
        }
        return wrap && !items.isEmpty() ? playOrder(0) : -1;
    }

    /**
     * Moves to the next item in play order, from the last back to the first (from none to the
     * first). Only the index moves; the repeat mode is AudioService's business at a track's end.
     */
    public void next(AdvanceMode mode) {
        if (!items.isEmpty()) {
            // With items present the result is never -1, because wrap is true.
            currentIndex = nextIndex(true);
        }
    }

    /** Moves to the previous item in play order, from the first (or none) to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From the first position, or from none (-1), the move wraps to the last position in
            // play order. With three sequential items, previous from 0 or from -1 goes to 2.
            int position = playPosition();
            currentIndex = playOrder(position > 0 ? position - 1 : items.size() - 1);
        }
    }

    /**
     * Makes a playlist from a screen's four track arrays. Without tracks, build() gives the template
     * that carries id and modes to the playlist manager.
     */
    public static class PlaylistBuilder {
        public String id;
        public PlaylistSource source;
        public PlaylistMode playlistMode;
        public RepeatMode repeatMode;
        public String className;

        /**
         * name and the flags below have no setters. Only PlaylistExpander, which is nested in the
         * same class, assigns them; fromResources leaves them at their defaults.
         */
        private String name;
        private boolean shuffled;
        private int sortOrder;
        private boolean repeat;
        private boolean autoPlay;
        /** Set by PlaylistExpander when a feed could not be read or it was cancelled. */
        private boolean failed;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /** The context is not kept; fromResources takes its own. */
        public PlaylistBuilder(Context context) {
        }

        /** Adds one item per entry of the files array, with its title, description and type. */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descrs, int types) {
            Resources res = context.getResources();
            String[] paths = res.getStringArray(files);
            String[] titleValues = res.getStringArray(titles);
            String[] descrValues = res.getStringArray(descrs);
            String[] typeValues = res.getStringArray(types);
            // Loops over the files array only. Extra entries in the other arrays are ignored, and
            // missing ones read as "".
            for (int i = 0; i < paths.length; i++) {
                addEntry(paths[i], entry(titleValues, i), entry(descrValues, i),
                        AudioItem.TrackType.parse(entry(typeValues, i), paths[i]));
            }
            return this;
        }

        private void addEntry(String path, String title, String description, AudioItem.TrackType type) {
            // The path is trimmed before it is stored, so whitespace around an array entry never
            // reaches the cache key or the URL.
            items.add(new AudioItem(path.trim(), title, description, type));
        }

        /**
         * A new playlist with no current track; with a new play order when its mode is SHUFFLE or
         * the order was shuffled before. Null only for an expansion that failed or was cancelled.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.className = className;
            // A null mode on the builder keeps the Playlist default, SEQUENTIAL or OFF
            // respectively.
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.sortOrder = sortOrder;
            playlist.repeat = repeat;
            playlist.autoPlay = autoPlay;
            // The new playlist shares the AudioItem objects with the builder; only the list itself
            // is new.
            playlist.items.addAll(items);
            // Shuffling here only fills the play order and currentIndex stays -1, so in SHUFFLE
            // mode the first next() lands on play position 0, a random item. When only shuffled is
            // set and the mode is SEQUENTIAL, the order is made but not followed until the mode
            // becomes SHUFFLE.
            if (shuffled || playlist.playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. The manager's worker thread
     * runs load and save while the main thread may set cancelMode.
     */
    public static class PlaylistStorage {

        public enum CancelMode {
            CANCELLED
        }

        /**
         * Checked by load and save before and after their slow steps, so a cancel from another
         * thread takes effect only at those checks.
         */
        public volatile CancelMode cancelMode;
        /** Modification time of the file last loaded or saved, in ms. */
        public long lastModified;

        private Playlist playlist;
        /**
         * These flags are volatile, so the main thread sees the worker's latest values when it
         * polls isPending, isRunning and isFailed.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        /** For loading. */
        public PlaylistStorage() {
        }

        /** For saving this playlist. */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Stays false only until the first load or save call, even if that call is cancelled at
         * once.
         */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /** The last load or save threw. */
        public boolean isFailed() {
            return failed;
        }

        /**
         * Reads getFilesDir()/filename. A missing file throws FileNotFoundException, an unreadable or
         * unparsable one IOException. When cancelled, nothing is kept.
         */
        public void load(Context context, String filename) throws IOException {
            // The flags are set before any work, so a poll during the call sees it running. failed
            // is cleared so that an earlier failure is not reported again.
            started = true;
            running = true;
            failed = false;
            try {
                if (isCancelled()) {
                    // A cancel that comes before the start returns without error and leaves
                    // playlist and lastModified as they were.
                    return;
                }
                File file = new File(context.getFilesDir(), filename);
                // The time is taken before reading, so a write that lands during the read leaves a
                // newer time on disk than the one recorded. A missing file gives 0 here and then
                // fails in readText.
                long modified = file.lastModified();
                String text = readText(file);
                Playlist loaded;
                try {
                    loaded = fromJson(new JSONObject(text));
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException("Unparsable playlist " + file, e);
                }
                // A cancel that arrives while reading discards the result, so playlist keeps its
                // earlier value.
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                lastModified = modified;
            } catch (IOException e) {
                // failed is set for every IOException, including a missing file, before the
                // exception goes on to the caller.
                failed = true;
                throw e;
            } finally {
                // running is cleared on every exit, including a cancel and a failure.
                running = false;
            }
        }

        /** The playlist that load read, or the one given to be saved. */
        public Playlist readPlaylist(Context context) {
            // context is not used. Before a successful load, this returns the playlist given to
            // the constructor, or null after the loading constructor.
            return playlist;
        }

        /** Writes the playlist to a temporary file, then renames it to getFilesDir()/filename. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            failed = false;
            try {
                if (isCancelled()) {
                    return;
                }
                byte[] data;
                try {
                    // The whole JSON text is built in memory before any file is touched, so a
                    // failure here leaves the existing file unchanged.
                    data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException("Playlist cannot be written as JSON", e);
                }
                File file = new File(context.getFilesDir(), filename);
                // Writing beside the target and then renaming means a crash during the write
                // damages only the .tmp file, not the saved playlist.
                File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                }
                // A cancel after the write drops the temporary file, so the target keeps its
                // previous content.
                if (isCancelled()) {
                    temp.delete();
                    return;
                }
                // renameTo reports failure by returning false rather than by throwing, so the
                // result is checked and turned into an IOException.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Cannot rename " + temp + " to " + file);
                }
                // Read from the renamed file, so the recorded time matches what a later load will
                // see.
                lastModified = file.lastModified();
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        private static String readText(File file) throws IOException {
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded in one piece after all reads, so a multi-byte UTF-8 character split
                // across two 8192-byte reads still decodes correctly.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key instead of storing it, so null
            // fields are simply absent and fromJson reads them back as null through isNull.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("className", p.className);
            json.put("playlistMode", p.playlistMode != null ? p.playlistMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("shuffled", p.shuffled);
            json.put("sortOrder", p.sortOrder);
            json.put("repeat", p.repeat);
            json.put("autoPlay", p.autoPlay);
            json.put("currentIndex", p.currentIndex);
            if (p.order != null) {
                // The order is saved even in SEQUENTIAL mode, so switching to SHUFFLE after a
                // reload reuses the same shuffled order.
                json.put("order", new JSONArray(p.order));
            }
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject object = new JSONObject();
                object.put("title", item.title);
                object.put("artist", item.artist);
                object.put("album", item.album);
                object.put("year", item.year);
                object.put("description", item.description);
                object.put("path", item.path);
                object.put("type", item.type != null ? item.type.name() : null);
                array.put(object);
            }
            json.put("items", array);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = string(json, "folder");
            String source = string(json, "source");
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            p.className = string(json, "className");
            String playlistMode = string(json, "playlistMode");
            if (playlistMode != null) {
                p.playlistMode = PlaylistMode.valueOf(playlistMode);
            }
            String repeatMode = string(json, "repeatMode");
            if (repeatMode != null) {
                p.repeatMode = RepeatMode.valueOf(repeatMode);
            }
            // The opt readers give false or 0 for missing keys, so files without these fields
            // still load with default values.
            p.shuffled = json.optBoolean("shuffled");
            p.sortOrder = json.optInt("sortOrder");
            p.repeat = json.optBoolean("repeat");
            p.autoPlay = json.optBoolean("autoPlay");
            // items is required: getJSONArray throws JSONException when it is missing, and load
            // reports that as an unparsable playlist.
            JSONArray array = json.getJSONArray("items");
            for (int n = 0; n < array.length(); n++) {
                JSONObject object = array.getJSONObject(n);
                String type = string(object, "type");
                AudioItem item = new AudioItem(string(object, "path"), string(object, "title"),
                        string(object, "description"), type != null ? AudioItem.TrackType.valueOf(type) : null);
                item.artist = string(object, "artist");
                item.album = string(object, "album");
                item.year = string(object, "year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new ArrayList<>();
                for (int n = 0; n < order.length(); n++) {
                    p.order.add(order.getInt(n));
                }
            }
            // Set last, after the items exist, because setCurrentIndex checks the index against
            // the item count. Set any earlier, every saved index would become -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        /** The string under key, or null when it is missing. */
        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for an explicit JSON null. Otherwise
            // optString returns the value as text, so the number 5 reads as "5".
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist whose podcast entries are replaced by the items of their feeds. Runs on the
     * manager's worker thread; cancel() may come from the main thread.
     */
    public static class PlaylistExpander {

        /**
         * Sent as the Accept header of every feed request.
         */
        private static final String FEED_ACCEPT = "application/rss+xml, application/xml, text/xml";
        /**
         * Each feed gets 15 s to connect and 30 s per read; a timeout fails the whole expansion.
         */
        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        /**
         * Copied into the builder at the start of expand, so later changes do not affect that
         * builder.
         */
        public boolean shuffled;
        public int sortOrder;
        public boolean repeat;
        public boolean autoPlay;

        private final String id;
        private final String name;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Checked between entries and between XML events. A cancel takes effect at the next such
         * check, while a network read already blocked finishes or times out first.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Stays true until expand is called; cancel alone does not change it.
         */
        public boolean isPending() {
            return !started;
        }

        /**
         * Makes the builder of the expanded playlist: entries other than podcasts become items as in
         * fromResources; each podcast entry is fetched and replaced, in feed order, by the feed's
         * items that have an enclosure. If a feed fails or this is cancelled, build() returns null.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descrs, String[] types) {
            started = true;
            running = true;
            // The builder is created without a context, which PlaylistBuilder does not keep
            // anyway.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.name = name;
            builder.shuffled = shuffled;
            builder.sortOrder = sortOrder;
            builder.repeat = repeat;
            builder.autoPlay = autoPlay;
            try {
                // The loop stops at the first failed feed, so later entries are neither fetched
                // nor added; build() then returns null.
                for (int i = 0; i < files.length && !cancelled && !builder.failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i), files[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        try {
                            // The feed URL is trimmed here; other paths are trimmed later by
                            // addEntry.
                            readFeed(files[i].trim(), builder);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            builder.failed = true;
                        }
                    } else {
                        builder.addEntry(files[i], entry(titles, i), entry(descrs, i), type);
                    }
                }
                // readFeed returns normally when cancelled. Without this check, a partly read feed
                // would build as a complete playlist.
                if (cancelled) {
                    builder.failed = true;
                }
            } finally {
                // running is cleared even when readFeed throws an unchecked exception.
                running = false;
            }
            // The builder is returned even on failure; the caller learns of the failure only when
            // build() returns null.
            return builder;
        }

        /** Adds a FILE item for each RSS item with an enclosure URL. */
        private void readFeed(String url, PlaylistBuilder builder) throws IOException, XmlPullParserException {
            // Redirects and error statuses are handled by HttpHelper. A 404 arrives here as
            // FileNotFoundException, which is an IOException, and marks the expansion failed.
            HttpURLConnection connection = HttpHelper.openConnection(url, FEED_ACCEPT, null,
                    CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed elements such as itunes:title must not replace the plain ones.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // With a null encoding, the parser takes the encoding from the XML declaration or
                // the byte stream.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null;
                String description = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Each item start clears the three fields, so nothing carries over from
                        // the previous item. The channel's own title and description are ignored
                        // because inItem is still false there.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = null;
                            description = null;
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // loop's next() continues after the element.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the url attribute is kept, and a later enclosure in the same
                            // item replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items with no enclosure URL, or with only whitespace, are dropped.
                        if (enclosure != null && enclosure.trim().length() > 0) {
                            // Added straight to the builder's list, bypassing addEntry, so the
                            // feed's items sit in feed order between the entries before and after
                            // the podcast entry.
                            builder.items.add(new AudioItem(enclosure.trim(), title != null ? title.trim() : "",
                                    plainText(description), AudioItem.TrackType.FILE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The description without its HTML markup. */
        private static String plainText(String html) {
            if (html == null) {
                return "";
            }
            // FROM_HTML_MODE_LEGACY turns the markup into styled text, and toString keeps only its
            // characters. U+FFFC, which fromHtml puts where an image was, is removed. For example,
            // "<p>Hi &amp; bye</p>" gives "Hi & bye".
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
        }
    }
}
