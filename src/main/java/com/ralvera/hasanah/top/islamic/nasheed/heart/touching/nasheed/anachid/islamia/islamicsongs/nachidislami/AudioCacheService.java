/*
 * Runs an Android service that keeps an in-memory map of cached audio items, starts downloads and
 * deletions, and saves or restores that map to a file through helper services. The CacheStore
 * queries and setters delegate to the cache field and return fallbacks once it is null. Work
 * arrives through onStartCommand actions or direct calls on a bound instance. Results return as
 * broadcasts to three receivers, which update item state and re-broadcast app-level notifications.
 * Loading a different file first saves the current one: requestLoad stores the name in
 * pendingFileName, and the saver receiver then starts loadCache.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding to the cache field. Null checks on that field matter because
 * onDestroy sets it to null while receivers or callbacks may still run.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * The loaded and pending names start as empty strings so the length and equals checks in
     * requestLoad work before any load. loadingFileName and savingFileName stay null until
     * onCreate sets them; equals(null) just returns false.
     */
    public AudioCacheService()
    {
        loadedFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, so bound clients can call
        // public methods such as download and requestLoad directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Recreates the map when it is null or is the shared EMPTY instance, so the listener set
        // below goes on a map owned by this service.
        if( cache == null || cache == AudioCacheMap.EMPTY ) {
            cache = new AudioCacheMap();
        }
        // The listener field is read when each change fires, not captured here, so a later
        // setListener takes effect without re-wiring. The same wiring is repeated when a loaded
        // map replaces this one.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String address, CacheItemState state) {
                broadcastStatus(address, state);

                if( listener != null ) {
                    listener.onStatusChanged(address, state);
                }
            }
        });

        // Each receiver is created and registered only if its field is still null, so the same
        // receiver is not registered twice.
        if( downloaderReceiver == null ) {
            // Listens for the four FileDownloader outcomes. The DEFAULT category is listed because
            // the broadcasts this service sends also carry that category.
            IntentFilter ifDownloaded = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.DOWNLOADED");
            ifDownloaded.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.DOWNLOADING");
            ifDownloaded.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.CANCELLED");
            ifDownloaded.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.ERROR");
            ifDownloaded.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if( downloaderReceiver != null ) {
                registerInternalReceiver(downloaderReceiver, ifDownloaded);
            }
        }

        // Saver replies use their own filter and receiver; the save state is reset only when that
        // receiver is actually registered.
        if( saverReceiver == null ) {
            IntentFilter ifSaved = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.SAVED");
            ifSaved.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.CANCELLED");
            ifSaved.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.ERROR");
            ifSaved.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if( saverReceiver != null ) {
                registerInternalReceiver(saverReceiver, ifSaved);

                saving = false;
                savingFileName = "";
            }
        }

        // Loader replies use their own filter and receiver; the load state is reset at
        // registration, as for saving.
        if( loaderReceiver == null ) {
            IntentFilter ifLoaded = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.LOADED");
            ifLoaded.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.CANCELLED");
            ifLoaded.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.ERROR");
            ifLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if( loaderReceiver != null ) {
                registerInternalReceiver(loaderReceiver, ifLoaded);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from other
     * apps cannot reach it. Older versions do not have that flag and use the two-argument
     * overload.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver for the given file. A null or empty name, a null cache, or a name
     * that is already being saved returns without doing anything. Only one save name is tracked,
     * and the saver receiver matches replies against it.
     */
    private void saveCache(String fileName) {

        String cacheFile = "";
        if( fileName != null && fileName.length() > 0 ) {
            cacheFile = fileName;
        }
        else {
            return;
        }

        if( cache == null ) return;

        // Example: saveCache("a.dat") called twice before any reply. The second call finds
        // savingFileName equal to "a.dat" and returns, so only one save runs.
        if( cacheFile.equals(savingFileName) ) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The whole map goes into the intent as a Parcelable extra. The cast requires the current
        // store to be an AudioCacheMap.
        intent.putExtra(EXTRA_AUDIOCACHE,
                (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, cacheFile);

        // The save state is recorded before the service starts, so a fast SAVED reply already
        // finds savingFileName set and matches it.
        saving = true;
        savingFileName = cacheFile;
        startService( intent );
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no cache, for example after
     * onDestroy.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        if( cache != null ) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns an empty string when there is no cache, so callers building paths from it get no
     * directory.
     */
    @Override
    public final String getCacheDirectory() {
        if( cache != null  ) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Keeps a single listener; a new call replaces the previous one, and passing null stops the
     * forwarding in the cache listeners.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * This and the following setters do nothing when cache is null. Otherwise they change the map,
     * whose own listener may then broadcast STATUS_CHANGE.
     */
    @Override
    public final void setProgress(String address, int progress) {
        if( cache != null ) {
            cache.setProgress(address, progress);
        }
    }

    @Override
    public final void setItemState(String address, int progress, CacheItemState state) {
        if( cache != null ) {
            cache.setItemState(address, progress, state);
        }
    }

    @Override
    public final void setStatus(String address, CacheItemState state) {
        if( cache != null ) {
            cache.setStatus(address, state);
        }
    }

    @Override
    public final void setPath(String address, String path) {
        if( cache != null ) {
            cache.setPath(address, path);
        }
    }

    @Override
    public final void setDownloaded(String address, boolean isDownloaded) {
        if( cache != null ) {
            cache.setDownloaded(address, isDownloaded);
        }
    }

    /**
     * The string fields below track file operations. loadedFileName is the file whose map is in
     * memory. loadingFileName and savingFileName name the file of the running load or save, so
     * replies can be matched. pendingFileName is a load waiting for the current map to be saved.
     */
    private boolean loading;
    private boolean saving;
    private String loadedFileName;
    private String loadingFileName;
    private String pendingFileName;
    private String savingFileName;

    /**
     * Optional extra receiver of status changes, called after the STATUS_CHANGE broadcast for the
     * same change.
     */
    private CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheSaver replies. SAVED, CANCELLED and ERROR each clear the save state only
     * when the reply names the file being saved. Each then starts any pending load, so a failed
     * save still leads to the deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.SAVED".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Replies for any other file name are ignored, so a stale reply cannot clear the
                // state of a newer save.
                if( fileName != null && fileName.equals(savingFileName) ) {

                    broadcastSaved(fileName);

                    saving = false;
                    savingFileName = "";

                    // Starting the deferred load here finishes the save-then-load sequence that
                    // requestLoad began. loadCache already clears a matching pending name, and the
                    // next line clears it in every case.
                    if( ! (pendingFileName == null || pendingFileName.length() == 0) ) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }

                }
            }
            else if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if( fileName != null && fileName.equals(savingFileName) ) {

                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if( ! (pendingFileName == null || pendingFileName.length() == 0) ) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheSaver.broadcast.ERROR".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if( fileName != null && fileName.equals(savingFileName) ) {

                    // This error broadcast carries an empty FILE extra, so listeners cannot tell
                    // which save failed.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if( ! (pendingFileName == null || pendingFileName.length() == 0) ) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }

                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies. Only LOADED replaces the in-memory map. CANCELLED and
     * ERROR keep the existing map and loadedFileName and leave pendingFileName as it is.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.LOADED".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if( fileName != null && fileName.equals(loadingFileName)  ) {

                    loadedFileName = fileName;
                    // The map from the reply becomes the cache, and the previous map is dropped.
                    // loadedFileName is set first, so requestLoad compares against the new file
                    // from now on.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIOCACHE);

                    if( fileName.equals(pendingFileName) )
                    {
                        pendingFileName = "";
                    }

                    // Wires the new map the same way onCreate wires the first one, so its status
                    // changes are broadcast and reach the listener field.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String address, CacheItemState state) {
                            broadcastStatus(address, state);

                            if( listener != null ) {
                                listener.onStatusChanged(address, state);
                            }
                        }
                    });

                    // LOADED is broadcast before the load state is cleared, so listeners see the
                    // new map already in place.
                    broadcastLoaded(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if( fileName != null && fileName.equals(loadingFileName) ) {

                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCacheLoader.broadcast.ERROR".equals(action) ) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if( fileName != null && fileName.equals(loadingFileName) ) {

                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file. Only the name is sent; the map comes back in
     * the LOADED reply. Empty names, a null cache and a load of the same file already running are
     * ignored. Reloading the file that is already loaded is not blocked here.
     */
    final void loadCache(String fileName) {

        String cacheFile = "";

        if( fileName != null && fileName.length() > 0 ) {
            cacheFile = fileName;
        }
        else {
            return;
        }

        if( cache == null ) return;

        if( cacheFile.equals(loadingFileName) ) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, cacheFile);

        loading = true;
        loadingFileName = cacheFile;
        startService(intent);

        // Clears a matching pending name, since that request is now running.
        if( cacheFile.equals(pendingFileName) ) {
            pendingFileName = "";
        }
    }

    /**
     * Requires a non-null name, since length() is called on it directly. Example: with "a.dat"
     * loaded, requestLoad("b.dat") sets pending to "b.dat" and saves "a.dat". The SAVED reply for
     * "a.dat" calls loadCache("b.dat"), and LOADED sets loadedFileName to "b.dat".
     * requestLoad("a.dat") would only clear the pending name.
     */
    public final void requestLoad(String fileName) {

        if( fileName.length() > 0 ) {
            // Fara cache inca, incarcam direct
            if( loadedFileName == null || loadedFileName.length() == 0 ) {
                loadCache(fileName);
            }
            // Cache, trebuie sa salvam mai intai
            // Inregistram cererea in pending si apoi
            // cerem savarea
            else {
                if( ! fileName.equals(loadedFileName) ) {
                    pendingFileName = fileName;
                    saveCache( loadedFileName );
                }
                else {
                    pendingFileName = "";
                }
            }
        }

    }

    /**
     * Unregisters the receivers first, so no reply is handled after this point, including the
     * reply to the final save below. Resetting savingFileName keeps that final save from being
     * skipped as a duplicate.
     */
    @Override
    public void onDestroy() {
        if( downloaderReceiver != null ) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if( loaderReceiver != null ) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is set to null, because saveCache returns when there is no cache.
        // When nothing was ever loaded, loadedFileName is empty and no save starts. Any pending
        // load is dropped.
        saveCache(loadedFileName);

        if( cache != null ) {
            // Detaches the listener so later changes to the map no longer broadcast from a
            // destroyed service.
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * This and the lookups below return neutral values when there is no cache: false, NONE or an
     * empty string.
     */
    @Override
    public final boolean contains(String fromUri) {
        if( cache != null ) {
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if( cache != null ) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItemState getStatus(String fromUri) {
        if( cache != null ) {
            return cache.getStatus(fromUri);
        }
        return CacheItemState.NONE;
    }

    @Override
    public final String getPath(String fromUri) {
        if( cache != null ) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    @Override
    public final String getUrl(String path) {
        if( cache != null ) {
            return cache.getUrl(path);
        }
        return "";
    }

    @Override
    public final String createPath(String fromUri) {
        if( cache != null ) {
            return cache.createPath(fromUri);
        }
        return "";
    }

    /**
     * Returns true when the item is already cached with its file on disk, or when a download was
     * started. It returns false when there is no cache, the address is null or empty, or
     * NetworkUtils.isAvailable() reports false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        if (cache != null && (! (fromUri == null || fromUri.length() <= 0)) ) {

            // Example: overwrite false, item marked downloaded and its file present. The status
            // becomes READY and ALREADY_IN_CACHE is sent, with no network needed. If the file is
            // gone, the code falls through to download again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String intPath = cache.getPath(fromUri);
                if (new File(intPath).exists()) {
                    cache.setStatus(fromUri, CacheItemState.READY);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, intPath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);

                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {

                // QUEUED is set before the downloader starts. DOWNLOADING is set only when
                // FileDownloader reports it, so cancelDownload ignores the item until then.
                cache.setStatus(fromUri, CacheItemState.QUEUED);

                // Creates the cache directory if needed; the boolean result is not checked.
                new File(cache.getCacheDirectory()).mkdirs();

                // A new target path is created and stored on every download, then read back with
                // getPath for the intent.
                String intPath = cache.createPath(fromUri);
                cache.setPath(fromUri, intPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);

                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));

                downloadIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);

                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");

                downloadIntent.putStringArrayListExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloadIntent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel only for items in the DOWNLOADING state; every other state, QUEUED included,
     * is left alone. The state changes to CANCELLED later, when FileDownloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {

        if( cache != null && fromUri != null && fromUri.length() > 0 ) {

            CacheItemState state = cache.getStatus(fromUri);
            if (state == CacheItemState.QUEUED) {
                // Queued items are not cancelled
            } else if (state == CacheItemState.DOWNLOADING) {

                // The cancel goes as an explicit intent with the CANCEL action to FileDownloader,
                // carrying the address so the downloader can identify the transfer.
                Intent cancelIntent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);

                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCachedFile(String fromUri) {

        // This only proceeds with a cache, a non-empty address and the item marked downloaded;
        // otherwise it returns false. A true return can mean nothing was on disk or that deletion
        // has only started. The result arrives later through the callback.
        if (cache != null && (! (fromUri == null || fromUri.length() <= 0)) && cache.isDownloaded(fromUri)) {

            final String path = cache.getPath(fromUri);

            // An empty path returns true without changing the item, so it stays marked downloaded.
            if (path == null || path.length() <= 0) {
                return true;
            }

            File file = new File(path);
            // A file already missing is fixed at once: the item is marked not downloaded and
            // READY, and no DELETED broadcast is sent.
            if (!file.exists()) {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItemState.READY);
                return true;
            }

            // Deletion runs through FileDeleteTask. Its callback either resets the item and
            // broadcasts DELETED, or broadcasts an error whose text includes the path.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean success) {
                    if (success) {
                        // The service may have been destroyed, and its cache dropped, meanwhile.
                        if (cache != null) {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItemState.READY);
                        }

                        broadcastDeleted(fromUri, path);

                    } else {
                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });

            deleteTask.execute(path);

            return true;

        }

        return false;
    }

    /**
     * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the same default
     * file name when FILENAME is missing or empty. DOWNLOAD and DELETE forward to the public
     * methods, and START only ensures the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //  First we need to identify the given broadcasts. So we check the instructions send
        // via intent and the action it wants us to do. Based on that we invoke the necessary functions.

        final String action = intent.getAction();

        if ( action.equals(ACTION_START) ) {
            // Nothing
        } else if ( action.equals(ACTION_SAVE_CACHE) ) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if( fileName == null || fileName.length() == 0 )
            {
                // Saving and loading share this default name, so a save without a name and a later
                // load without a name refer to the same file.
                fileName = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami_cache.dat";
            }
            saveCache(fileName);
        } else if ( action.equals(ACTION_LOAD_CACHE) ) {
            String fileName= intent.getStringExtra(EXTRA_FILENAME);
            if( fileName == null || fileName.length() == 0 )
            {
                fileName = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami_cache.dat";
            }
            loadCache(fileName);
        } else if ( action.equals(ACTION_SET_ITEM) ) {
        }
        else if ( action.equals(ACTION_DOWNLOAD) ) {

            String fromUri = intent.getStringExtra( EXTRA_FROM_URI );

            // Both flags default to false when the extras are missing.
            boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );

            // The boolean result is discarded; the caller learns the outcome only through the
            // broadcasts.
            this.download(fromUri, overwrite, autoplay);
        } else if ( action.equals(ACTION_DELETE) ) {

            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            this.deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Turns FileDownloader broadcasts into item states and app-level broadcasts. Each branch acts
     * only for a non-empty address that the cache already contains. Unknown addresses are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        FileDownloaderReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {

                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );

                if( fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String intPath = intent.getStringExtra( EXTRA_TO_PATH );

                    // DOWNLOADING only updates the status and re-broadcasts the target path;
                    // isDownloaded is unchanged.
                    cache.setStatus(fromUri, CacheItemState.DOWNLOADING);

                    broadcastDownloading( fromUri, intPath);
                }

            }

            if ( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {

                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );

                if( fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String intPath = intent.getStringExtra( EXTRA_TO_PATH );

                    // The downloaded flag is set before the status, so code reacting to the
                    // DOWNLOADED status change already sees isDownloaded true.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItemState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
                    broadcastDownloaded( fromUri, intPath, autoplay );
                }

            } else if( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                if( fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A downloader cancel only updates the item status. BROADCAST_CANCELLED is
                    // used for cache loads and saves, not downloads.
                    cache.setStatus(fromUri, CacheItemState.CANCELLED);
                }

            } else if( "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
                if( fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItemState.ERROR);

                    // An error with a message goes out with the address and the text. Without a
                    // message, the generic broadcast carries an empty FILE.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error == null || error.length() <= 0)
                    {
                        broadcastError();
                    }
                    else {
                        broadcastError(fromUri, error);
                    }
                }
            }

        }
    }

    // Starts the service without any further work.
    public static final String ACTION_START = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.START";

    // This Broadcast allows to trigger a SAVE_CACHE action from outside our service.
    public static final String ACTION_SAVE_CACHE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.SAVE_CACHE";

    // This Broadcast allows to trigger a LOAD_CACHE action from outside our service.
    public static final String ACTION_LOAD_CACHE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.LOAD_CACHE";

    // This Broadcast allows to trigger a SET_ITEM action from outside our service.
    public static final String ACTION_SET_ITEM = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.SET_ITEM";

    /**
     * Handled by onStartCommand, which calls deleteCachedFile with the FROM_URI extra.
     */
    public static final String ACTION_DELETE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DELETE";

    /**
     * Handled by onStartCommand with the FROM_URI extra and the boolean OVERWRITE and AUTOPLAY
     * extras.
     */
    public static final String ACTION_DOWNLOAD = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD";

    // This broadcast allows to notify that the File is downloading
    public static final String BROADCAST_DOWNLOADING = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.DOWNLOADING";

    // This broadcast allows to notify that the Audio File was successfully downloaded.
    public static final String BROADCAST_DOWNLOADED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent by download when overwrite is false and the item's file exists. It carries FROM_URI,
     * TO_PATH and AUTOPLAY, like DOWNLOADED.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent after FileDeleteTask reports success, with FROM_URI and the deleted path in TO_PATH.
     */
    public static final String BROADCAST_DELETED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.DELETED";

    // This broadcast allows to notify that loading or saving the cache was cancelled.
    public static final String BROADCAST_CANCELLED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.CANCELLED";

    // This broadcast allows to notify that the cache was loaded.
    public static final String BROADCAST_LOADED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.LOADED";

    // This broadcast allows to notify that the cache was saved.
    public static final String BROADCAST_SAVED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.SAVED";

    // This broadcast allows to notify that a status changed
    public static final String BROADCAST_STATUS_CHANGE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent by all three broadcastError overloads. FILE holds an address, a given text or an empty
     * string, and ERROR_MESSAGE is set only by the two-argument form.
     */
    public static final String BROADCAST_ERROR = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.broadcast.ERROR";


    /**
     * Extra keys shared by this service, its receivers and the FileDownloader, AudioCacheSaver and
     * AudioCacheLoader intents.
     */
    public static final String EXTRA_AUTOPLAY  = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY";

    public static final String EXTRA_FROM_URI  = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI";
    public static final String EXTRA_TO_PATH   = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.OVERWRITE";
    public static final String EXTRA_FILENAME  = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FILENAME";
    /**
     * Carries the status as the enum constant's name, so receivers can turn it back with
     * CacheItemState.valueOf.
     */
    public static final String EXTRA_STATUS    = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE   = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE      = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FILE";

    /**
     * Holds the Parcelable AudioCacheMap sent to the saver and returned in the loader's LOADED
     * reply.
     */
    public static final String EXTRA_AUDIOCACHE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUDIO_CACHE";

    /**
     * Puts the address in FILE and the message in ERROR_MESSAGE. Delete failures and downloader
     * errors that have a message use this form.
     */
    private void broadcastError(String fromUri, String error) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);

        sendBroadcast(intent);

    }

    // Sends the given text as the FILE extra of an error broadcast.
    private void broadcastError(String file) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast(intent);

    }

    /**
     * Used when no file or message is known: saver and loader errors, and downloader errors
     * without text. FILE is an empty string, not missing.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");

        sendBroadcast(intent);

    }

    /**
     * Tells listeners which address was removed and which file path was deleted.
     */
    private void broadcastDeleted(String fromUri, String path) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(intent);

    }

    /**
     * Passes on the target path reported by FileDownloader, not the path stored in the cache.
     */
    private void broadcastDownloading(String fromUri, String path) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(intent);
    }

    /**
     * Forwards the AUTOPLAY flag from the downloader reply, so the requester can start playback.
     */
    private void broadcastDownloaded(String fromUri, String path, boolean autoplay) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancellations; the file name is the only clue to which one it
     * was.
     */
    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        sendBroadcast(intent);
    }


    /**
     * Sent only for a SAVED reply whose file name matched the running save.
     */
    void broadcastSaved(String fileName) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        sendBroadcast(intent);

    }

    /**
     * Sent after the new map and its listener are in place.
     */
    void broadcastLoaded(String fileName) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        sendBroadcast(intent);

    }

    /**
     * Called by the cache listeners on every item status change, before the optional listener
     * field is notified.
     */
    final void broadcastStatus(String address, CacheItemState state) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, address);

        sendBroadcast(intent);

    }

    private final Handler handler = new Handler();

    /**
     * Null only after onDestroy. The LOADED reply replaces it, and setListener must be called on
     * each new map.
     */
    private CacheStore cache;

}
