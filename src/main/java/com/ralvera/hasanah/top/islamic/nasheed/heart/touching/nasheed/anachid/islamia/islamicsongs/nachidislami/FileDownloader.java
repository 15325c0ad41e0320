package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs queued download intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread and can flag a running download as cancelled.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because the main thread writes it and the worker thread reads it after download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Holds the URL of the intent being handled, so onStartCommand can match cancel requests
     * against it.
     */
    private volatile String sourceUrl;
    /**
     * Listener of the current download; setting its flag stops the transfer at the next progress
     * callback.
     */
    ProgressListener downloadListener;

    /* Used to handle progress updates */
    private final class ProgressListener implements HttpHelper.ProgressCallback {
        private long bytesDone;
        private String url;
        volatile boolean cancelled;

        ProgressListener(String url) {
            this.url = url;
        }

        /* Broadcasts the progress unless cancelled; returns whether the download should stop */
        @Override
        public final boolean onProgress(long progressBytes) {
            if(!cancelled) {
                // progressBytes is sent as PROGRESS_BYTES and the running sum from addBytes as
                // TOTAL_BYTES.
                FileDownloader.this.broadcastProgress(url, progressBytes, bytesDone);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            // Running sum of the byte counts reported through addBytes.
            bytesDone += bytes;
        }
    }

    /* Main constructor */
    public FileDownloader() {
        super("FileDownloader");
    }

    /* Downloads the file whose URL source is provided.
    * It supports HTTP error handling and MIME type checking. */
    private File download(String source, String destination, String acceptTypes,
                          Collection<String> unacceptableTypes, boolean overwrite) {
        /* Check that download source as well as destination path is valid */
        if(source == null || destination == null) {
            // Returns without broadcasting anything; onHandleIntent has already rejected null
            // values before calling this.
            return null;
        }
        /* Check if provided destination is a directory, in which case get file name from source */
        File destinationFile = new File(destination);
        if(destinationFile.isDirectory()) {
            // Passing null disposition and MIME type makes the name depend on the URL alone.
            String fileName = URLUtil.guessFileName(source, null, null);
            if(fileName != null) {
                destinationFile = new File(destinationFile, fileName);
            }
            else {
                // This is not an IOException, so the catch below does not handle it and no ERROR
                // broadcast is sent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        /* If overwriting is turned off and a corresponding file already exists locally, return it */
        if(!overwrite && destinationFile.exists()) {
            // The existing file is returned unchecked, and onHandleIntent then broadcasts
            // DOWNLOADED for it.
            return destinationFile;
        }
        /* Hold a wifi lock to keep Wi-Fi active during the download */
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            /* Use a non reference counted lock, so that a single release frees it */
            if(wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the download still proceeds without the lock.
                    wifiLock.acquire();
                }
                catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            /* Broadcast initial DOWNLOADING message */
            String path = destinationFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI", source);
            broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TO_PATH", path);
            // Sent before the connection is opened, so receivers get DOWNLOADING even when the
            // download then fails.
            sendBroadcast(broadcastIntent);
            /* Initialize progress listener to broadcast progress */
            ProgressListener listener = new ProgressListener(source);
            // Stored in the field so that onDestroy and onStartCommand can set its cancelled flag.
            downloadListener = listener;
            /* Download the file to the desired location. */
            if (source == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(source, acceptTypes, null, 30*1000, 60*1000);
            if(connection != null) {
                /* If unacceptable types have been specified, see if this is the case and, if yes,
                * throw an exception, as there is no point downloading the file */
                if (unacceptableTypes != null && HttpHelper.hasContentType(connection, unacceptableTypes)) {
                    // FileNotFoundException is an IOException, so the catch below broadcasts ERROR
                    // with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                /* Download the contents to the destination file */
                HttpHelper.download(connection, destinationFile, listener);
            }
            /* Return the file */
            return destinationFile;
        }
        catch(IOException e) {
            e.printStackTrace();
            /* Download failed - broadcast download ERROR */
            broadcastError(source, e.getMessage());
            /* Return null, to signal download was unsuccessful */
            return null;
        }
        finally {
        /* Turn wifi lock off */
            if(wifiLock != null && wifiLock.isHeld()) {
                // Runs on every exit from the try block; because the lock is not reference
                // counted, one release frees it.
                wifiLock.release();
            }
        }
    }

    private void broadcastProgress(String uri, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String uri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI", uri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String uri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Both flags are set: the service flag makes onHandleIntent report CANCELLED, and the
        // listener flag stops the transfer.
        cancelled = true;
        if(downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent, one after another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            /* Cancel requests are handled in onStartCommand */
            return;
        }
        /* Make sure a download URI and download path are specified */
        sourceUrl = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI");
        String destinationPath = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TO_PATH");
        String acceptableMimeTypes = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.UNACCEPTABLE_MIME_TYPES");
        // When the OVERWRITE extra is absent, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.OVERWRITE", true);
        if(sourceUrl == null || destinationPath == null) {
            /* Invalid parameters - broadcast an error */
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters));
            return;
        }
        /* Perform the download */
        File result = download(sourceUrl, destinationPath, acceptableMimeTypes, unacceptableMimeTypes,
                overwrite);
        // Checked after download returns, so a download that completes after a cancel is reported
        // as CANCELLED, not DOWNLOADED. A null result sends nothing here because download has
        // already broadcast ERROR.
        if(!cancelled) {
            /* If result is non-null, then the download has been successful and we can broadcast the
            DOWNLOADED action to any activities that may be listening */
            if (result != null) {
                /* Check whether the audio should be played upon download */
                boolean autoplay = intent.getBooleanExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY", false);
                String path = result.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI", sourceUrl);
                broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastCancelled(sourceUrl);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so a cancel is seen while the worker is still downloading.
            if(action != null && action.equals("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.action.CANCEL")) {
                String requestedUrl = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI");
                // A missing FROM_URI cancels whatever is running; an empty one never matches;
                // otherwise it must equal the current URL.
                if(requestedUrl == null || (requestedUrl.length() > 0 && requestedUrl.equals(sourceUrl))) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(sourceUrl);
                    stopSelf();
                }
            }
        }
        // The intent is passed on and queued for onHandleIntent, cancel intents included, which
        // onHandleIntent passes over.
        return super.onStartCommand(intent, flags, startId);
    }
}
