/*
 * Runs playlist work in the background: loading a stored playlist, expanding one from string-array
 * resources, and saving one. Intents are queued and handled one at a time on a worker thread by
 * onHandleIntent, while a CANCEL intent is also seen first on the main thread in onStartCommand so
 * it can flag work already running. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, which the static readStatus helpers let other components query.
 * Outcomes go out as broadcasts. The static currentPlaylist links the steps: LOAD and EXPAND set
 * it on success, while EXPAND and SAVE read it, so EXPAND needs a prior LOAD or a call to
 * setCurrentPlaylist.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164089_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * Volatile because these are assigned on the worker thread but read on the main thread by
     * onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays set for the life of this service
     * instance.
     */
    private volatile boolean cancelled;
	
	/**
	 * readStatus opens this same preferences file from any context, which is how other components
	 * learn the last status.
	 */
	private static final String PREF_NAME = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Holds the last value given to updateStatus; error and not-loaded broadcasts carry its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio164089_PlaylistManager()
	{
		super(Audio164089_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
    /**
     * Runs on the main thread, so a CANCEL reaches the storage or expander while onHandleIntent is
     * still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
	    	if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.CANCEL".equals(action))
	    	{
	    		cancelled = true;
	    		// Whichever worker exists is flagged, so a cancel covers a load, a save or an
	    		// expand.
	    		if (storage != null) { storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED; }
	    		if (expander != null) { expander.cancel(); }
	    		stopSelf();
	    	}
    	}
    	
		// Every intent, CANCEL included, is still queued by the superclass; CANCEL matches no
		// branch in onHandleIntent, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish on teardown; only an explicit CANCEL marks saving
		// storage as cancelled.
		if (status != PlaylistStatus.SAVING) {
    		if (storage != null && (storage.isPending() || storage.isRunning())) {
    			storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
    		}
    	}
		if (expander != null && (expander.isPending() || expander.isRunning())) { expander.cancel(); }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// The filename may be null here, in which case the error broadcast has no FILENAME
				// extra.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel wins over the result: a playlist that loaded fine is dropped if a
					// cancel arrived during the load.
					if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The shared playlist is replaced before the broadcast is sent, so a
				    		// receiver calling getCurrentPlaylist sees the new one.
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
				    		sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached with no cancel and no playlist; the STATUS extra then says why,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
			    		broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS", status.name());
			    		broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
			    		sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Takes the shared playlist once, so this run expands the playlist that was
				// current when it started.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;
				
				if (playlistToExpand != null) {
					// Kept so cancellation and error broadcasts can name the playlist even when no
					// new one is built.
					final String playlistId = playlistToExpand.id;
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// below throws.
					final int relativePathsResId = intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes this empty-string test;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean savingAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel seen before expanding skips the resource reads and the build
					// entirely.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the build starts so CANCEL or onDestroy
							// can reach it while expand runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] relativePaths = resources.getStringArray(relativePathsResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander activeExpander = expander;
								// The rebuilt playlist keeps the source playlist's shuffle, sort
								// order, repeat and autoplay settings.
								activeExpander.shuffled = playlistToExpand.shuffled;
								activeExpander.sortOrder = playlistToExpand.sortOrder;
								activeExpander.repeat = playlistToExpand.repeat;
								activeExpander.autoPlay = playlistToExpand.autoPlay;
								playlist = activeExpander
									.expand(relativePaths, trackTitles, trackDescriptions, trackTypes)
									.build();
							}
						}
					}
					
					// As with loading, a cancel during expansion is reported even if the build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		sendBroadcast(broadcastIntent);
						}
						// Saving runs after the broadcast on the same thread, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (savingAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel seen before the build has been reported above.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist to expand, so the error carries neither a filename nor
					// an id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the shared playlist holds at this point; a null one ends in
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME")
				);
			}
		}
	}
    
	/**
	 * Returns null unless the file loads without being cancelled or failing and is fresh enough;
	 * the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Kept in the field so a CANCEL on the main thread can mark this load.
		storage = new Playlist.PlaylistStorage();
		Playlist playlist = null;
		
		if (storage != null) {
			try {
				// The clock is read before loading, so the time the load takes does not count
				// toward the file's age.
				final long millisecsNow = System.currentTimeMillis();
				storage.load(this, filename);
				
				if (!storage.isCancelled() && !storage.isFailed()) {
					// With the default one-day limit of 86,400,000 ms, a file last modified two
					// days ago has an age of 172,800,000 ms, which exceeds the limit and marks it
					// STALE. A negative age, from a modification time in the future, is also
					// treated as stale.
					final long ageMillisecs = millisecsNow - storage.lastModified;
					// A non-positive maximum age disables the staleness check
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundEx) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Checks its input, writes the playlist to the named file, then broadcasts either
	 * PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Replaces the storage field, so a later CANCEL or onDestroy acts on this save, not on
			// an earlier load.
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage == null) {
				return;
			} else {
				try {
					storage.save(this, filename);
					// A save that was cancelled or failed without throwing wrote nothing.
					if (storage.isCancelled() || storage.isFailed()) {
						updateStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
						return;
					}
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Commits synchronously, so once this returns, readStatus in another component sees the new
	 * value.
	 */
	private void updateStatus(PlaylistStatus statusToUse)
	{
		this.status = statusToUse;
		
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, statusToUse.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * STATUS is always included; the filename and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * These checks read the stored status, not a live flag, so a process that stops mid-step
	 * leaves LOADING, EXPANDING or SAVING in place until the next update.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
