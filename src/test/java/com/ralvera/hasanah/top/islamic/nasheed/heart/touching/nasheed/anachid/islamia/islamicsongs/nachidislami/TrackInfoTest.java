/*
 * Opens screens through ScreenHarness, edits the adapter's own AudioItem in place to make it an
 * asset, a plain file or a live stream, and picks track info from the long-press menu. AsyncTask
 * work goes into background, so each test can check the progress dialog before the fetch runs.
 * runBackground then runs that work and idles the main thread for its results. Asset metadata
 * comes from ShadowMediaMetadataRetriever, keyed by the same DataSource the screen will use. Live
 * stream status comes from a local HttpServer that records each request.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track info entry of a track's context menu, on the screens: the progress dialog, the
 * background fetch and the track info dialog. Live streams are served a 7.html on the loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts join their lines with the JVM's separator.
     */
    private static final String NL = System.lineSeparator();
    /** The screens' dialog ids. */
    private static final int TRACK_INFO = 2;
    private static final int PROGRESS = 3;

    /**
     * JUnit makes a new instance for each test, so every test gets its own harness.
     */
    private final ScreenHarness harness = new ScreenHarness();
    /** The track info tasks, run when the test says. */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Synchronized because the server's handler threads add to the list while the test thread
     * reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @Before
    public void setUp() {
        // Any AsyncTask a screen executes lands in background instead of running, until
        // runBackground takes it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Tests that never call serve leave server null, and a started server is stopped with
            // no delay.
            server.stop(0);
        }
    }

    @Test
    public void assetTrackInfoShowsItsTagsTitleAndDescription() throws IOException {
        for (Class<?> type : ScreenHarness.SCREENS) {
            Activity screen = harness.open(type).get();
            AudioItem item = item(screen, 0);
            DataSource source;
            // The descriptor is opened only to build the DataSource key the screen's retriever
            // will ask for, and the harness's transform keys on the offset, so closing it here
            // leaves the key unchanged.
            try (AssetFileDescriptor asset = harness.app.getAssets().openFd(item.path)) {
                source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            }
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged " + item.title);
            // 705600 bits per second must show as 705, the integer quotient by 1000.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");

            askTrackInfo(screen, 0);
            // The progress dialog is up while the task waits in the queue and is gone once the
            // task has run.
            assertTrue(dialogOpen(screen, PROGRESS));
            runBackground();
            assertFalse(dialogOpen(screen, PROGRESS));

            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            // The title text is the item's title, a blank line, then the tagged title.
            assertEquals(item.title + NL + NL + "Tagged " + item.title, text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 705)));
            assertEquals(item.description, text(info, R.id.description_text));
            // No artist tag was added, so the artist heading stays hidden.
            assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        }
    }

    @Test
    public void liveStreamTrackInfoShowsTheSongAndTheServerStatus() throws IOException {
        // By the assertions below, 12 and 9 fill current listeners, 40 peak, 100 max and 128
        // bitrate; everything after the sixth comma is the song, its own comma kept and &amp;
        // decoded to &.
        serve(200, "<html><body>12,1,40,100,9,128,Artist, Song &amp; More</body></html>");
        Activity screen = harness.open(Audio164079.class).get();
        AudioItem item = liveStream(screen, 0);

        askTrackInfo(screen, 0);
        runBackground();

        // Exactly one request, to /7.html, with a user agent whose first word is Mozilla.
        assertEquals(Collections.singletonList("/7.html Mozilla"), requests);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(item.title + NL + NL + "Artist, Song & More", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + NL
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + NL
                + screen.getString(R.string.metadata_peak_listeners, 40) + NL
                + screen.getString(R.string.metadata_max_listeners, 100) + NL
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void unreadableStatusPageShowsTheTitleOnly() throws IOException {
        serve(200, "<html><body>No status here</body></html>");
        Activity screen = harness.open(Audio164079.class).get();
        AudioItem item = liveStream(screen, 1);

        askTrackInfo(screen, 1);
        runBackground();

        Dialog info = ShadowDialog.getLatestDialog();
        // A body without the status fields leaves the title as the item's own and hides the server
        // status section.
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(item.description, text(info, R.id.description_text));
    }

    @Test
    public void missingStatusPageIsAToastOnAudio164089() throws IOException {
        serve(404, "Not found");
        Activity screen = harness.open(Audio164089.class).get();
        liveStream(screen, 0);

        askTrackInfo(screen, 0);
        runBackground();

        // The 404 page is still requested once, and the failure shows only as a toast.
        assertEquals(1, requests.size());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogOpen(screen, PROGRESS));
        assertFalse(dialogOpen(screen, TRACK_INFO));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        serve(200, "<html><body>1,1,1,1,1,64,Song</body></html>");
        Audio164079 screen = (Audio164079)harness.open(Audio164079.class).get();
        liveStream(screen, 0);

        askTrackInfo(screen, 0);
        // The task is held before the cancel so its state can be checked afterwards.
        TrackInfoTask task = screen.trackInfoTask;
        shadowOf(screen).getDialogById(PROGRESS).cancel();
        harness.idle();
        // The queued task still runs after the cancel, and it must not reach the server at all.
        runBackground();

        assertTrue(task.isCancelled());
        assertFalse(dialogOpen(screen, PROGRESS));
        assertTrue(requests.isEmpty());
        assertFalse(dialogOpen(screen, TRACK_INFO));
    }

    @Test
    public void unreadableFileReportsNoDetailsOrTheErrorToastOfAudio164089() {
        String url = "http://127.0.0.1:9/broken.mp3";
        // Any retriever given this url throws, so the fetch of that file fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, Collections.<String, String>emptyMap()),
                new IllegalArgumentException("unreadable"));

        // The callbacks' default: the dialog with the item's own title
        Activity screen = harness.open(Audio164079.class).get();
        AudioItem item = file(screen, 2, url);
        askTrackInfo(screen, 2);
        runBackground();
        // Audio164079 turns the failure into the normal dialog with just the item's title.
        assertEquals(item.title, text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // Audio164089's own onError
        screen = harness.open(Audio164089.class).get();
        item = file(screen, 2, url);
        askTrackInfo(screen, 2);
        runBackground();
        assertEquals(screen.getString(R.string.error_getting_track_info, item.title), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogOpen(screen, PROGRESS));
        assertFalse(dialogOpen(screen, TRACK_INFO));
    }

    @Test
    public void assetThatCannotBeOpenedClosesTheProgressAndToastsOnAudio164089() {
        Activity screen = harness.open(Audio164079.class).get();
        item(screen, 0).path = "missing.wav";
        // Opening the missing asset fails before any task is queued, so no dialog remains even
        // without runBackground.
        askTrackInfo(screen, 0);
        assertFalse(dialogOpen(screen, PROGRESS));
        assertFalse(dialogOpen(screen, TRACK_INFO));

        screen = harness.open(Audio164089.class).get();
        AudioItem item = item(screen, 0);
        item.path = "missing.wav";
        askTrackInfo(screen, 0);
        assertEquals(screen.getString(R.string.error_getting_track_info, item.title), ShadowToast.getTextOfLatestToast());
        assertFalse(dialogOpen(screen, PROGRESS));
    }

    /**
     * Whether the screen holds its dialog with that id (Robolectric's removeDialog forgets a dialog
     * without closing it).
     */
    private static boolean dialogOpen(Activity screen, int id) {
        return shadowOf(screen).getDialogById(id) != null;
    }

    /** Chooses the first entry, track info, in the track's context menu. */
    private void askTrackInfo(Activity screen, int position) {
        // The long press opens the context menu as an AlertDialog, and idling shows it before its
        // first item is clicked.
        ScreenHarness.row(screen, position).performLongClick();
        harness.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        harness.idle();
    }

    /** Runs the queued background work, then what it posted to the main thread. */
    private void runBackground() {
        while (!background.isEmpty()) {
            // Each task is removed before it runs, so work it queues is picked up by a later pass
            // of the loop.
            background.remove(0).run();
            harness.idle();
        }
    }

    /** The screen's own item at position; its fields are public. */
    private static AudioItem item(Activity screen, int position) {
        // This returns the adapter's own object, so edits to it change what the screen fetches.
        return ((AudioListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Makes the item at position a live stream of the test server. */
    private AudioItem liveStream(Activity screen, int position) {
        // The /live ending is what makes file() mark the item as a stream, and the server answers
        // every path under /.
        return file(screen, position, "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
    }

    private static AudioItem file(Activity screen, int position, String url) {
        AudioItem item = item(screen, position);
        // For example, /live gives STREAM and broken.mp3 gives FILE.
        item.type = url.endsWith("/live") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
        item.path = url;
        return item;
    }

    /** Serves body with status at /7.html, noting each request's path and user agent's first word. */
    private void serve(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port, which liveStream reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent").split("/")[0]);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The body length is sent up front, so the response goes out with a fixed content
            // length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }
}
