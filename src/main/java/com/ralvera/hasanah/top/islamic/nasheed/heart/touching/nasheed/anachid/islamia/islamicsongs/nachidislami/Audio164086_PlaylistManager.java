/*
 * Loads, expands and saves one shared playlist as a background service, handling one request at a
 * time on the IntentService worker thread. Each step records a status in a volatile field and in
 * private SharedPreferences under "STATUS", so the static readers can check progress from any
 * component with a context. Outcomes go out as broadcasts: loaded, not loaded, expanded, saved, or
 * an error carrying the status name and, when known, the filename or playlist id. The loaded or
 * expanded playlist is kept in a static field that the expand and save actions read, so one must
 * be set before those actions can succeed. A cancel request is acted on in onStartCommand on the
 * main thread by flagging the service and the current storage or expander.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164086_PlaylistManager extends IntentService {
	/**
	 * Storage object of the latest load or save; volatile because onDestroy and onStartCommand
	 * read it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistStorage storage;
	/**
	 * Expander of the latest expand request, shared with the cancel paths the same way.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Static, so it is shared by every instance and by callers of the static accessors; load and
	 * expand set it, expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel request on the main thread and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, not the instance field, so it answers even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the file has no STATUS entry; a stored name matching no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one setStatus writes.
		final SharedPreferences prefs =
		ctx.getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			value = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio164086_PlaylistManager() {
		super("Audio164086_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. All but a
	 * cancel set a status here. A maxAge of zero or less turns off expiry.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		// Published to the field before loading so a cancel arriving mid-load can reach this
		// storage.
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					// With maxAge 86,400,000 (one day), a file modified 25 hours earlier gives dt
					// 90,000,000, which is more than maxAge, so the status is STALE; a
					// lastModified in the future gives a negative dt and is also STALE.
					final long dt = (now - storage.lastModified);
					if (maxAgeMilliseconds > 0 && (
						dt < 0 || dt > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = storage.readPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the storage is replaced, so onDestroy, which checks for SAVING,
			// leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// A save that was cancelled or failed without throwing wrote nothing.
					if (!storage.isCancelled() && !storage.isFailed()) {
						setStatus(PlaylistStatus.SAVED);
						// Save successful : notify the rest of the application
						final Intent i = new Intent();
						i.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_SAVED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
						// Returning here skips the error report below.
						return;
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Only get here in the event of a failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Mirrors the last setStatus value; broadcasts read this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
		getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always attached; filename and id are added only when non-null, so
	 * receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistID) {
		// Notify the rest of the application
		final Intent i = new Intent();
		i.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Pending or running loads and expansions are cancelled when the service is destroyed, but
		// not while the status is SAVING.
		if (!(status == PlaylistStatus.SAVING) &&
		storage != null) {
			if (storage.isPending() || storage.isRunning())
				storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME");
				// Default timeout for playlist expiry: 24 hours
				final long maxAge = intent.getLongExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel from the flag, the storage or
					// the expander turns any result into CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							final Intent i = new Intent();
							i.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist get the new one.
							setCurrentPlaylist(p);
							i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}	
					} else {
						final Intent i = new Intent();
						i.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				// Captured now because p is reassigned to the expanded result later; error
				// broadcasts still carry the original id.
				final String playlistID = p != null? p.id : null;
				Playlist result = null;
				if (p != null) {
					// All four ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId =
					intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
					intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
					intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
					intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String extFilename =
					intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME");
					// A missing filename passes the empty check, because "".equals(null) is false,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveExp = 
					(!"".equals(extFilename)) && intent.getBooleanExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						final Resources r = getResources();
						if (r != null) {
							// Published before the arrays are read so a cancel can reach the
							// expander.
							builder = new Playlist.PlaylistExpander(p.id, p.name);
							if (builder != null) {
								final String[] files =
									r.getStringArray(filesResId);
								final String[] titles = 
									r.getStringArray(titlesResId);
								final String[] descriptions =
									r.getStringArray(descriptionsResId);
								final String[] trackTypes =
									r.getStringArray(trackTypesResId);
								// Playback settings are copied from the current playlist so the
								// expanded playlist keeps them.
								builder.shuffled = p.shuffled;
								builder.sortOrder = p.sortOrder;
								builder.repeat = p.repeat;
								builder.autoPlay = p.autoPlay;
								result = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen on the expander takes precedence over any built result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						p = result;
						if (p != null) {
							final Intent i = new Intent();
							i.setAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							i.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(i);
						}
						// The save runs within this same request, so its SAVING then SAVED or
						// ERROR_SAVING statuses replace EXPANDED.
						if (saveExp)
							savePlaylist(p, extFilename);
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel seen before the build has been reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}	
				} else {
					// With no current playlist, the expansion fails with no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
				intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME");
				// If nothing has been loaded or expanded, currentPlaylist is null and this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Acting here works because onStartCommand runs on the main thread at once, while
			// onHandleIntent would reach this intent only after the running request ends.
			if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
				if (builder != null)
					builder.cancel();
				// stopSelf leads to onDestroy, which also cancels pending or running work.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
