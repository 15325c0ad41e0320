/*
 * Runs playlist load, expand and save requests one intent at a time on this IntentService's worker
 * thread, and reports each outcome as a broadcast carrying a filename, a playlist id or a status
 * extra. A playlist that is loaded or expanded is kept in a static field that other components
 * read and replace through static accessors, so expanding needs a playlist that was loaded or set
 * first. Each status change goes both into a volatile field and into private shared preferences,
 * which lets static helpers answer from any context whether work is in progress. Cancel intents
 * are caught in onStartCommand on the main thread, where they set a flag, cancel the active
 * storage or expander and stop the service.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio164079_PlaylistManager extends IntentService {

  /*
  
  Const
  
  */
  
  private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
  
  /*
  
  Fields: Volatile
  
  */
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Holds the storage object of the latest load or save and is replaced on each call; it is
   * volatile because onStartCommand and onDestroy read it from the main thread.
   */
  private volatile Playlist.PlaylistStorage playlistStorage = null;
  
  /**
   * Set only during expansion and kept afterwards; onStartCommand calls cancel on it whenever it
   * is non-null, while onDestroy does so only when it reports running or pending.
   */
  private volatile Playlist.PlaylistExpander playlistExpander = null;
  
  /**
   * Set by a cancel intent and never cleared in this class, so any later load or expand handled by
   * the same instance is reported as cancelled.
   */
  private volatile boolean cancelled = false;
  
  /*
  
  Fields: Static
  
  */
  
  private static Playlist currentPlaylist = null;
  
  /*
  
  Getter
  
  */
  
  static final Playlist getCurrentPlaylist() {
    // Static, so the playlist outlives each service instance and is shared by every caller in the
    // process; it stays null until a load or expand succeeds or setCurrentPlaylist is called.
    return currentPlaylist;
  }
  
  /*
  
  loadPlaylist(String, long) : Playlist
  
  */
  
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Returns null unless the file loads and is fresh enough. Status ends as FRESH, STALE,
    // NOT_FOUND or ERROR_LOADING. If storage reports cancelled, the status set by the caller is
    // left unchanged.
    Playlist playlist = null;
    // Publishing the new storage object in the field lets a cancel arriving on the main thread
    // mark this particular load.
    playlistStorage = new Playlist.PlaylistStorage();
    if (playlistStorage != null) {
      try {
        // Sampled before the load, so the age compares lastModified with the moment the request
        // started.
        long now = System.currentTimeMillis();
        playlistStorage.load(this, filename);
        if (!playlistStorage.isCancelled()) {
          if (!playlistStorage.isFailed()) {
            long deltaMillisecs = now - playlistStorage.lastModified;
            // With the 24-hour default of 86,400,000 ms, a file changed 25 hours ago gives a delta
            // of 90,000,000 and ends STALE with a null result; a max age of 0 or less accepts any
            // age, and a modification time in the future gives a negative delta, which is also
            // STALE.
            if (maxAgeMillisecs <= 0 || (deltaMillisecs >= 0 && deltaMillisecs <= maxAgeMillisecs)) {
              playlist = playlistStorage.readPlaylist(this);
              
              updateStatus(PlaylistStatus.FRESH);
            } else {
              updateStatus(PlaylistStatus.STALE);
            }
          } else {
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first or the
        // second catch would be unreachable and the code would not compile.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
     }
    return playlist;
  }
  
  /*
  
  savePlaylist(Playlist, String)
  
  */
  
  private void savePlaylist(Playlist pl, final String filename) {
    // A null playlist, which is what ACTION_SAVE passes when nothing is loaded, or a null or empty
    // filename skips straight to the ERROR_SAVING path.
    if (pl != null && filename != null && !"".equals(filename)) {
      updateStatus(PlaylistStatus.SAVING);
      // Published so a cancel intent can mark the write, although onDestroy leaves storage alone
      // while the status is SAVING.
      playlistStorage = new Playlist.PlaylistStorage(pl);
      if (playlistStorage == null) {
        return;
      }
      try {
        playlistStorage.save(this, filename);
        
        // SAVED and the saved broadcast happen only after a write that did not throw and was
        // neither cancelled nor failed. Anything else falls through to the error path.
        if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
          updateStatus(PlaylistStatus.SAVED);
          
          Intent savedIntent = new Intent();
          savedIntent.setAction(ACTION_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(savedIntent);
          
          return;
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached on bad arguments, an IOException, or a cancelled or failed write; a null filename is
    // simply left out of the error broadcast.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /*
  
  updateStatus(PlaylistStatus)
  
  */
  
  private void updateStatus(PlaylistStatus value) {
    // Set before persisting because broadcastError reads the field, so callers must update the
    // status before they broadcast.
    status = value;
    SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString(PLAYLISTMANAGER_PREFS_STATUS_NAME, value.name());
        // commit writes synchronously, and every caller runs on the worker thread, so the main
        // thread does not wait for it.
        spe.commit();
      }
    }
  }
  
  /*
  
  broadcastError(String, String)
  
  */
  
  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports whatever status was last set, which is why every caller sets an error or cancel
    // status just before this call.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
    errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  /*
  
  isExpanding(ContextWrapper) : boolean
  
  */
  
  static final boolean isExpanding(ContextWrapper cw) {
    // Reads the persisted status rather than the instance field, so it works from any context
    // without a service reference.
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  /*
  
  isLoading(ContextWrapper) : boolean
  
  */
  
  static final boolean isLoading(ContextWrapper cw) {
    // EXPANDING counts as loading here and also as saving in isSaving.
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /*
  
  isSaving(ContextWrapper) : boolean
  
  */
  
  static final boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  /*
  
  readStatus(ContextWrapper) : PlaylistStatus
  
  */
  
  static final PlaylistStatus readStatus(ContextWrapper cw) {
    // UNKNOWN is returned when no status was ever written; this class never removes the key once
    // it has been written.
    PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(PLAYLISTMANAGER_PREFS_STATUS_NAME)) {
        String value = sp.getString(PLAYLISTMANAGER_PREFS_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException for text that is not a constant name; values
        // written by updateStatus use name() and so read back intact.
        retVal = PlaylistStatus.valueOf(value);
      }
    }
    return retVal;
  }
  
  /*
  
  Setter
  
  */
  
  static final void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value; 
  }
  
  /*
  
  Audio164079_PlaylistManager()
  
  Constructor
  
  */
  
  public Audio164079_PlaylistManager() {
    // The string names the worker thread that IntentService creates to run onHandleIntent.
    super("Audio164079_PlaylistManager");
  }
  
  /*
  
  onCreate()
  
  */
  
  @Override
  public void onCreate() {    
    super.onCreate();
  }
  
  /*
  
  onDestroy()
  
  */
  
  @Override
  public void onDestroy() {
    // While saving, the storage is not marked cancelled, so a write in progress can finish; the
    // expander is checked in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStorage != null) {
        if (playlistStorage.isRunning()) {
          playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
        } else if (playlistStorage.isPending()) {
          playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isRunning()) {
        playlistExpander.cancel();
      } else if (playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  /*
  
  onHandleIntent(Intent)
  
  */
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      /*
      
      ACTION_LOAD
      
      */
      if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to 24 hours when the extra is missing.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename != null && !"".equals(filename)) {
          Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel can arrive through the flag or through storage or the expander being marked,
          // so all three are checked after the load returns.
          boolean tmpCancelled = cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());
          if (tmpCancelled) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (pl != null) {
              // The static playlist is replaced only on success; a failed or cancelled load keeps
              // the previous one.
              currentPlaylist = pl;
              
              if (pl != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(loadedIntent);
              }
            } else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(notLoadedIntent);
            }
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      /*
      
      ACTION_EXPAND
      
      */
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        
        Playlist pl = null;
        // Read once into a local, so a setCurrentPlaylist call from another thread during
        // expansion does not change which playlist is expanded.
        Playlist currentPl = currentPlaylist;
        if (currentPl != null) {
          String playlistId = currentPl.id;
          
          // Each id defaults to 0 when its extra is absent, and getStringArray has no array to
          // return for id 0, so callers must supply all four ids.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename passes the empty check because "".equals(null) is false; with the
          // flag set, savePlaylist then receives null and reports ERROR_SAVING.
          boolean savePlaylist = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPl.id);
          } else {
            if (currentPl != null) {
              Resources resources = getResources();            
              if (resources != null) {
                // The expander takes the id and name, and the four settings below are copied so
                // the rebuilt playlist keeps the shuffle, sort, repeat and autoplay choices.
                playlistExpander = new Playlist.PlaylistExpander(currentPl.id, currentPl.name);
                if (playlistExpander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descrs = resources.getStringArray(descrsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  
                  playlistExpander.shuffled = currentPl.shuffled;
                  playlistExpander.sortOrder = currentPl.sortOrder;
                  playlistExpander.repeat = currentPl.repeat;
                  playlistExpander.autoPlay = currentPl.autoPlay;
                  
                  // The four arrays are passed in matching order, and build returns a new playlist
                  // rather than changing currentPl.
                  pl = playlistExpander.expand(files, titles, descrs, trackTypes).build();
                }
              }
            }
          }
          // A cancel that arrives during expand ends here even if build returned a playlist, so
          // the current playlist is not replaced.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (pl != null) {
              updateStatus(PlaylistStatus.EXPANDED);
              
              if (pl != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast is sent, so receivers calling getCurrentPlaylist
                // see the expanded playlist.
                currentPlaylist = pl;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                sendBroadcast(expandedIntent);
              }
              
              if (savePlaylist) {
                // Runs inside the same intent after the EXPANDED broadcast, so the status moves on
                // to SAVING and then SAVED or ERROR_SAVING.
                savePlaylist(pl, savePlaylistFilename);
              }
            } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
              // A cancel seen before the resource reads has been reported above.
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // Expansion needs a current playlist; without one the error broadcast carries neither a
          // filename nor an id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      /*
      
      ACTION_SAVE
      
      */
      else if (ACTION_SAVE.equals(action)) {
        // Also set inside savePlaylist when its arguments are valid; with bad arguments the status
        // goes straight from here to ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);
        Playlist pl = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(pl, filename);
      }
      /*
      
      ACTION_CANCEL
      
      */
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  /*
  
  onStartCommand(Intent, int, int)
  
  */
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread before the intent is queued, so it can reach work already
        // running in onHandleIntent; the intent is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        cancelled = true;
        if (playlistStorage != null) {
          playlistStorage.cancelMode = Playlist.PlaylistStorage.CancelMode.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // Stopping the service triggers onDestroy, which cancels storage or expander work that is
        // still running or pending.
        stopSelf();
      }
    }    
    // The superclass queues the intent for the worker thread and returns its own redelivery mode.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /*
  
  Constants
  
  */

  static final String PLAYLISTMANAGER_PREFS_NAME = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager";
  
  /**
   * The key under which updateStatus writes, and readStatus reads, the status constant's name.
   */
  static final String PLAYLISTMANAGER_PREFS_STATUS_NAME = "STATUS";
  
  /*
  
  Constants: Actions
  
  */
  
  static final String ACTION_LOAD = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.LOAD";
  
  static final String ACTION_EXPAND = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.EXPAND";
  
  static final String ACTION_SAVE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.SAVE";
  
  static final String ACTION_CANCEL = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.CANCEL";
  
  /*
  
  Constants: Broadcasts
  
  */
  
  static final String ACTION_PLAYLIST_LOADED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  static final String ACTION_PLAYLIST_NOT_LOADED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  static final String ACTION_PLAYLIST_EXPANDED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  static final String ACTION_PLAYLIST_SAVED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  static final String ACTION_ERROR = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.ERROR";
  
  /*
  
  Constants: Extras
  
  */

  static final String EXTRA_FILENAME = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME";
  
  static final String EXTRA_MAX_AGE_MILLISECS = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  static final String EXTRA_STATUS = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS";
  
  static final String EXTRA_PLAYLIST_ID = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.PLAYLIST_ID";
  
  static final String EXTRA_FILES_RES_ID = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILES_RES_ID";
  
  static final String EXTRA_TITLES_RES_ID = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TITLES_RES_ID";
  
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
}
