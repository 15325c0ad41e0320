/*
 * Drives AudioCacheService through the intents the screens send, then runs each worker it starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) by building that service from the queued
 * intent and waiting until it stops itself. A loopback HTTP server provides three endpoints: a
 * 20000-byte audio body, an HTML page and a slow stream. Results are read from the service's
 * getters, the file on disk and the suffixes of its broadcast actions. The ShadowApplication
 * queues of started services and broadcasts are shared state that the helpers consume in order, so
 * each test must take every started intent it causes.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens drive it, with FileDownloader, AudioCacheSaver and
 * AudioCacheLoader run from the intents it starts, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common prefix of the cache broadcasts; broadcasts() strips it so assertions compare short
     * suffixes such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.";
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String base;
    private Application app;
    private ShadowApplication shadowApp;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // A nonzero fill keeps the expected bytes distinct from the slow endpoint's zero chunks
        // and from the three bytes the overwrite check writes.
        Arrays.fill(AUDIO, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);

        // An unmetered Wi-Fi network with internet: the service downloads only when NetworkUtils
        // says the network is available.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is a connected Wi-Fi network, and the next lines attach the internet
        // capability to that same network object.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local;
        // base later reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html; charset=UTF-8", "<html></html>".getBytes()));
        // The slow endpoint sends length 0, which means a streamed body of unknown length. It then
        // writes 200 chunks of 1000 bytes with 50 ms between them, about 10 seconds in all, so the
        // cancel test can catch the transfer mid-way; write errors after the client disconnects
        // are swallowed.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        // Each exchange gets its own pooled thread, so a slow transfer does not hold up requests
        // to the other endpoints.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The service is created but not started; each test delivers its own intents through
        // controller.withIntent(...).startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndASecondRequestFindsItInTheCache() throws IOException {
        String uri = base + "/song.mp3";
        download(uri);

        File file = new File(service.getPath(uri));
        // The stored file must sit directly in the service's cache directory and hold exactly the
        // served bytes.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItemState.DOWNLOADED, service.getStatus(uri));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts());

        // A second request for a cached file starts no downloader and only adds an
        // ALREADY_IN_CACHE broadcast.
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        assertNull(shadowApp.peekNextStartedService());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts());

        // OVERWRITE fetches it again over what is on disk
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Truncating the file to three bytes first means a match with AUDIO afterwards proves the
        // overwrite request rewrote the file from the server.
        controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, true)).startCommand(0, 2);
        run(FileDownloader.class);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void anHtmlPageIsNotStored() {
        assertDownloadFails(base + "/page.mp3", "Unacceptable content-type.");
    }

    @Test
    public void aMissingFileEndsInError() {
        // With a 404 the reported message is the HTTP status line itself.
        assertDownloadFails(base + "/missing.mp3", "HTTP/1.1 404 Not Found");
    }

    @Test
    public void cancelStopsASlowDownload() {
        String uri = base + "/slow.mp3";
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        // The downloader is built by hand, not through run(), so the test keeps the same instance
        // to hand it the cancel intent and to inspect its stopSelf calls.
        ServiceController<FileDownloader> downloader = Robolectric
                .buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        File file = new File(service.getPath(uri));
        // Waiting until bytes are on disk and the status is DOWNLOADING ensures the cancel lands
        // during the transfer, not before it starts.
        waitFor(() -> service.getStatus(uri) == CacheItemState.DOWNLOADING && file.length() > 0);

        service.cancelDownload(uri);
        // cancelDownload starts FileDownloader again, and next() requires that to be the only
        // queued start; it goes to the running instance as start id 2.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        // The downloader stopped itself, so the system destroys it.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // The worker reports back once the transfer has stopped.
        waitFor(() -> shadowOf(downloader.get()).getStopSelfId() == 1);

        // After a cancel the status is CANCELLED and the partial file is gone, so isDownloaded is
        // false.
        assertEquals(CacheItemState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isDownloaded(uri));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/song.mp3";
        download(uri);
        File file = new File(service.getPath(uri));

        start(AudioCacheService.ACTION_DELETE, uri);
        // The delete finishes off the calling thread, so the test waits for the DELETED broadcast
        // before checking the disk.
        waitFor(() -> broadcasts().contains("DELETED"));

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // A deleted entry returns to READY rather than leaving the map.
        assertEquals(CacheItemState.READY, service.getStatus(uri));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedStillRemovesTheFile() {
        String uri = base + "/song.mp3";
        download(uri);
        File file = new File(service.getPath(uri));
        List<Runnable> background = new ArrayList<>();
        // Background AsyncTask work is queued in the list instead of being run, so the test can
        // destroy the service before the delete's background part executes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        start(AudioCacheService.ACTION_DELETE, uri);
        controller.destroy();
        // The only queued task, the delete's background work, now runs after onDestroy, and the
        // file must still be removed.
        background.remove(0).run();
        waitFor(() -> broadcasts().contains("DELETED"));

        assertFalse(file.exists());
    }

    @Test
    public void loadingAnotherFileSavesTheCurrentMapFirst() {
        String uri = base + "/song.mp3";
        // Loads first.dat, then sets path, downloaded flag and status in memory only; these reach
        // disk only when the saver runs.
        service.requestLoad("first.dat");
        run(AudioCacheLoader.class);
        service.setPath(uri, "/audio/song.mp3");
        service.setDownloaded(uri, true);
        service.setStatus(uri, CacheItemState.DOWNLOADED);

        // The loader of the next file starts only when the saver has answered.
        service.requestLoad("second.dat");
        // The saver for first.dat runs first. Because next() fails if two starts are queued, the
        // loader for second.dat can only appear after the saver is done, which proves the order.
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertFalse(service.contains(uri));

        // Switching back reloads what the saver wrote, including the reverse lookup from path to
        // URL.
        service.requestLoad("first.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItemState.DOWNLOADED, service.getStatus(uri));
        assertEquals(uri, service.getUrl("/audio/song.mp3"));
        assertEquals(Arrays.asList("LOADED", "SAVED", "LOADED", "SAVED", "LOADED"), broadcasts());
    }

    @Test
    public void theMapCrossesAParcelWhole() {
        // On a device the map reaches the saver, and comes back from the loader, as a parcel.
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("a", "/audio/a.mp3");
        // Entry "a" carries a path, progress 40 and PAUSED, and "b" only a downloaded flag, so the
        // copy must keep every field per key.
        map.setItemState("a", 40, CacheItemState.PAUSED);
        map.setDownloaded("b", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel; reading would otherwise begin at the end of what was just written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("/audio/a.mp3", copy.getPath("a"));
        assertEquals(40, copy.getItem("a").progress);
        assertEquals(CacheItemState.PAUSED, copy.getStatus("a"));
        assertTrue(copy.isDownloaded("b"));
        assertFalse(copy.isDownloaded("a"));
    }

    @Test
    public void aScreenBindsTheServiceAndLoadsItsOwnCacheFile() {
        BoundServices.install();
        Robolectric.buildActivity(Audio164079.class).setup();

        List<String> loads = new ArrayList<>();
        // Every start so far is scanned. Exactly one AudioCacheLoader intent is expected, naming
        // the screen's own file.
        for (Intent intent : shadowApp.getAllStartedServices()) {
            if (intent.getComponent() != null
                    && AudioCacheLoader.class.getName().equals(intent.getComponent().getClassName())) {
                loads.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
            }
        }
        assertEquals(Arrays.asList("Audio164079_cache.dat"), loads);
    }

    @Test
    public void aDownloadStaysInItsScreensCacheWhileAnotherScreenOpens() {
        BoundServices.install();
        // The test calls this service instance directly, and it outlives the activities opened
        // below.
        AudioCacheService bound = BoundServices.cache;
        String uri = base + "/song.mp3";
        Robolectric.buildActivity(Audio164079.class).setup();
        // runStarted runs the loader the screen started, then after the download the downloader
        // and anything it starts in turn.
        runStarted();
        bound.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        runStarted();
        assertTrue(bound.isDownloaded(uri));

        // Opening the other screen loads that screen's cache file, where the URI is not
        // downloaded. Reopening Audio164079 brings its own file back with the flag set.
        Robolectric.buildActivity(Audio164089.class).setup();
        runStarted();
        assertFalse(bound.isDownloaded(uri));

        Robolectric.buildActivity(Audio164079.class).setup();
        runStarted();
        assertTrue(bound.isDownloaded(uri));
    }

    /**
     * Shared by the error tests: an ERROR status, no file on disk, exactly DOWNLOADING then ERROR,
     * and a final broadcast carrying the URI and the exact message.
     */
    private void assertDownloadFails(String uri, String message) {
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        run(FileDownloader.class);

        assertEquals(CacheItemState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts());
        // This takes the very last broadcast, including status-change ones, so the ERROR broadcast
        // must be the last one the service sent.
        Intent error = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(message, error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body, so the client gets a fixed-length response.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends the service an intent as the screens do with startService. */
    private void start(String action, String uri) {
        controller.withIntent(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1);
    }

    private void download(String uri) {
        start(AudioCacheService.ACTION_DOWNLOAD, uri);
        run(FileDownloader.class);
    }

    /** The one service intent started since the last call, which must be for the given class. */
    private Intent next(Class<? extends Service> type) {
        // getNextStartedService removes the intent; the peek that follows fails the test if any
        // other start is still queued.
        Intent intent = shadowApp.getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertNull(shadowApp.peekNextStartedService());
        return intent;
    }

    /** Runs the started IntentService on its own worker and delivers what it broadcasts. */
    private <T extends Service> void run(Class<T> type) {
        run(type, next(type));
    }

    private <T extends Service> void run(Class<T> type, Intent intent) {
        // The worker runs on its own thread, so the test polls until it calls stopSelf, then
        // destroys it as the system would.
        ServiceController<T> started = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(started.get()).isStoppedBySelf());
        started.destroy();
    }

    /** Runs the cache's workers as they are started, and those they start in turn. */
    private void runStarted() {
        Intent intent;
        // The loop drains the queue, so services a worker starts are handled in later passes;
        // intents for other classes are taken off and ignored.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            for (Class<? extends Service> type : Arrays.asList(AudioCacheLoader.class, AudioCacheSaver.class,
                    FileDownloader.class)) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    run(type, intent);
                }
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 1000 checks about 10 ms apart, roughly ten seconds. Each pass idles the
        // main looper so results posted from worker threads, such as broadcasts, get delivered.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle delivers anything posted after the condition became true, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The AudioCacheService broadcasts so far, without status changes. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            String action = intent.getAction();
            // Status-change broadcasts are left out because their number depends on timing; only
            // actions with the cache prefix count.
            if (action != null && action.startsWith(BROADCAST) && !action.endsWith("STATUS_CHANGE")) {
                names.add(action.substring(BROADCAST.length()));
            }
        }
        return names;
    }
}
