/*
 * Shows one playlist of audio tracks and its player controls, and acts as the front end for
 * several services. onCreate either builds the playlist from array resources at once or asks
 * Audio164079_PlaylistManager to load or expand it. The finished playlist comes back through a
 * PLAYLIST_* broadcast and the manager's static current playlist. onStart binds AudioService,
 * which plays the tracks, and AudioCacheService, which tracks downloads, and registers the
 * broadcast receivers; onStop undoes both. Buttons and menus mostly send action intents to
 * AudioService. Shuffle and repeat modes live in a shared preferences file, and a context menu
 * offers track info, sharing and ringtone actions.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own click listener for the control buttons and its own item-selection and
 * context-menu listener for AudioListAdapter; updatePlaylistView passes `this` for all three when
 * it creates the adapter.
 */
public class Audio164079 extends AndromoActivity
        implements
            View.OnClickListener,
            AudioListAdapter.ItemSelectionListener,
            AudioListAdapter.ContextMenuListener
{
    // Preference keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both keys store an enum constant's name() in the shared preferences file named after
     * AudioActivity. loadShuffleMode and loadRepeatMode read them back with valueOf, which throws
     * IllegalArgumentException if a stored string is not a constant name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. showDialog(DIALOG_GET_TRACK_INFO) shows a progress dialog, and
     * onPrepareDialog starts the metadata fetch. showTrackInfo then removes that dialog and shows
     * DIALOG_TRACK_INFO with the results.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Intent actions
    private static final String ACTION_EXPAND_PLAYLIST = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.EXPAND";

    // Permission request codes
    // (Remember to update the switch statements in onRequestPermissionsResult if any are added)
    private static final int PERMISSION_REQ_SET_RINGTONE = 1;
    private static final int PERMISSION_REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQ_SET_ALARM_SOUND = 3;
    /**
     * Used as the startActivityForResult code for the system write-settings screen, and checked in
     * onActivityResult; it is kept apart from the 1 to 3 codes that go to requestPermissions.
     */
    private static final int PERMISSION_REQ_GRANT_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * For every context menu entry, the group id says which action to run and the item id carries
     * the adapter position of the row. onContextItemSelected switches on the group and reads the
     * position back through getItemId().
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    // Configuration
    private boolean ringtoneMenuEnabled = false;
    /**
     * When false, buildItemContextMenu leaves out the matching sound entry and
     * onContextItemSelected ignores its group, so these flags are what turn the ringtone,
     * notification and alarm actions on or off.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private static boolean showStationInfoOption = true;
    /**
     * onCreateOptionsMenu reads this flag: when true, the share item is always shown in the
     * toolbar with an icon; when false, the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Static, so every instance of this activity uses one checker; isParentReachable passes it the
     * "material" argument.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A new task is created and run each time the cache service connects, and it is cancelled and
     * cleared in onStop.
     */
    private Audio164079.CacheStatusTask cacheStatusTask;

    // Services and the last HTML response
    private AudioCacheService cacheService;
    /**
     * Holds the path of the last live stream whose status page gave no metadata. isNewHtml
     * compares against it so that onPrepareDialog does not fetch the same page again. It is saved
     * and restored under the "LastBad7Html" key. Declared volatile so that writes made on one
     * thread are seen by others.
     */
    volatile String lastHtml;
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected leaves it in
     * place, so checks against null elsewhere do not show whether the service is still connected.
     */
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart, and unregistered and set back to null in
     * onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStore cacheObserver;

    /**
     * True while the results dialog is meant to be open. The dialog's OK and cancel clear it. It
     * is saved in the instance state, and onCreate passes a max age of 0 instead of a day to
     * loadPlaylist when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.isExpandable. It decides whether onCreate builds the playlist from
     * resources or goes through the manager, whether onStop saves the playlist, and whether
     * onRestart refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next updatePlaylistView or audio service connection starts playback at track 0
     * and clears the flag. onCreate resets it to false before any loading starts.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Tracks the cache binding so that onStart binds only once and onStop unbinds only what was
     * bound.
     */
    private boolean cacheBound;
    private boolean retainingInstance;
    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Last palette color from onToolbarSwatchReady, also applied as the controls' background.
     */
    private int toolbarColor;

    /**
     * Both are set in onCreate. Several methods call recyclerView.getAdapter() without a null
     * check, so they depend on the layout having a view with the recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. While it is null, showRefreshProgress
     * can only record its request in showProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred progress request: onCreateOptionsMenu shows the progress once the refresh item
     * exists. It is saved in the instance state so the request outlives a recreation.
     */
    private boolean showProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * The activity's own playlist. It can be swapped for the service's playlist object when both
     * are the same playlist, so changes made through either field then reach both.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The view fields below are looked up lazily whenever they are null. onStop clears titleView
     * and seekBar so that they are found again after a restart. A null titleView also lets
     * updateSeekBar take the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate reads the theme; the share actions use it to get the app name for the
     * fallback text.
     */
    int themeId = -1;
    /**
     * -1 in both fields means no sound-setting request is waiting. They are filled before a
     * permission prompt and read back after it returns.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is created on first use, and its text is replaced for each later message.
     */
    private Toast toast = null;
    /**
     * applyToolbarTheme replaces both colors in onCreate and again when a toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested records that bindService was
     * called, so that onStart does not bind a second time while a bind is pending; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Toggled by each run of the blink Runnable; it holds the visibility to apply on the next run.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread. showTrackInfo
     * and onPrepareDialog use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The item whose metadata is being fetched, or is about to be. onPrepareDialog reads it, and
     * onSaveInstanceState saves it so that a fetch in progress can be shown again after a
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The texts that onPrepareDialog puts into the info dialog. All of them are saved in the
     * instance state, so a recreated activity can show the dialog again without fetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The description scroll offset. It is saved from the dialog's ScrollView in
     * onSaveInstanceState and applied again by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle. It is kept for the instance state and compared with
     * the "no track" string in the audio receiver.
     */
    private String statusText;

    /**
     * On connect, the activity and the service agree on a playlist. The service keeps a different
     * playlist it already has, gets ours when it has none, and shares its own object with us when
     * both are the same playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the service to the right type
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // If the service is paused, tell the blink controller so it starts blinking
            updateSeekBar();
            // When the service connects while paused, the current time starts blinking right away
            // instead of waiting for the next state broadcast.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if(blinkController != null)
                    blinkController.start();
            }

            // If we have a playlist, tell the service
            if(playlist != null && audioService != null)
            {
                // Maybe the service already has a playlist. If it matches ours, use it
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service has no tracks, it gets our playlist with the resume
                // position reset and no auto-resume. If it holds the same playlist, we adopt its
                // object so that its current index and state show in the list. If it holds another
                // playlist, nothing changes and isPlaylistActive stays false.
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the service was bound starts playback here, at the
                // first track.
                if(pendingPlaylistRefresh)
                {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The icons come from the stored preferences rather than from either playlist, so they
            // match what loadShuffleMode and loadRepeatMode report.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference, and bindRequested stays
            // true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Cast the service to the right type
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to load its records from the named data file before the
            // status task reads them.
            cacheService.requestLoad("Audio164079_cache.dat");
            // The task reaches the playlist and both services through its activity field, so the
            // field is set before execute().
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio164079.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheService itself stays set until onStop clears it.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. blinkVisible starts
     * false, so the first run hides the view, sets the flag to true, and the next run shows it
     * again. The controller is started on Paused and stopped on the other playback states.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. The Runnable reposts itself only while
     * isPlaying() is true, so a pause or stop ends the loop after one more tick. It does nothing
     * once onStop has cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run() {
            if(audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                // The service reports -1 when it has no position; the text then shows "0:00".
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any of artist, album and year follow in
     * brackets, separated by commas. With no title, the path is used, and a null item gives an
     * empty description. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if(item != null)
        {
            if(item.title != null && item.title.length() > 0)
            {
                description = item.title;

                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);

                // Worked example: title "A", artist "B", no album and year "2000" give "A (B,
                // 2000)". With only an album "C", the result is "A (C)". When the item is a web
                // link, a space and its path are added after the bracket.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = " (";
                    if(hasArtist)
                    {
                        details += artist;
                        if(hasAlbum)
                            details += ", " + album;
                        if(hasYear)
                            details += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        details += album;
                        if(hasYear)
                            details += ", " + year;
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }
                    details += ")";

                    description += details;
                }

                // Add the link if the item has one
                if(item.isWebLink())
                    description += " " + item.path;
            }
            else if(item.path != null && item.path.length() > 0)
            {
                // Untitled items fall back to their path. An item with neither a title nor a path
                // gives an empty description.
                description = item.path;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * requestCode is one of the PERMISSION_REQ_SET_* codes, not a RingtoneManager type, and is
     * passed on as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set. The code and the track index wait in pendingRequestCode and
     * pendingTrackIndex until the request is answered.
     */
    private void setAsSoundWithPermission(int requestCode, int trackPosition)
    {
        // Remember the request so we can call the method again after the permission is granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackPosition;

        // The external storage write permission is checked here. The request code is reused as the
        // permission request code, so onRequestPermissionsResult knows which sound type to apply
        // to pendingTrackIndex.
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Three paths. If the permission is granted, the sound is set now. If Android wants a
        // rationale, a dialog explains the request first. Otherwise the system prompt is shown
        // directly.
        if(ContextCompat.checkSelfPermission(
                this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission. Can we request it?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // We can request it. Explain why we need it.
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            // Reads pendingRequestCode instead of the parameter; both hold the
                            // same value, because the field was set on entry.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio164079.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            // Declining clears the pending request, so a later onActivityResult or
                            // permission result has nothing to retry.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel the action and remove it from the retry queue
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the rationale with back or an outside tap clears the request, in the
                // same way as declining.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(explanation, clickListener, cancelListener);
            }
            else
            {
                // We can request it directly
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        }
        else
        {
            // We have permission. Call the method directly
            switch(requestCode)
            {
                // Maps the request code to a RingtoneManager type. An unknown code sets nothing,
                // but the pending request is still cleared below.
                case PERMISSION_REQ_SET_RINGTONE:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQ_SET_NOTIFICATION_SOUND:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQ_SET_ALARM_SOUND:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Remove the action from the retry queue
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the caller's max
     * age. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * receiver starts an expansion on the latter. onCreate passes a day, or 0 when track info is
     * being shown or restored; onRestart passes a day.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.LOAD",
                null, this, Audio164079_PlaylistManager.class);
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME",
                "Audio164079_playlist.json");
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Called with the fetched metadata from the fetch callbacks. The work is posted to the
     * handler, so the dialogs change on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Clear info about the running task
        trackInfoTask = null;
        // Clearing these first means a save that happens while the result is pending no longer
        // records a fetch in progress.
        trackInfoItem = null;

        // Post to the main thread to show the dialog
        if(handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so that it is created
                    // and prepared again on the next request.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // The check compares against the shared empty instance by reference. For
                    // example, a stream title "Live" gives the item title, two line separators and
                    // then "Live".
                    if(info != null && info != StreamMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // Build the description text
                        if(info.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online. The listener, peak, max and bitrate
                        // lines follow, each ending with the platform line separator.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        // We were probably unable to fetch the metadata
                        trackInfoTitle = item.title;
                        // With an empty text, onPrepareDialog hides the shoutcast heading, line
                        // and text.
                        trackInfoShoutcast = "";
                        // A live stream whose status page gave nothing is not fetched again.
                        if(item.type.isLiveStream())
                            lastHtml = item.path;
                    }

                    // Artist, album and year are always emptied here, so those rows stay hidden;
                    // only the title, shoutcast and description rows can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which copies these fields into
                    // trackInfoView.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.path);
                }
            });
        }
    }

    // Used by Audio164079_TrackInfoDialogListener and Audio164079_ShowAudioTrackInfoRunnable;
    // onPrepareDialog fills the dialog view itself.
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfo()
    {
        // Resets the saved scroll, so the description opens at the top.
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoView()
    {
    }

    /**
     * Applies a shuffle mode to both playlists, updates the icon, stores the mode and shows an
     * optional toast. The stored value is what loadShuffleMode returns later, and it wins over the
     * playlists' own fields when a playlist is loaded.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText)
    {
        boolean hasToast = (toastText != null && toastText.length() > 0);

        if(playlist != null)
        {
            playlist.playlistMode = playlistMode;
            // Choosing SHUFFLE reorders our playlist each time. Choosing SEQUENTIAL only changes
            // the mode field here.
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // The service's playlist is shuffled on its own only when we have no playlist or
                // its order differs from ours after our shuffle.
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Update the shuffle mode in the controller
        updateShuffleIcon(playlistMode);

        // Save the mode to preferences for future sessions
        SharedPreferences settings = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity", MODE_PRIVATE);
        // loadShuffleMode and loadRepeatMode read this same file name, so every copy of the name
        // must stay identical. commit() writes synchronously.
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                // commit() writes synchronously, so the mode is on disk before the toast is shown
                // or any other read.
                editor.commit();
            }
        }

        // Options-menu callers pass null and get no toast. The shuffle button passes a message.
        if(hasToast)
            showToast(toastText);
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL also sets the shuffle drawable with the inactive
     * tint. SHUFFLE only changes the tint to the active color and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
        {
            switch(playlistMode)
            {
                case SEQUENTIAL:
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service and our playlist, updates the icon and stores the mode,
     * like setPlaylistMode. The preference is what loadRepeatMode and the icon refreshes read
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Save the mode to preferences for future sessions
        SharedPreferences settings = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity", MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint. ONE_TRACK switches to the
     * repeat-one drawable, and ALL_TRACKS to the plain one, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
        {
            switch(repeatMode)
            {
                case OFF:
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeColors.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. isPlaying is forced to false unless the
     * service is playing this playlist, so another activity's playback shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Check whether playlists match. If the playlist is something else,
        // even if its playing, show the play button.
        isPlaying = isPlaying && isPlaylistActive();

        // The buttons are looked up on first use and cached in their fields.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the path is not null and differs from lastHtml. For example, with lastHtml
     * null, any non-null path is new; once a live stream's path is stored, the same path returns
     * false.
     */
    private boolean isNewHtml(String path)
    {
        if(path != null && !path.equals(lastHtml))
        {
            // This is a new, and maybe valid, URI
            return true;
        }
        else
        {
            // Same as before
            return false;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument. The
     * cancel listener covers back and outside taps, which press no button.
     */
    private void showPermissionRationale(String explanation,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Show an explanation
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * WRITE_SETTINGS cannot be asked for through requestPermissions. A rationale dialog leads to
     * the system settings screen for this package, opened for a result. onActivityResult then
     * calls setAsSoundWithPermission with the stored code and index, which goes on to check the
     * storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Store the pending request info
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // WRITE_SETTINGS can't be requested with the normal permission dialog, so explain
        // why we need it and send an intent to let the system handle it.
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami"));
                        startActivityForResult(intent, PERMISSION_REQ_GRANT_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel the action
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(explanation, clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service and keeps its place in it. The current track
     * and the playback state are copied over from the service's playlist when it is the same
     * playlist. A service playing some unrelated playlist is left untouched.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Copy the playlist to the service so it knows where we were.
        if(audioService != null && newPlaylist != null)
        {
            // The service may already have a playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is simply handed over below, with no track to
            // restore.
            if(servicePlaylist != null)
            {
                Playlist.prepareStorage();
                // Skips the index restore when the service's playlist is sameAs ours. If it is
                // neither that nor the same playlist as newPlaylist, the method returns and the
                // service keeps what it has.
                if(!servicePlaylist.sameAs(playlist))
                {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // Not sure what this playlist is, but we have no use for it
                        return;
                    }

                    // Find the current track so we can restore it
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used as it stands only if it is set and the item
                    // there matches the item the service is playing. Otherwise the playing item is
                    // searched for in newPlaylist, first by item and then by path. For example, a
                    // stale index 3 with a playing item found at 5 in newPlaylist gives 5.
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        // The current item should be set in the service
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);
                            if(trackIndex == -1)
                                trackIndex = newPlaylist.indexOfPath(item.path);
                        }
                        else
                            trackIndex = -1;
                    }

                    // Get the equivalent track in the new playlist and make it current
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Get the playback state from the service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Update the playlist in the service
            audioService.setPlaylist(newPlaylist);
            // Clearing the resume position makes a later play start from the start of the track.
            audioService.resumePosition = 0;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the one shared Toast is reused with new text.
     */
    private void showToast(String text)
    {
        if(text != null && text.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the active and inactive control colors, then tints the controls. A color of -1 means
     * the active color is taken from the toolbar theme attribute; if there is none, the previous
     * active color stays. The inactive color comes from that theme when it exists, otherwise it
     * equals the active color.
     */
    private void applyToolbarTheme(int color)
    {
        int themeResId;
        if(color == -1)
        {
            // No color is set. Try to get it from the toolbar theme
            themeResId = ThemeColors.getAttrResId(this, R.attr.toolbar_theme);
            if(themeResId != 0)
                activeColor = ThemeColors.getControlColor(ThemeColors.loadTheme(this, themeResId));
        }
        else
        {
            // Set the tint
            activeColor = color;
        }

        // Set the color tint
        inactiveColor = activeColor;
        themeResId = ThemeColors.getAttrResId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
            inactiveColor = ThemeColors.getInactiveControlColor(ThemeColors.loadTheme(this, themeResId), activeColor);

        ImageView btn = (ImageView)findViewById(R.id.play);
        if(btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.pause);
        if(btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(R.id.track_title);
        if(text != null)
            text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if(text != null)
            text.setTextColor(activeColor);

        btn = (ImageView)findViewById(R.id.prev);
        if(btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.next);
        if(btn != null)
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The shuffle and repeat indicators start with the inactive tint. updateShuffleIcon and
        // updateRepeatIcon recolor them to the active tint when their mode is on.
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if(btn != null)
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if(btn != null)
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if(text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Checks external storage, the playlist and the item, then has SetRingtoneService set the
     * sound, passing the item, the playlist folder and the RingtoneManager type. Live streams are
     * refused, and so are ringtones on devices without telephony. Each refusal shows a long toast
     * that names the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Get the selected track
            if(playlist != null)
            {
                // An index that isValidIndex rejects yields null, which leads to the "could not
                // get selected item" toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if(item != null)
                {
                    // Check for live streams -- we can't convert those to a file.
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Let the service set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes trackIndex current, hands the whole playlist to the service and sends a play intent
     * with that index. Nothing is sent while audioService is null, but the index is still set. The
     * track is fetched through the adapter, which holds the same playlist.
     */
    private void playTrack(int trackIndex)
    {
        // Mark the specified track as current
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the track
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        if(track != null)
        {
            // Start playing the current playlist
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeOnStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);
                // Clearing titleView makes updateSeekBar take the title from the service's
                // now-playing text instead of keeping the old one.
                titleView = null; // allow the service to set the title

                // Bind to the service if it's not already bound
                if(!serviceBound)
                {
                    bindRequested = true;
                    // This branch runs when audioService is set but serviceBound is false, which
                    // happens after onServiceDisconnected. The play intent doubles as the bind
                    // intent.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Gives the display name for the three RingtoneManager types that setAsSound is called with;
     * any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track array resources and then
     * save it. A new, empty playlist carrying this id and the stored modes is put into the
     * manager's static slot first. The result returns as PLAYLIST_EXPANDED, or as an ERROR
     * broadcast with the ERROR_EXPANDING status, and both hide the progress shown here.
     */
    private void expandPlaylist()
    {
        // Fetch the new playlist
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(),
                Audio164079_PlaylistManager.class);

        // Set the playlist options in the static playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same id as the resource-built playlist in onCreate, so playlists built both ways are
        // meant to count as one playlist.
        playlistBuilder.id = "Audio164079/playlist_635825_592877_164079";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playlistMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio164079_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio164079_track_files);
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio164079_track_titles);
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio164079_track_descriptions);
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio164079_track_types);

        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME",
                "Audio164079_playlist.json");
        // Asks the manager to save the expanded playlist to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshProgress();
    }

    // Set the status text shown as the track title
    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view is touched, so the text survives an instance save
        // even when the view is missing.
        statusText = title;

        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one. It then
     * scrolls to the row stored under "listIndex" and runs any pending refresh. The same rows are
     * reused when a new playlist arrives.
     */
    private void updatePlaylistView()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                // Create the new adapter and attach it to the playlist view
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio164079));
            }
            else
            {
                // The recycler view already has an adapter. We can reuse it.
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if(adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the saved list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                // The row saved by savePlaylistState in this activity's own preferences; 0 when
                // none was saved.
                int firstItemPosition = preferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(firstItemPosition);
            }

            if(pendingPlaylistRefresh && playlist != null && audioService != null)
            {
                // If the service is stopped, or paused on a different playlist,
                // start playing from the top.
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so playback restarts at track 0 when the service is
                // stopped, or when it is paused on another playlist. A pause on the same playlist
                // is kept.
                if(audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                    playTrack(0);

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode and defaults to OFF when the key is absent. valueOf either
     * returns a constant or throws, so the fallback to the playlist, then the service, then OFF
     * runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Try to load the mode from preferences
        SharedPreferences settings = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity", MODE_PRIVATE);
        if(settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));

        // If we didn't get the mode from preferences for some reason, get it
        // from the playlist object or from the service.
        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern for the shuffle mode, defaulting to SEQUENTIAL. A stored name that is not a
     * constant makes valueOf throw instead of falling back.
     */
    private Playlist.PlaylistMode loadShuffleMode()
    {
        Playlist.PlaylistMode playlistMode = null;

        // Try to load the mode from preferences
        SharedPreferences settings = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity", MODE_PRIVATE);
        if(settings != null)
            playlistMode = Playlist.PlaylistMode.valueOf(settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.PlaylistMode.SEQUENTIAL.name()));

        // If we didn't get the mode from preferences for some reason, get it
        // from the playlist object or from the service.
        if(playlistMode == null)
        {
            if(playlist != null)
                playlistMode = playlist.playlistMode;
            else if(audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Called from onPause and before a refresh. It stores the first fully visible row, with 0 when
     * none is, plus the playlist's state and current index. Unlike the modes, this goes to the
     * activity's own preferences from getPreferences. updatePlaylistView reads "listIndex" back.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            // Get the scroll position
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstItemPosition == RecyclerView.NO_POSITION)
                firstItemPosition = 0;

            // Write the preferences
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstItemPosition);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and our playlist both exist and the service is running the same
     * playlist. The controls, the seek bar and the audio receiver use it to ignore playback of
     * other playlists.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23), the system setting must be checked with Settings.System.canWrite.
     * Earlier versions report true, so those callers go straight to setAsSoundWithPermission.
     */
    private boolean canWriteSettings()
    {
        boolean can;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // We need the WRITE_SETTINGS permission, which can't be requested
            // like other permissions.
            can = Settings.System.canWrite(this);
        }
        else
        {
            can = true;
        }

        return can;
    }

    private boolean hasTelephony()
    {
        TelephonyManager fTelephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, for example a
        // Wi-Fi-only tablet, gives false, which hides the ringtone menu entry and makes setAsSound
        // refuse ringtones.
        return (fTelephonyManager == null || fTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. If the menu has not been
     * built yet, the request is saved in showProgressWhenReady, and onCreateOptionsMenu calls this
     * again.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        }
        else
            showProgressWhenReady = true;
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        showProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, the times and the title with the service. The bar is disabled unless the
     * service is running this playlist. Once the service is prepared, it sets the maximum to the
     * duration and starts the one-second progress loop if playing. A new change listener is
     * installed on every call.
     */
    private void updateSeekBar()
    {
        // seekBar can get set to null if it's not ready when we bind to the service.
        // If it's null, just try to get its handle again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                // Before the service is prepared, the duration and position are not read; the bar
                // just starts at zero.
                if(audioService.isPrepared())
                {
                    // Fill in the total and current times
                    seekBar.setMax(audioService.getDuration());

                    // Show the track title if it isn't set yet
                    if(titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    if(total != -1)
                        setTotalTimeText(TimeFormatter.format(total));
                    else
                        setTotalTimeText("0:00");

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Listen to the user moving the seekbar thumb
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user are handled. A seek reaches the service
                        // only while this playlist is active; otherwise just the time label moves.
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the playlist to the manager through its static slot, then asks it to save the playlist
     * to the JSON file. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.action.SAVE",
                null, this, Audio164079_PlaylistManager.class);
        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME",
                "Audio164079_playlist.json");

        // Hand the playlist to the manager through its static member
        Audio164079_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public void onItemSelected(int position)
    {
        // Update the current position and start playing
        if(position >= 0)
            playTrack(position);
    }

    // Called when the user long-clicks an item
    @Override
    public void buildItemContextMenu(ContextMenu contextMenu, int adapterPosition)
    {
        // Build the context menu by adding items that send the selected
        // position to the activity when chosen
        if(playlist != null && playlist.isValidIndex(adapterPosition))
        {
            // Adds the entries for one row, each carrying the row position as its item id. The
            // track info entry and the title header need the item itself. The ringtone entry also
            // needs telephony, and the others follow only their enable flags.
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if(audioItem != null)
            {
                // Get the name of the selected item and use it as the menu title
                contextMenu.setHeaderTitle(audioItem.title);

                // Add an item on the context menu for track info
                contextMenu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if(ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(MENU_GROUP_RINGTONE, adapterPosition, 0,
                        R.string.audio_context_menu_ringtone);

            if(notificationMenuEnabled)
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, adapterPosition, 0,
                        R.string.audio_context_menu_notification_sound);

            if(alarmMenuEnabled)
                contextMenu.add(MENU_GROUP_ALARM_SOUND, adapterPosition, 0,
                        R.string.audio_context_menu_alarm_sound);

            if(shareMenuEnabled)
                contextMenu.add(MENU_GROUP_SHARE, adapterPosition, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" argument whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs after the system write-settings screen closes. If writing is now allowed and a request
     * is pending, the sound flow continues with the storage permission check; otherwise the
     * request is dropped. super is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == PERMISSION_REQ_GRANT_WRITE_SETTINGS)
        {
            // Check and see if the permission was granted
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                // The permission was not granted
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Called when the user presses the back button
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Called when the user clicks a button
    @Override
    public void onClick(View view)
    {
        // Handles the control buttons. Play and pause send intents to the service even when it
        // holds another playlist, and play also hands over this playlist. Previous and next use
        // the service only while this playlist is active; otherwise they move our own current
        // index. Shuffle toggles and repeat cycles the stored mode.
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        // Update the playlist in the service
                        audioService.setPlaylist(this.playlist);
                        audioService.resumePosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        // A player type of 0 is sent with play requests, as with the bind intent
                        // in onStart.
                        intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if(audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // If it's the current playlist, it's OK to use the service
                    if(isPlaylistActive())
                    {
                        // isPlaylistActive already proved audioService non-null, so its action
                        // getters are reached without another check.
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null)
                    {
                        // No active playlist, but we at least have one
                        playlist.previous();

                        // Tell the adapter to re-bind the track list. This playlist will
                        // be used when started by the user.
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        // The local index has moved without the service, so the rows are rebound
                        // to show the new current track.
                        if(recyclerViewAdapter != null)
                            recyclerViewAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    // If it's the current playlist, it's OK to use the service
                    if(isPlaylistActive())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null)
                    {
                        // No active playlist, but we at least have one
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        // Tell the adapter to re-bind the track list. This playlist will
                        // be used when started by the user.
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if(recyclerViewAdapter != null)
                            recyclerViewAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    // Swap the shuffle mode
                    if(loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycle the repeat mode
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows
                    // its own toast.
                    switch(repeatMode)
                    {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    // Called when a context menu item is selected
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set when the menu was built, so -1 means there is no
        // row and super handles it. Each known group runs its action and consumes the item, and
        // unknown groups go to super.
        boolean consumed;
        int trackIndex = item.getItemId();

        if(trackIndex != -1)
        {
            switch(item.getGroupId())
            {
                case MENU_GROUP_PLAY_NOW:
                    playTrack(trackIndex);
                    break;

                case MENU_GROUP_PLAY:
                    playTrack(trackIndex);
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause the specified track
                    if(audioService != null && playlist != null)
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    break;

                case MENU_GROUP_STOP:
                    // Stop the specified track
                    if(audioService != null && playlist != null)
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    break;

                case MENU_GROUP_REWIND:
                    // Reset the position of the specified track
                    if(audioService != null && playlist != null)
                    {
                        // Rewinding the current track also seeks the service to 0. For every row,
                        // the cache progress is reset if the cache service is bound, and the list
                        // redraws so the reset shows at once.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if(isCurrent)
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                        }

                        // Update the cache status
                        if(isCurrent)
                        {
                            if(cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);

                            // Update the view immediately
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if(recyclerViewAdapter != null)
                                recyclerViewAdapter.notifyDataSetChanged();
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);

                            // Update the view immediately
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if(recyclerViewAdapter != null)
                                recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Download and play the track
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are queued. A bound cache service is
                        // called directly. Otherwise a DOWNLOAD intent starts it, with the
                        // AUTOPLAY extra matching the call's last argument.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download the item and let the cache service know what to do
                            if(cacheService != null)
                                cacheService.download(audioItem.path, false, true);
                            else
                            {
                                // Tell the cache service to download the item
                                Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",
                                        audioItem.path);
                                intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    // Download the track
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download the item and let the cache service know what to do
                            if(cacheService != null)
                                cacheService.download(audioItem.path, false, false);
                            else
                            {
                                // Tell the cache service to download the item
                                Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",
                                        audioItem.path);
                                intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_CANCEL:
                    // Stop downloading the track
                    if(playlist != null && cacheService != null)
                    {
                        // Cancelling needs the bound cache service; there is no intent fallback as
                        // there is for downloads.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.path);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE:
                    // Every sound action checks the system write-settings permission first. Only
                    // when that is granted does it go on to the storage permission and then
                    // setAsSound.
                    if(ringtoneMenuEnabled)
                        if(canWriteSettings())
                            setAsSoundWithPermission(PERMISSION_REQ_SET_RINGTONE, trackIndex);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQ_SET_RINGTONE, trackIndex);
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if(notificationMenuEnabled)
                        if(canWriteSettings())
                            setAsSoundWithPermission(PERMISSION_REQ_SET_NOTIFICATION_SOUND, trackIndex);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQ_SET_NOTIFICATION_SOUND, trackIndex);
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if(alarmMenuEnabled)
                        if(canWriteSettings())
                            setAsSoundWithPermission(PERMISSION_REQ_SET_ALARM_SOUND, trackIndex);
                        else
                            requestWriteSettingsPermission(PERMISSION_REQ_SET_ALARM_SOUND, trackIndex);
                    break;

                case MENU_GROUP_SHARE:
                    if(shareMenuEnabled)
                    {
                        // Get the selected item
                        Intent msg = null;

                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if(audioItem != null)
                            {
                                // Uses the same text builder as the options-menu share, with the
                                // app name as the fallback when the text is empty.
                                String description = describeTrack(audioItem);
                                if(description.length() == 0)
                                    description = getString(R.string.listening_to,
                                            ThemeHelper.getAppName(this, themeId));

                                // Build the intent
                                msg = new Intent(Intent.ACTION_SEND);
                                msg.setType("text/plain");
                                msg.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        // Send it
                        if(msg != null)
                            startActivity(msg);
                    }
                    break;

                // Delete the file if we have it
                case MENU_GROUP_DELETE_FILE:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // As with downloads, the bound service is called directly, and a DELETE
                        // intent is started when it is not bound.
                        if(audioItem != null)
                        {
                            // Delete the item and let the cache service know what to do
                            if(cacheService != null)
                                cacheService.deleteCachedFile(audioItem.path);
                            else
                            {
                                // Tell the cache service to delete the item
                                Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",
                                        audioItem.path);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    // Show information for the selected track
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // Show a progress dialog while getting the track info
                            trackInfoItem = audioItem;
                            // Opening the progress dialog makes onPrepareDialog start the fetch
                            // for trackInfoItem, so the field has to be set first.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            consumed = true;
        }
        else
            consumed = super.onContextItemSelected(item);

        return consumed;
    }

    // Called when the activity is created
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen and its controls, restores the saved state, and then gets a playlist
        // in one of three ways. A resource playlist is built and shown at once. An expandable one
        // is requested from the manager. If the manager is already loading, the activity waits for
        // its broadcast. The toolbar colors are applied last, once the controls exist.
        super.onCreate(savedInstanceState);

        // Set the title programmatically, since AudioActivity subclasses
        // have the same label in the manifest.
        setToolbarTitle(R.string.Audio164079_activity_title);

        // Inflate the controls if they exist
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // The stub becomes the music_controls layout; if inflation gives no view, the stub is
            // collapsed so it takes no space.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from the music_controls layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            // If inflation failed, just collapse the stub
            if(controls == null)
                stub.setVisibility(View.GONE);
        }

        // Add a click listener to the music control buttons
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // Get the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Set up the recycler view
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Store the theme ID for later
        if(themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        // Restore the saved instance
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved fetch item or an open info dialog counts as restoring track info. This
            // changes the max age passed to loadPlaylist below.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Maybe update the status text
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist from a file if it exists, or expand it if desired.
        // If the PlaylistManager is running, we'll get information about it in a broadcast.
        pendingPlaylistRefresh = false;
        // When the manager is already loading, no second request is made; the
        // PlaylistManagerReceiver picks up its result.
        if(!Audio164079_PlaylistManager.isLoading(this))
        {
            // Check to see if we can expand the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio164079_track_types,
                    R.array.Audio164079_track_files);

            if(playlistExpandable)
            {
                // The day's limit here is DateUtils.DAY_IN_MILLIS, 86,400,000 ms. With an info
                // dialog showing or being restored, 0 is passed instead.
                refreshActionNeeded = true;
                // A day's limit is passed only when no track info dialog is showing or being
                // restored; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // The playlist cannot be expanded. Create it from the array resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio164079/playlist_635825_592877_164079";
                // The resource arrays for files, titles, descriptions and types are read in
                // parallel to build the tracks. The stored modes are then applied, and the list is
                // filled at once without any broadcast.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio164079_track_files, R.array.Audio164079_track_titles,
                        R.array.Audio164079_track_descriptions, R.array.Audio164079_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // The PlaylistManager is loading the playlist. Check whether it's expandable
            // unless we're restoring a saved state.
            if(savedInstanceState == null)
            {
                // A restored state already carries these flags, so they are computed here only on
                // a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio164079_track_types,
                        R.array.Audio164079_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // See if we need to start a progress indicator
            if(Audio164079_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Have presses on the volume buttons modify the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the common content (ad)
        AdManager.addContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(disp != null)
            rotation = disp.getRotation();

        // Apply the toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two track info dialogs. The results dialog inflates trackInfoView, and its OK
     * and cancel both clear showingTrackInfo, so a later save does not reopen it. The progress
     * dialog cancels a running fetch when it is cancelled.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a()
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // If the user cancels, stop the task and close the dialog
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Called when the activity is paused
    @Override
    protected void onPause()
    {
        // The list position and playlist state are saved each time the activity leaves the
        // foreground.
        super.onPause();

        // Save the playlist state
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * For the results dialog, copies the trackInfo fields into the view. Each empty section hides
     * its heading, line and text, and an empty title shows the "no title" string. For the progress
     * dialog, it chooses and starts the fetch, so every showDialog of that id starts a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if(line != null)
                            line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Set the scroll
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the newly set text has
                            // been laid out; scrolling earlier would be limited by the old content
                            // height.
                            if(scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if(heading != null)
                            heading.setVisibility(View.GONE);
                        if(line != null)
                            line.setVisibility(View.GONE);
                        if(textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
            {
                // A null item, as when the fetch was already cleared, only closes the progress
                // dialog, at the end of this case.
                final AudioItem item = trackInfoItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // It's a live stream. See if we've tried it yet.
                        if(isNewHtml(item.path))
                        {
                            // We haven't tried this URI before. Try it now.
                            trackInfoItem = item;
                            HtmlTrackInfoTask.HtmlTrackInfoCallbacks callback = new HtmlTrackInfoTask.HtmlTrackInfoCallbacks()
                            {
                                @Override
                                public void htmlTrackInfoReady(final StreamMetadata info)
                                {
                                    // Display the information even if empty
                                    showTrackInfo(item, info);
                                }
                            };

                            HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.path });
                        }
                        else
                        {
                            // We already tried the URL. Just show the info again.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        StreamTrackInfoTask.StreamTrackInfoCallbacks callback =
                                new StreamTrackInfoTask.StreamTrackInfoCallbacks()
                        {
                            @Override
                            public void streamTrackInfoReady(final StreamMetadata info)
                            {
                                // Display the information even if empty
                                showTrackInfo(item, info);
                            }
                        };

                        // Asset tracks are read from the app's assets through a file descriptor;
                        // other tracks have their stream metadata fetched from the path.
                        if(item.isAsset())
                        {
                            // Fetch the metadata from the asset file
                            AssetFileTask task = new AssetFileTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                // Get the asset filename and path
                                String assetFilename = item.path;
                                String assetFolder = playlist.folder;
                                // The asset path is the playlist folder joined to the item path.
                                // For example, folder "audio" and path "a.mp3" give "audio/a.mp3",
                                // while a null or empty folder gives just "a.mp3".
                                String assetFullPathname = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + assetFilename : assetFilename;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFullPathname) });
                            }
                            catch(IOException e)
                            {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog closed; no results dialog is shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Close the progress dialog on the main thread
                                if(handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Fetch the metadata from the stream
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { item.path });
                        }
                    }
                }
                else
                {
                    // Close the progress dialog on the main thread
                    if(handler != null)
                    {
                        handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the options menu from the stored flags: the share action depends on showShareAction,
     * and the refresh item on refreshActionNeeded. A progress request made before the menu existed
     * is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Show the refresh menu item
        if(refreshActionNeeded)
        {
            // Get the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Check if we should start with a progress indicator
            if(showProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // super runs first, then any fetch is cancelled and references are cleared, so a late
        // callback has no item or service to act on.
        super.onDestroy();

        // Stop any running task
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clean references
        trackInfoItem = null;
        audioService = null;
    }

    // Called when an options menu item is selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share builds its text from the service's now-playing text and any web-link path, falls
        // back to the current playlist item, then to the app name. The shuffle entries return
        // false, so super also sees them. The repeat entries need a playlist. Refresh saves the
        // list position and expands the playlist.
        boolean consumed = true;

        switch(item.getItemId())
        {
            case R.id.share:
                // Get the title of the track and share it
                String description = "";

                if(audioService != null && audioService.isPrepared())
                {
                    String streamTitle = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared. For example, "Song" playing from a
                    // web link gives the listening_to text for "Song", then a space and the link's
                    // path.
                    if(streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, streamTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isWebLink())
                    {
                        if(description.length() > 0)
                            description += " ";
                        description += audioItem.path;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    description = describeTrack(playlist.getCurrentItem());

                // Use a default text if we couldn't get anything
                if(description.length() == 0)
                    description = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeId));

                // Create the intent and send it
                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(msg);
                break;

            case R.id.stop:
                // Stop playback
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    consumed = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Save the playlist state
                savePlaylistState();

                // Show a progress item and start up
                expandPlaylist();
                break;

            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    // Called to check the current shuffle and repeat modes in the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown, so they follow changes made with the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch(repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if(modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Called when the activity is restarted, even before it becomes visible
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on restart. An EXPANDED status from the manager
        // triggers a new expansion, and SAVED reloads the file with a day's limit; other statuses
        // change nothing.
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.onActivityRestart();

            // Check for a status that indicates we should auto-update the playlist.
            PlaylistStatus playlistStatus = Audio164079_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Called when the activity becomes visible
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Called when the activity instance is retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set here for a configuration change and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Called before the activity is removed from memory
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The keys written here must match the ones onCreate reads. The fetch item is written only
        // when one is pending, and the description scroll is read from the open dialog at save
        // time.
        super.onSaveInstanceState(savedInstanceState);

        // Save the active tasks
        if(trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Save the last-known bad response
        savedInstanceState.putString("LastBad7Html", lastHtml);

        // Save the track info data so we don't have to restore it
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the menu item state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        // Save whether this playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    // Called when the activity becomes visible after being invisible
    @Override
    protected void onStart()
    {
        // Binds both services unless they are already bound or a bind is pending. It registers the
        // three receivers, then syncs the seek bar. Each step here is undone in onStop.
        super.onStart();

        // Find the user's preferred player
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it's not already bound
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Binding with the START action and player type 0 creates the service if needed
            // through BIND_AUTO_CREATE.
            Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service if it's not already bound
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the audio service BroadcastReceiver to receive messages
        // while the activity is visible.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR");
            // Matches intents sent with CATEGORY_DEFAULT and the listed actions; all three filters
            // add it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the ringtone update BroadcastReceiver to receive messages.
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register the playlist manager broadcast receiver
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    // Called when the activity is no longer visible
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving it. It stops the cache
        // task, unbinds both services, unregisters the receivers and drops cached views. Unbinding
        // also covers a bind that has not connected yet.
        super.onStop();

        // Save the playlist unless the manager is already saving it
        if(playlistExpandable && !Audio164079_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop the cache status task
        if(cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the cache service if necessary
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbind from the audio service if necessary, also while the bind is still pending or
        // after a disconnect
        if(serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the audio service BroadcastReceiver if necessary
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone update BroadcastReceiver if necessary
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        titleView = null;
        // With seekBar null, a progress tick that is still pending does nothing; updateSeekBar
        // looks the bar up again on the next start.
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A palette color of -1 leaves the controls' background alone. The text color always goes to
     * applyToolbarTheme, where -1 again means the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor)
    {
        // Set the toolbar color if desired
        if(paletteColor != -1)
        {
            toolbarColor = paletteColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        // Always set the button colors
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A granted storage permission sets the sound for the stored track index; a denial does
     * nothing. The pending request is cleared afterward in every case, including request codes
     * passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Call the method again if the request was granted
        switch(requestCode)
        {
            case PERMISSION_REQ_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQ_SET_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQ_SET_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Define a task to fetch the cache status of the tracks
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by the cache connection before execute(). doInBackground reads the activity's
         * playlist and services through it from the worker thread.
         */
        Audio164079 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every track, checking isCancelled before each one. It clears downloaded flags
         * whose files are gone, starts queued downloads, and marks playing tracks as stopped when
         * the service has moved on. With the service present, the current track gets its live
         * status. The result says whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Process each track and see if the file is downloaded
            boolean updatedViews = false;
            boolean connectedForStream;
            boolean connectedForDownload;

            if(activity.playlist != null && activity.cacheService != null)
            {
                connectedForStream = NetworkUtils.canStream();
                connectedForDownload = NetworkUtils.canDownload();

                if(activity.audioService != null)
                {
                    // Get the current item in the active playlist so we can update
                    // the status of the other items properly.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is compared instead, so
                    // no track here counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Loop over the tracks and update the status of each one
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.path;
                            boolean isCurrent = item.matches(currentItem);

                            if(activity.cacheService.contains(uri))
                            {
                                // If the file is marked downloaded, make sure the file still exists.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // The downloaded flag is cleared unless streaming is possible and
                                // the file exists at the cache path; the file check is reached
                                // only when connectedForStream is true.
                                if(cacheItem.downloaded && !(connectedForStream && activity.cacheService != null &&
                                        (uri != null && uri.length() > 0 &&
                                        new File(activity.cacheService.getPath(uri)).exists())))
                                {
                                    // Clear the downloaded flag of the file
                                    activity.cacheService.setDownloaded(uri, false);
                                    updatedViews = true;
                                }

                                // Get the old state before we deal with downloading
                                CacheItem.CacheItemState oldState = cacheItem.state;

                                // Queued items should be downloaded.
                                if(connectedForDownload && oldState == CacheItem.CacheItemState.QUEUED)
                                {
                                    // A queued item is downloaded only while downloads are
                                    // allowed, and only if it is downloadable and not a live
                                    // stream.
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Download the item and let the cache service know what to do
                                        activity.cacheService.download(item.path, false, false);
                                    }
                                }
                                else if(oldState == CacheItem.CacheItemState.PLAYING ||
                                        oldState == CacheItem.CacheItemState.STREAMING)
                                {
                                    // Mark the file stopped if the service is not playing it
                                    if(!isActive || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        updatedViews = true;
                                    }
                                }
                            }

                            // If this item is the current item, set its status appropriately
                            if(isActive && isCurrent)
                            {
                                // The current track shows STREAMING or PLAYING while the service
                                // plays, and PAUSED when paused. A stopped service leaves the
                                // record unchanged.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        updatedViews = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        updatedViews = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    updatedViews = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The service is not running. Make sure downloaded files have not been deleted.
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.path;

                            if(activity.cacheService.contains(uri) &&
                                        activity.cacheService.getItem(uri).downloaded &&
                                        !(connectedForStream && activity.cacheService != null &&
                                        (uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())))
                            {
                                // Clear the downloaded flag of the file
                                activity.cacheService.setDownloaded(uri, false);
                                updatedViews = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updatedViews);
        }

        @Override
        protected final void onPostExecute(Object updatedViews) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            if(!isCancelled() && ((Boolean)updatedViews).booleanValue())
            {
                // Update the recycler view
                if(activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Define a BroadcastReceiver that will listen for messages from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        // Called when a message is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check whether it's an expected action
            String action = intent.getAction();

            // Both replies from the ringtone service are received and ignored.
            if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone was set. Nothing to do.
            }

            else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR".equals(action))
            {
                // An error occurred. Nothing to do.
            }
        }
    }

    // Define a BroadcastReceiver for messages from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        // Called when a message is received
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Define a BroadcastReceiver that will listen for initialization messages
    // from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        // Called when a message is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check whether it's an expected action
            String action = intent.getAction();

            // LOADED and EXPANDED both adopt the manager's playlist with the stored modes. It is
            // synced into the service and shown in the list. isCurrentPlaylist is worked out
            // before our playlist is replaced: it is true when the service exists and holds either
            // no playlist or the same one. LOADED also saves the playlist, updates the seek bar
            // and resumes blinking.
            if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Remember the playlist state so we can restore it afterward
                boolean isCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadShuffleMode();

                // Read the playlist built by the manager
                Playlist newPlaylist = Audio164079_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    // Restore the playlist state
                    playlist = newPlaylist;
                    // The stored modes override whatever modes the manager's playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Update the currently-running playlist in the service.
                    syncPlaylist(playlist);

                    // Update the recycler view
                    updatePlaylistView();

                    // Update the shuffle and repeat modes in the controller
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Update the audio service with the current playlist
                    if(isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the position
                    updateSeekBar();

                    // Blink the current time if the active playlist is paused
                    if(audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinkController != null)
                            blinkController.start();
                    }
                }
            }

            else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded. Expand it instead.
                expandPlaylist();
            }

            else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist was loaded and expanded.

                // Remember the playlist state so we can restore it later
                boolean isCurrentPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode playlistMode = loadShuffleMode();

                // Read the playlist built by the manager
                Playlist newPlaylist = Audio164079_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null)
                {
                    // Restore the playlist state
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Update the currently-running playlist in the service.
                    syncPlaylist(playlist);

                    // Update the recycler view
                    updatePlaylistView();

                    // Update the shuffle and repeat modes in the controller
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Update the audio service with the current playlist
                    if(isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop the progress action
                hideRefreshProgress();
            }

            else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The playlist was saved. Nothing to do.
            }

            else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164079.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // See if we were trying to expand the playlist, because we may need to
                // hide the refresh progress
                String statusString = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // The status extra is parsed with valueOf, and only ERROR_EXPANDING hides the
                    // refresh progress; other error statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Define a BroadcastReceiver that will listen for messages from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Called when a message is received
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check whether it's an expected action
            String action = intent.getAction();

            // Only handle the message if we're running the same playlist
            if(isPlaylistActive())
            {
                // Reacts to the service's state, position, title and error broadcasts, but only
                // while the service is running this playlist. State changes set the buttons, the
                // time display and the blinking, then redraw the rows. Position broadcasts move
                // the bar, text broadcasts set the title, and errors replace it.
                if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED".equals(action))
                {
                    // Get the new state
                    String stateName = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.STATE");
                    intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name, and valueOf turns it back into a
                    // PlaybackState.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                    switch(playbackState)
                    {
                        case Stopped:
                            // Clear the timer
                            if(seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if(seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            // Stop blinking and show the current time
                            if(blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop, the title is cleared unless it already shows the "no track"
                            // text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        case Preparing:
                            // Update the title
                            if(audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // Stop blinking and show the current time
                            if(blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Fill in the total and current times
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            // Stop blinking and show the current time
                            if(blinkController != null && currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused is the only state that starts the blink. The other states stop it
                        // and leave the time visible.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Tell the blink controller so it will start blinking
                            if(blinkController != null)
                                blinkController.start();
                            break;
                    }

                    // Let the adapter show the status of each item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the position
                    if(seekBar != null)
                    {
                        // The bar is moved only when it has been looked up already; a missing
                        // position extra counts as 0.
                        int position = intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Change the text of the track title
                    String text = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the "no track" string. Non-empty text is blanked when the
                    // service has stopped and the current title is not "no track", which keeps the
                    // title cleared after a stop.
                    if(text != null && text.length() != 0)
                    {
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                    else
                        text = getString(R.string.no_track);

                    setTrackTitle(text);
                }

                else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED".equals(action))
                {
                    // We'll get notified when a new track is first playing, so don't update
                    // here.
                }

                else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR".equals(action))
                {
                    // Display a message in the now-playing area
                    String error = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ERROR_MESSAGE");
                    // A broadcast error message replaces the now-playing title; a broadcast
                    // without the extra changes nothing.
                    if(error != null)
                        setTrackTitle(error);
                }
            }
        }
    }
}
