/*
 * Runs the first and second screens' playlist managers as Robolectric services and watches their
 * replies. Each test puts a playlist in the manager's static current-playlist slot or a file in
 * the app's files dir. It then starts the manager with an action intent and blocks on the
 * broadcasts queue, which a receiver on its own thread fills. The save, load, stale, missing,
 * unparsable, cancelled and expand cases check the reply action, the STATUS extra, readStatus and
 * the file on disk. Expansion reads its arrays through FeedManager and fetches a feed from a local
 * HttpServer.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The first screen's playlist manager, started with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PKG = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami";
    /**
     * Actions and broadcasts carry the screen's name, so each screen's manager has its own; the
     * extra names are shared by all screens.
     */
    private static final String ACTION = PKG + ".Audio164079.PlaylistManager.action.";
    private static final String BROADCAST = PKG + ".Audio164079.PlaylistManager.broadcast.";
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    private static final String FILENAME = "Audio164079_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the max age the load tests pass.
     */
    private static final long DAY = 86400000L;

    private Application app;
    private HandlerThread receiverThread;
    private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Replies are delivered on this thread's looper rather than the main one, so they reach
        // the queue while the test thread is blocked in poll.
        receiverThread = new HandlerThread("broadcasts");
        receiverThread.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
            // The second screen's replies are listened for too, for the cancel test.
            filter.addAction(BROADCAST.replace("164079", "164086") + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, null, new Handler(receiverThread.getLooper()));
    }

    @After
    public void tearDown() {
        receiverThread.quit();
        // The current playlists are static, so they are cleared to keep one test's playlist from
        // leaking into the next.
        Audio164079_PlaylistManager.setCurrentPlaylist(null);
        Audio164086_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action) {
        return new Intent(ACTION + action, null, app, Audio164079_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILENAME);
    }

    /** Starts the manager with the intent; the request runs on its worker thread. */
    private void start(Class<? extends Audio164079_PlaylistManager> manager, Intent intent) {
        // Flags 0 and start id 1; the reply comes later, so callers wait on the queue.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** The next broadcast of the manager, which must have this action. */
    private Intent awaitBroadcast(String name) throws InterruptedException {
        // Twenty seconds bounds the wait for the worker; null means the manager never replied.
        Intent intent = broadcasts.poll(20, TimeUnit.SECONDS);
        assertNotNull("no broadcast " + name, intent);
        assertEquals(BROADCAST + name, intent.getAction());
        return intent;
    }

    /** The first screen's playlist, built as its onCreate does. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio164079/playlist_635825_592877_164079";
        builder = builder.fromResources(app, R.array.Audio164079_track_files, R.array.Audio164079_track_titles,
                R.array.Audio164079_track_descriptions, R.array.Audio164079_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.className = Audio164079.class.getName();
        return builder.build();
    }

    private Playlist save() throws InterruptedException {
        Playlist playlist = screenPlaylist();
        playlist.setCurrentIndex(2);
        // A play order other than the rows', which the file must keep
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // With three rows a shuffle can land back on the row order, so it repeats until the order
        // differs. The load test can then tell a kept order from a rebuilt one.
        do {
            playlist.shuffle();
        } while (playlist.hasSameOrder(screenPlaylist()));
        // The manager saves whatever playlist is current in this static slot.
        Audio164079_PlaylistManager.setCurrentPlaylist(playlist);
        start(Audio164079_PlaylistManager.class, request("SAVE"));
        assertEquals(FILENAME, awaitBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio164079_PlaylistManager.readStatus(app));
        return playlist;
    }

    private Intent load(long maxAge) throws InterruptedException {
        // Cleared so that whatever playlist is current afterwards came from the file.
        Audio164079_PlaylistManager.setCurrentPlaylist(null);
        start(Audio164079_PlaylistManager.class, request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // Returned unchecked, since the reply's action differs between the tests.
        return broadcasts.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void savedPlaylistLoadsBackEqualAndFresh() throws Exception {
        Playlist saved = save();
        Intent loaded = load(DAY);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio164079_PlaylistManager.readStatus(app));
        Playlist playlist = Audio164079_PlaylistManager.getCurrentPlaylist();
        // A different object with the same id and play order: it was read back, not reused.
        assertNotSame(saved, playlist);
        assertTrue(playlist.isSamePlaylist(saved));
        assertTrue(playlist.hasSameOrder(saved));
        // Index 2 is the third row, Dusk, though the play order is shuffled, so the saved index
        // counts rows, not play positions.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Dusk", playlist.getCurrentItem().title);
        assertEquals("Placeholder tone, 494 Hz", playlist.getCurrentItem().description);
        assertTrue(playlist.getCurrentItem().isAsset());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, playlist.source);
        assertEquals(Audio164079.class.getName(), playlist.className);
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStale() throws Exception {
        save();
        File file = new File(app.getFilesDir(), FILENAME);
        // 25 hours back is 90,000,000 ms, past the 86,400,000 ms max age.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        Intent reply = load(DAY);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileIsNotFound() throws Exception {
        // No save has run here, so the manager finds no file; the reply still names the file it
        // looked for.
        Intent reply = load(DAY);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILENAME, reply.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void unparsableFileIsAnErrorLoading() throws Exception {
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), FILENAME))) {
            // A JSON object cut off inside its items array, so the file is found but parsing
            // fails.
            out.write("{\"id\": \"x\", \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Intent reply = load(DAY);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
    }

    /** The second screen's manager, sent CANCEL from the main thread while it writes the file. */
    public static class CancelledWhileSaving extends Audio164086_PlaylistManager {
        @Override
        public File getFilesDir() {
            // Delivers CANCEL as start id 2 each time the manager asks for its files dir, so the
            // cancel lands in the middle of the save.
            onStartCommand(new Intent(PKG + ".Audio164086.PlaylistManager.action.CANCEL"), 0, 2);
            return super.getFilesDir();
        }
    }

    @Test
    public void aSaveCancelledWhileWritingIsAnErrorSaving() throws Exception {
        Audio164086_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        Robolectric.buildService(CancelledWhileSaving.class, new Intent(PKG + ".Audio164086.PlaylistManager.action.SAVE")
                .putExtra(EXTRA + "FILENAME", FILENAME)).create().startCommand(0, 1);

        Intent reply = broadcasts.poll(20, TimeUnit.SECONDS);
        assertEquals(PKG + ".Audio164086.PlaylistManager.broadcast.ERROR", reply.getAction());
        assertEquals("ERROR_SAVING", reply.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio164086_PlaylistManager.readStatus(app));
        // The cancelled save leaves no file behind.
        assertFalse(new File(app.getFilesDir(), FILENAME).exists());
    }

    /** The arrays a podcast screen would have; the screens' own arrays hold assets only. */
    static String[][] feedArrays;

    /** The manager reading feedArrays for the resource ids 1 to 4. */
    public static class FeedManager extends Audio164079_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Wraps the real asset manager, metrics and configuration so any id other than 1 to 4
            // behaves as before; id 1 reads feedArrays[0] and id 4 reads feedArrays[3].
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id >= 1 && id <= 4 ? feedArrays[id - 1] : super.getStringArray(id);
                }
            };
        }
    }

    /** Expands with one podcast entry between two assets, as the screen's expandPlaylist asks. */
    private void expand(String feedUrl) {
        // Rows are files, titles, descriptions and types, matching resource ids 1 to 4 below; the
        // middle entry is the podcast feed.
        feedArrays = new String[][] {
            {"audio164079_1.wav", feedUrl, "audio164079_3.wav"},
            {"Dawn", "The feed", "Dusk"},
            {"First", "Feed", "Last"},
            {"asset", "podcast", "asset"},
        };
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "Audio164079/playlist_635825_592877_164079";
        template.source = Playlist.PlaylistSource.AUTOMATIC;
        // The template has only an id and a source, and no items. The manager expands into it, and
        // the tests check that its id survives or that the same object stays current.
        Audio164079_PlaylistManager.setCurrentPlaylist(template.build());
        Intent intent = request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        start(FeedManager.class, intent);
    }

    /**
     * The plain title must win over the namespaced one, and the second item, having no enclosure,
     * must be dropped. Descriptions come both as escaped HTML and as CDATA and must reach the
     * playlist as plain text.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Channel</title>"
            + "<item><title>Episode 1</title><itunes:title>Not this</itunes:title>"
            + "<description>&lt;p&gt;First &lt;b&gt;talk&lt;/b&gt;&lt;/p&gt;</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Text only</title><description>No audio</description></item>"
            + "<item><title>Episode 2</title><description><![CDATA[Second]]></description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private HttpServer serveFeed() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            // Anything without an rss Accept header gets 406, so a successful expansion shows the
            // manager asks for that type.
            exchange.sendResponseHeaders(accept != null && accept.contains("application/rss+xml") ? 200 : 406,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void expandingReplacesTheFeedEntryWithItsItemsAndSaves() throws Exception {
        HttpServer server = serveFeed();
        try {
            expand("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml");
            awaitBroadcast("PLAYLIST_EXPANDED");
            awaitBroadcast("PLAYLIST_SAVED");
        } finally {
            // Stopped only after both replies, so the server stays up for the whole fetch.
            server.stop(0);
        }
        Playlist playlist = Audio164079_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio164079/playlist_635825_592877_164079", playlist.id);
        // Dawn, the feed's two episodes with audio, then Dusk: the feed row is replaced and the
        // text-only item is left out.
        assertEquals(4, playlist.size());
        String[] titles = {"Dawn", "Episode 1", "Episode 2", "Dusk"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        AudioItem episode = playlist.getItem(1);
        // Tags are stripped from the unescaped description, leaving "First talk".
        assertEquals("First talk", episode.description);
        assertEquals("http://127.0.0.1/e1.mp3", episode.path);
        assertTrue(episode.isDownloadable());
        assertEquals("Second", playlist.getItem(2).description);
        assertTrue(playlist.getItem(3).isAsset());
        // Present because SAVE_AFTER_EXPANDING was set.
        assertTrue(new File(app.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void feedThatCannotBeReadEndsInErrorExpanding() throws Exception {
        HttpServer server = serveFeed();
        Playlist template;
        try {
            // No context serves this path, so the server answers 404 and the fetch fails.
            expand("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.xml");
            // Read right after the start, before the error reply is awaited.
            template = Audio164079_PlaylistManager.getCurrentPlaylist();
            Intent reply = awaitBroadcast("ERROR");
            assertEquals("ERROR_EXPANDING", reply.getStringExtra(EXTRA + "STATUS"));
        } finally {
            server.stop(0);
        }
        // A failed expansion leaves the same template current and saves nothing.
        assertSame(template, Audio164079_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), FILENAME).exists());
    }
}
