/*
 * Shows one fixed playlist of tracks with music controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is built from
 * resource arrays in onCreate. If those arrays need expanding, the Audio164086_PlaylistManager
 * service loads or expands the playlist instead, and its broadcasts swap the result in and pass it
 * on to the audio service through syncPlaylist. onStart binds both services and registers three
 * broadcast receivers, and onStop unbinds and unregisters them, so the two methods must stay
 * paired. AudioServiceReceiver and a one-second progressUpdater keep the play/pause buttons, seek
 * bar, title and blinking time in step with the service. Row context menu items, keyed by group
 * id, lead to the ringtone permission chain, sharing, cache downloads and the track info dialogs
 * (id 3 for the spinner, then id 2 for the info).
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.Manifest;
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
 * The adapter calls back into this activity through the two listener interfaces: onItemSelected
 * for a tapped row and buildItemContextMenu for a long-pressed row. View.OnClickListener handles
 * every button in the control bar.
 */
public class Audio164086 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemSelectionListener,
AudioListAdapter.ContextMenuListener {

   private static boolean defaultEnabled = true;

   /**
    * One checker is shared by every instance of this activity. isParentReachable asks it whether
    * the parent named by "material" can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // request code used when asking for the system settings write permission
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Returning false leaves window coloring to the base class defaults. onToolbarSwatchReady and
    * applyColors color the control bar separately.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   // theme control
   int themeId = -1;

   // pending permissions
   private int pendingType = -1;
   /**
    * pendingType holds an AUDIO_CONTEXT_* value and pendingIndex a playlist position while a
    * settings screen or permission prompt is open. Both are -1 when nothing is pending. Every
    * dialog exit (negative, cancel, other button) and every permission result resets both, so a
    * stale request is not replayed.
    */
   private int pendingIndex = -1;

   /**
    * This is the activity's own playlist. It can be replaced by the service's instance when both
    * are the same playlist (onServiceConnected) or by the manager's result
    * (PlaylistManagerReceiver). It stays null until one of those paths or the resource builder in
    * onCreate sets it, so most users check for null.
    */
   private Playlist playlist;

   /**
   * The player type that will handle normal playback.
   */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * True when Playlist.isExpandable reports that the track arrays need expansion. The playlist
    * then arrives through the manager service, the refresh action is shown, and onStop/onRestart
    * save or reload it. The value is kept in instance state.
    */
   private boolean playlistExpandable;	

   // //////////////////////////////////////////////////////////////////////////////////
   // UI

   // the list of tracks
   protected RecyclerView recyclerView;
   /**
    * savePosition and updateList use the layout manager to store and restore the first fully
    * visible row under the "listIndex" preference.
    */
   protected LinearLayoutManager layoutManager;

   // the play button
   private ImageButton playButton;

   // the pause button
   private ImageButton pauseButton;

   // the progress bar
   private SeekBar seekBar;

   // the elapsed time
   private TextView currentTimeView;

   // the total time
   private TextView totalTimeView;

   // the track title
   private TextView titleView;
   /**
    * This is the last text given to the title view. It is kept even while the view is not found,
    * so it can be saved in instance state and compared with the no_track string before the title
    * is cleared.
    */
   private String statusText;

   // status toast
   private Toast toast = null;

   // theme-sensitive colors
   private int toolbarColor;
   /**
    * This is the fallback accent for active controls until applyColors replaces it from the
    * toolbar theme or a swatch color.
    */
   private int accentColor = 0xDFFFFFFF;
   /**
    * This is the fallback color for inactive shuffle and repeat indicators. applyColors recomputes
    * it from the toolbar theme, or copies accentColor when there is no theme.
    */
   private int iconColor = 0xDFFFFFFF;

   // progress indicator
   private MenuItem refreshItem;
   /**
    * When true, onCreateOptionsMenu keeps the refresh item and saves a reference to it so
    * showProgress can put a spinner on it. When false, the item is removed. It is set whenever the
    * playlist is expandable.
    */
   private boolean needRefreshAction;

   // share intent
   private boolean shareInActionBar = true;
   /**
    * Each allowed flag gates one context menu entry in buildItemContextMenu. onContextItemSelected
    * checks the same flag again, so a flag set to false removes the feature from both places.
    */
   private boolean shareAllowed = true;
   private boolean notificationAllowed = false;
   private boolean ringtoneAllowed = false;
   private boolean alarmAllowed = false;

   // //////////////////////////////////////////////////////////////////////////////////
   // SERVICE

   private boolean retaining;

   // audio intent receiver
   private AudioServiceReceiver audioServiceReceiver;

   // ringtone intent receiver
   private SetRingtoneReceiver setRingtoneReceiver;
   
   // playlist manager intent receiver
   private PlaylistManagerReceiver playlistManagerReceiver;

   // audio service binding
   private boolean serviceBound = false;
   /**
    * serviceBinding becomes true when bindService is called and is cleared only in onStop.
    * Together with serviceBound it stops onStart from binding twice. It also makes onStop unbind a
    * connection that was requested but whose onServiceConnected has not fired yet.
    */
   private boolean serviceBinding = false;

   /**
    * The handler is created with the activity, so tasks that finish track info work post their
    * dialog changes through it.
    */
   private final Handler handler = new Handler();

   /**
    * The connection holds the main reconciliation between the activity playlist and whatever the
    * service is already playing, which may have started before this activity existed.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name,
         IBinder service) {
         // The binder is cast to ServiceBinder and the service is read from its serviceReference,
         // so the service must return that binder type.
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

         serviceBound = true;

         // set up the seekbar from information in the service
         updateSeekBar();
         // A service that is already paused makes the elapsed time start blinking at once,
         // matching the Paused broadcast handling.
         if(audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
            startBlink();
         }
         
         if(playlist!=null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();

            if(serviceList != null && serviceList.size() != 0) {
               // If the service already holds this same playlist, the activity adopts the
               // service's instance, so the current index and playback state are shared instead of
               // copied. A non-empty service playlist that is a different playlist is left alone,
               // and nothing is swapped.
               if(playlist.isSamePlaylist(serviceList)) {
                  playlist=serviceList;

                  // Resetting the resume position and resume-on-start here and at each setPlaylist
                  // call makes the next play start at the track's beginning.
                  audioService.resumePosition = 0;
                  audioService.setResumeOnStart(false);

                  // signal the adapter that we've got an update
                  AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();

                  // The adapter may not exist yet if the playlist is still loading through the
                  // manager, so the update is skipped in that case.
                  if(audioListAdapter != null) {
                     audioListAdapter.setPlaylist(serviceList);
                  }
               }
            }
            else {
               // the service has no playlist yet: give it ours
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setResumeOnStart(false);
            }

            if(pendingPlay) {
               // after attaching service, start the previously-requested position
               playTrack(0);
               pendingPlay = false;
            }
         }

         // This is called after the service is known, because the mode getters fall back to the
         // service's modes when preferences and the playlist give none.
         restoreModes();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared. audioService keeps its reference until onDestroy, and onStop
         // still unbinds because serviceBinding remains true.
         serviceBound = false;
      }
   };

   // //////////////////////////////////////////////////////////////////////////////////
   // CACHE

   // the cache service
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private CacheStore cacheStore;
   /**
    * On connect, the service is asked to load this activity's cache index file first. Then
    * CacheSyncTask is started to compare the cache entries with the playlist and with the audio
    * service state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name,
         IBinder service) {
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;
         cacheService.requestLoad("Audio164086_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // The task gets the activity through a field rather than a constructor argument. That
         // field must be set before execute, because doInBackground reads it right away.
         cacheSyncTask.audio = Audio164086.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Dropping the store on disconnect means no cache data from a dead connection is read
         // later.
         cacheStore = null;
      }
   };

   // background tasks
   private CacheSyncTask cacheSyncTask;

   // track info stuff
   private View trackInfoView;
   /**
    * This is the scroll offset of the track info dialog. onSaveInstanceState captures it and
    * onPrepareDialog restores it, so a rotation keeps the reader's place. showTrackInfo and
    * prepareTrackInfo reset it to 0 for new content.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo* strings are filled by setTrackInfo, saved in instance state, and shown by
    * onPrepareDialog case 2. An empty or null string hides its section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * trackInfoItem is non-null while track info for that item has been requested but not yet
    * shown. It is saved as a Parcelable so a recreated activity knows a fetch was pending.
    */
   AudioItem trackInfoItem;
   /**
    * This is the running metadata task. It is cancelled when the spinner dialog is cancelled or
    * the activity is destroyed, and cleared by showTrackInfo.
    */
   TrackInfoTask trackInfoTask;
   /**
    * lastHtml is the path of the last live stream whose status page gave no metadata. isNewHtml
    * compares against it so that stream is not fetched again. It is declared volatile so a write
    * made on one thread is seen by reads on another.
    */
   volatile String lastHtml;
   /**
    * True while dialog 2 is shown. The dialog's OK and cancel listeners clear it. When it is set
    * in restored state, onCreate loads the playlist with a max age of 0.
    */
   boolean showingTrackInfo;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio164086_activity_title);

      // control inflation
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The music controls are inflated from a ViewStub. NO_ID leaves the inflated root with its
      // own layout id instead of overriding it. If inflation yields nothing, the stub is hidden.
      if(stub!=null) {
         stub.setLayoutResource(R.layout.music_controls);

         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // play control
      if(playButton==null) {
         // Control views are looked up only when the field is still null. Later methods repeat the
         // same lazy lookup because onStop nulls titleView and seekBar.
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton!=null) {
         playButton.setOnClickListener(this);
      }

      // pause control
      if(pauseButton==null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton!=null) {
         pauseButton.setOnClickListener(this);
      }

      // previous control
      ImageButton prev = (ImageButton)findViewById(R.id.prev);
      if(prev!=null) {
         prev.setOnClickListener(this);
      }

      // next control
      ImageButton next = (ImageButton)findViewById(R.id.next);
      if(next!=null) {
         next.setOnClickListener(this);
      }

      // shuffle mode control
      ImageButton shufflemode = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(shufflemode!=null) {
         shufflemode.setOnClickListener(this);
      }

      // repeat mode control
      ImageButton repeatmode = (ImageButton)findViewById(R.id.indicator_repeat);
      if(repeatmode!=null) {
         repeatmode.setOnClickListener(this);
      }

      // recycler view
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that item changes do not resize the list itself, so
      // notifyDataSetChanged calls do not re-measure it.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // set theme
      if(themeId==-1) {
         // The theme id is resolved once and reused, for example by the share fallback that asks
         // ThemeHelper for the app name.
         themeId = ThemeHelper.getThemeId(this);
      }

      // restore state
      boolean needRetrieveTrackInfo;
      if(savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // Every key read here must match the key written in onSaveInstanceState, including
         // "LastBad7Html" exactly as spelled.
         lastHtml = savedInstanceState.getString("LastBad7Html");

         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch in flight (saved item) or an open info dialog both count as needing track info
         // again after recreation. This choice drives the 0 max age below.
         needRetrieveTrackInfo = trackInfoItem != null || showingTrackInfo;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

         // restore status text
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null) {
            // Restoring the text through setTrackTitle also writes statusText back, so it survives
            // further rotations.
            setTrackTitle(statusText);            
         }

         // restore progress indicator on the refresh button
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         // startProgressWhenReady, restored on the line above, lets showProgress's deferred
         // spinner survive recreation. needRefreshAction keeps the refresh item.
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         needRetrieveTrackInfo = false;
      }
      pendingPlay=false;

      // If the manager is already loading or expanding, for example for an instance destroyed by
      // rotation, no new request is sent. The activity only reflects that state and waits for the
      // manager's broadcast.
      if(!Audio164086_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio164086_track_types, R.array.Audio164086_track_files);
         if(playlistExpandable) {
            needRefreshAction = true;
            // The chosen value is passed to the manager as MAX_AGE_MILLISECS. DAY_IN_MILLIS is
            // 86,400,000 ms, and 0 is passed instead while track info is involved.
            long maxAgeMillis;

            // A max age of 0 is passed while track info is shown or pending. Otherwise the limit
            // is one day.
            if(showingTrackInfo || needRetrieveTrackInfo) {
               maxAgeMillis = 0L;
            }
            else {
               maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            }
            loadPlaylist(maxAgeMillis);
         }
         else {
            // set up the playlist
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

            // The same id is used in expandPlaylist, so both paths produce a playlist with the
            // same identity for isSamePlaylist comparisons.
            playlistBuilder.id = "Audio164086/playlist_635825_592877_164086";

            // The playlist is built from four resource arrays: files, titles, descriptions and
            // types. The same four array ids are sent to the manager in expandPlaylist.
            playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio164086_track_files, R.array.Audio164086_track_titles, R.array.Audio164086_track_descriptions, R.array.Audio164086_track_types);
            playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            // Shuffle and repeat modes come from the shared player preferences, so the last user
            // choice applies to a freshly built playlist.
            playlistBuilder.playlistMode = getPlaylistModeValue();
            playlistBuilder.repeatMode = getRepeatModeValue();
            playlistBuilder.className = getClass().getName();

            playlist = playlistBuilder.build();

            // initialize list                   
            updateList();
         }
      }
      else {
         if(savedInstanceState==null) {
            // On first creation while the manager is busy, the expandable flag is computed now. On
            // recreation, the saved value read above stands.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio164086_track_types, R.array.Audio164086_track_files);
         }
         if(Audio164086_PlaylistManager.isExpanding(this)) {
            // showProgress defers the spinner via startProgressWhenReady if the options menu has
            // not been created yet.
            showProgress();
         }
      }

      // set player to pipe through media volume keys
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // ads
      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      // The content ad is placed into the contentAdLayout container of the main layout.
      AdManager.addContentAd(this,contentAdLayout);

      // get display rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         // The display rotation is read once at creation and stored in rotation.
         rotation = display.getRotation();
      }

      // apply theme-sensitive colors
      applyColors(-1);
   }

   /**
    * This label is passed to the base class's analytics reporting for this screen.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void onPause() {
      super.onPause();

      // save playlist indices
      savePosition();

      // onRetainCustomNonConfigurationInstance sets retaining back to true. Here, every pause
      // clears it after the list position and current track are saved.
      retaining = false;
   }

   // toggles the elapsed time view on every tick
   private BlinkController blinkController=new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            // Each run shows the time view if blinkOn is set and hides it otherwise, then flips
            // the flag. Two runs make one visible/invisible cycle.
            if(blinkOn) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   private boolean blinkOn = false;

   /**
    * Stopping and then forcing VISIBLE keeps the time from being left hidden mid-cycle. Both steps
    * run only once currentTimeView is known.
    */
   private void stopBlink() {
      if(blinkController != null) {
         if(currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   private void startBlink() {
      if(blinkController != null) {
         blinkController.start();
      }
   }

   /**
    * The seek bar is zeroed and the elapsed time set to "0:00". This is used when the service
    * reports Stopped.
    */
   private void resetProgress() {
      if(seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if(seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void setCurrentTime(String time) {
      if(currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if(currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time) {
      if(totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if(totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * statusText is updated before the view lookup, so the text is remembered even when the title
    * view does not exist.
    */
   private void setTrackTitle(String title) {
      // always remember current status text
      statusText = title;

      // show status text
      if(titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }

      if(titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * A toolbarTextColor of -1 means no swatch color, so the accent comes from the toolbar theme's
    * control color. Without a toolbar theme attribute, the current accent is kept. Transport
    * buttons, title and times get the accent. Shuffle and repeat get the inactive icon color, and
    * updateShuffleButton and updateRepeatIndicator switch them to the accent when active.
    */
   private void applyColors(int toolbarTextColor) {
      if(toolbarTextColor == -1) {
         // no text color given: take it from the toolbar theme, if there is one
         int toolbarTheme = ThemeColors.getAttrResId(this,R.attr.toolbar_theme);
         if(toolbarTheme!=0) {
            this.accentColor = ThemeColors.getControlColor(ThemeColors.loadTheme(this, toolbarTheme));
         }
      }
      else {
         this.accentColor = toolbarTextColor;
      }

      iconColor = this.accentColor;
      int toolbarTheme = ThemeColors.getAttrResId(this,R.attr.toolbar_theme);
      if(toolbarTheme!=0) {
         // The inactive color is derived from the loaded toolbar theme together with the accent
         // just chosen, so it must be computed after accentColor.
         iconColor = ThemeColors.getInactiveControlColor(ThemeColors.loadTheme(this, toolbarTheme), this.accentColor);
      }
      ImageView image = (ImageView)findViewById(R.id.play);
      if(image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.pause);
      if(image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView title = (TextView)findViewById(R.id.track_title);
      if(title != null) {
         title.setTextColor(accentColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if(currentTime != null) {
         currentTime.setTextColor(accentColor);
      }
      image = (ImageView)findViewById(R.id.prev);
      if(image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      image = (ImageView)findViewById(R.id.next);
      if(image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView mode = (ImageView)findViewById(R.id.indicator_shuffle);
      if(mode != null) {
         mode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if(totalTime != null) {
         totalTime.setTextColor(accentColor);
      }
   }

   private int rotation = -1;
   private boolean pendingPlay;

   /////////////////////////////////////////////////////////
   //
   //  Audio Player UI
   //
   @Override
   protected void onToolbarSwatchReady(int backGroundColor, int bodyTextColor) {
      // A background of -1 means the swatch has no color, so the control bar keeps its background.
      // The body text color is still passed on, and applyColors treats -1 as "use the theme".
      if(backGroundColor != -1) {
         this.toolbarColor = backGroundColor;
         LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyColors(bodyTextColor);
   }

   /*
    * Receives state, position, now playing text and error broadcasts from the audio service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Every action is ignored unless the service is playing this activity's playlist, so
         // broadcasts about another playlist do not touch this screen.
         String action = intent.getAction();

         // only react while the service is playing this playlist
         if(!(isPlayingPlaylist())) {
            return;
         }

         if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED".equals(action)) {
            String playbackState = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.STATE");
            intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE",0);

            // The state extra is an AudioService.PlaybackState name. Enum.valueOf throws for an
            // unknown name and for null.
            switch(AudioService.PlaybackState.valueOf(playbackState)) {
               // Preparing shows the service's now-playing text, shows pause, stops blinking and
               // zeroes the bar. Real progress arrives later with Playing.
               case Preparing:
                  if(audioService!=null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  // hide play and show pause button
                  updatePlayPause(true);
                  stopBlink();
                  if(seekBar!=null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  // reset seek bar
                  resetProgress();

                  // hide pause and show play button
                  updatePlayPause(false);

                  stopBlink();

                  // The title is cleared on stop unless it holds the no_track message, so "no
                  // track" text stays visible.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // update the seek bar - which will hand control over to the updater
                  updateSeekBar();

                  // hide play and show pause button
                  updatePlayPause(true);

                  stopBlink();
                  break;

               case Paused:
                  // hide pause and show play button
                  updatePlayPause(false);
                  startBlink();
                  break;

               default:
                  break;
            }

            // Rows are redrawn after every state change so each row's state indicator matches the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar!=null) {
               int position = intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.SEEK_POSITION",0);
               seekBar.setProgress(position);
               // The position extra drives both the bar and the formatted elapsed time. A missing
               // extra reads as 0.
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.NOW_PLAYING_TEXT");
            // Missing or empty text becomes the no_track string. Non-empty text is blanked when
            // the service is stopped and the title is not already no_track. For example, "Track A"
            // arriving while the service is stopped and the title shows "Track B" results in "".
            if(nowPlayingText == null || nowPlayingText.length()==0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if(audioService!=null
               && audioService.getPlaybackState()==AudioService.PlaybackState.Stopped
               && statusText!=null 
               && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               // A non-null error message replaces the title. A missing one leaves the title
               // unchanged.
               setTrackTitle(errorMessage);
            }                  
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This must be computed before playlist is reassigned below. The service gets the new
            // playlist only if it has none or holds the same playlist as the old activity
            // playlist, so a service playing some other playlist is left alone.
            boolean playServiceWithFreshPlaylist = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));

            // The stored modes override any modes carried by the loaded playlist.
            Playlist.RepeatMode repeatMode = getRepeatModeValue();

            Playlist.PlaylistMode playlistMode = getPlaylistModeValue();

            Playlist _playlist = Audio164086_PlaylistManager.getCurrentPlaylist();

            if(_playlist != null) {
               playlist = _playlist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               // syncPlaylist runs before updateList so the service's current track is already
               // copied into the new playlist when the rows are drawn.
               syncPlaylist(playlist);

               updateList();

               restoreModes();

               // The freshly loaded playlist is sent back to the manager with a SAVE request.
               savePlaylist();

               if(playServiceWithFreshPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
               
               updateSeekBar();
               if(audioService!=null) {
                  // After the swap, a paused service playing this playlist restarts the time
                  // blinking, because the old blink state belonged to the previous instance.
                  if(isPlayingPlaylist()) {
                     if(audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
                        startBlink();
                     }
                  }
               }
            }
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When the manager has nothing to load, a full expansion is requested. Its result
            // arrives later as PLAYLIST_EXPANDED or ERROR.
            expandPlaylist();
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // This branch mirrors PLAYLIST_LOADED without sending a SAVE request here, since
            // expandPlaylist asks the manager to save after expanding. The spinner is hidden even
            // if no playlist came back.
            boolean playServiceWithFreshPlaylist = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));

            Playlist.RepeatMode repeatMode = getRepeatModeValue();

            Playlist.PlaylistMode playlistMode = getPlaylistModeValue();

            Playlist _playlist = Audio164086_PlaylistManager.getCurrentPlaylist();

            if(_playlist != null) {
               playlist = _playlist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;

               syncPlaylist(playlist);

               updateList();

               restoreModes();

               if(playServiceWithFreshPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }
            }

            hideProgress();
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.ERROR".equals(action)) {
            String playlistStateString = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS");
            if(playlistStateString != null) {
               // The status extra is a PlaylistStatus name, and valueOf throws on an unknown one.
               // Only ERROR_EXPANDING has an effect, which is to remove the spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStateString);

               switch(playlistStatus) {
                  case ERROR_EXPANDING:
                     hideProgress();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   private boolean isPlayingPlaylist() {
      // This is true only when the service is known, the activity has a playlist, and the service
      // holds the same playlist. Seek, play/pause display, prev/next and broadcast handling all
      // depend on it.
      return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean hasPhoneHardware() {
      TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having phone hardware. Only PHONE_TYPE_NONE returns
      // false, which hides the ringtone entry and blocks setting a ringtone.
      return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private boolean canWriteSettings() {
      boolean canWriteSettings;
      // From API 23 (M), changing system sounds needs the per-app "modify system settings" grant.
      // Earlier releases always return true.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
         canWriteSettings = Settings.System.canWrite(this);
      }
      else {
         canWriteSettings = true;
      }

      return canWriteSettings;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The item is stored only while a fetch is pending. onCreate treats its presence as a reason
      // to reload with a max age of 0.
      if(trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      // remember recent bad content
      outState.putString("LastBad7Html", lastHtml);

      // track info dialog
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The live scroll position is read from the open dialog's scroll view, so a reopened dialog
      // can scroll back to it.
      if(showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // progress indicator on the refresh button
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction",needRefreshAction);          
      outState.putBoolean("PlaylistIsExpandable",playlistExpandable);

      // remember current status text
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type preference is read on every start, so a setting changed elsewhere applies
      // when the screen returns.
      playerType=PodcastPreferences.getPlayerType(this);  

      // bind to audio service
      if(!serviceBound && !serviceBinding) {
         // The flag is set before bindService so a second onStart before the connection arrives
         // does not bind again. The START intent carries player type 0.
         serviceBinding = true;
         Intent bindingIntent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.START",null,this,AudioService.class);
         bindingIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE",0);
         bindService(bindingIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // bind to cache service
      if(!cacheBound) {
         // The cache service is bound whenever no connection is recorded. cacheConnection then
         // loads the cache file and starts the sync task.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // start listening for audio service broadcasts
      if(audioServiceReceiver == null) {
         // A null receiver field means it is not registered. onStop unregisters each receiver and
         // nulls the field, so each start registers one fresh receiver.
         IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if(setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if(setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if(playlistManagerReceiver==null) {
         IntentFilter filter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if(playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // On the first start audioService is still null, so the bar stays disabled until
      // onServiceConnected calls updateSeekBar again.
      updateSeekBar();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }   

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable playlist is saved on stop, unless the manager is already saving or
      // expanding, so that no second request overlaps a running one.
      if(playlistExpandable && !Audio164086_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if(cacheSyncTask != null) {
         // Cancelling makes the sync loop exit early and makes onPostExecute skip the adapter
         // refresh.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // unbind from cache service
      if(cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheService = null;
      }
      // unbind from audio service, also while the bind is pending or after a disconnect
      if(serviceBound || serviceBinding) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if(audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if(setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if(playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Nulling the cached views forces fresh lookups. A null titleView also makes the next
      // prepared updateSeekBar reload the title from the service.
      titleView = null;
      seekBar = null;
      // Any spinner is removed and the deferred spinner request cleared, so it is not restored on
      // return.
      hideProgress();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // load playlist
      if(playlistExpandable) {
         AdManager.onActivityRestart();

         // Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion,
         // SAVED triggers a load with a one-day max age, and any other status does nothing.
         PlaylistStatus playlistStatus = Audio164086_PlaylistManager.readStatus(this);

         if(playlistStatus==PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if(playlistStatus==PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // A running track info task is cancelled so its callback does not post dialogs to a
      // destroyed activity.
      if(trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // This marks that the instance is being kept across a configuration change. onPause clears
      // the flag again.
      retaining = true;   
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onBackPressed() {   
      super.onBackPressed();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      // These class names are the parents handed to the base class for up navigation.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this,"material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /////////////////////////////////////////////////////////
   //
   //  AudioService
   //
   private boolean startProgressWhenReady;

   private void updatePlayPause(boolean playing) {
      // Pause is shown only when playback is on and the service holds this playlist. For example,
      // a service playing another playlist leaves the play button visible here.
      boolean setPlaying = playing && isPlayingPlaylist();

      if(playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         if(setPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         if(setPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updateSeekBar() {
      // The bar is looked up again on every call, because onStop nulls the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if(seekBar != null) {
         // enable seeking if valid playlist
         if(audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            if(audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());
               // A null titleView means the views were reset by onStop or playTrack, so the title
               // is reloaded from the service once.
               if(titleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPosition=audioService.getPosition();
               // A position or duration of -1 from the service means unknown and is shown as 0 and
               // "0:00".
               if(currentPosition!=-1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int totalTime = audioService.getDuration();
               if(totalTime!=-1) {
                  setTotalTime(TimeFormatter.format(totalTime));
               }
               else {
                  setTotalTime("0:00");
               }

               // updates progress bar once a second
               if(audioService.isPlaying()) {
                  // The first progress tick is scheduled only while playing. progressUpdater then
                  // schedules each following tick itself.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only drags by the user seek. Progress set by code (fromUser false) does not
                  // loop back into the service. The elapsed label follows the drag even if the
                  // service has switched playlists.
                  if(fromUser && audioService != null) {
                     if(isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // set the correct play/pause state
            updatePlayPause(audioService.isPlaying());
         }
         else {
            // A disabled bar ignores touches while the service is absent or busy with another
            // playlist.
            seekBar.setEnabled(false);
         }
      }
   }

   // updates the progress bar once a second while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // only update while we still have a service
         if(audioService != null) {
            // Each tick reads the service position into the bar and label. It needs both the
            // service and the seek bar, so a tick after onStop has nulled seekBar does nothing.
            if(seekBar != null) {
               int currentPosition = audioService.getPosition();

               if(currentPosition!=-1) {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime(TimeFormatter.format(currentPosition));
               }
               else {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime("0:00");
               }
               // schedule the next tick while playing
               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }      
      }
   };

   /**
    * Set in onServiceConnected and cleared only in onDestroy. After a disconnect it still points
    * at the old service object.
    */
   private AudioService audioService;

   private void showConfirm(String message,DialogInterface.OnClickListener onClickListener,DialogInterface.OnCancelListener onCancelListener) {
      // OK and Cancel share one listener, which tells them apart by the which argument. Back or
      // outside taps go to the cancel listener.
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok,onClickListener)
         .setNegativeButton(android.R.string.cancel,onClickListener)
         .setOnCancelListener(onCancelListener)
         .create()
         .show();
   }

   /**
    * This is the first step of setting a sound on API 23 and later. It remembers the type and row,
    * then asks to open the system "modify system settings" screen for this app. onActivityResult
    * checks the grant and continues with setSoundWithPermission. Declining clears the pending
    * pair.
    */
   private void requestWriteSettings(int type, int playlistPosition) {
      pendingType = type;
      pendingIndex = playlistPosition;

      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  {
                     // let the user allow modifying system settings
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package URI makes the settings screen open directly on this app's
                     // entry. The result comes back with REQUEST_WRITE_SETTINGS.
                     intent.setData(Uri.parse("package:com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami"));
                     startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     break;
                  }
               default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
         }
      };

      showConfirm(getString(R.string.write_settings_permission_request),onClickListener,onCancelListener);
   }

   private String getRingtoneName(int type) {
      String ringtoneName;
      // Only RingtoneManager's ringtone, notification and alarm types have a display name. Any
      // other value throws IllegalArgumentException, so callers must map AUDIO_CONTEXT_* values
      // first.
      switch(type) {
         case RingtoneManager.TYPE_RINGTONE:
            ringtoneName=getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName=getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            ringtoneName=getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: "+type);
      }
      return ringtoneName;
   }

   /**
    * This is the second step, which makes sure WRITE_EXTERNAL_STORAGE is held. The AUDIO_CONTEXT_*
    * type (1 to 3) is used as the permission request code, so onRequestPermissionsResult can map
    * it back to a sound type while pendingIndex keeps the row. For example, choosing ringtone on
    * row 5 without the grant requests with code 1, and a grant leads to setSound(5,
    * TYPE_RINGTONE).
    */
   private void setSoundWithPermission(int type, int playlistPosition) {
      pendingType = type;
      pendingIndex = playlistPosition;

      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck = ContextCompat.checkSelfPermission(this,permission);

      if(permissionCheck!=PackageManager.PERMISSION_GRANTED) {
         // When permission is not granted by user, show them message why this permission is needed.
         boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this,permission);
         if(explain) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(Audio164086.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingType);
                        break;
                     default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingIndex = -1;
               }
            };

            showConfirm(getString(R.string.file_save_permission_request),onClickListener,onCancelListener);
         }
         else {
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
         }
      }
      else {
         // Permission has already been granted
         switch(type) {
            // With the grant already held, the context type is mapped to its RingtoneManager type.
            // The pending pair is then cleared because no callback will come.
            case AUDIO_CONTEXT_RINGTONE:
               setSound(playlistPosition,RingtoneManager.TYPE_RINGTONE);
               break;
            case AUDIO_CONTEXT_NOTIFICATION_SOUND:
               setSound(playlistPosition,RingtoneManager.TYPE_NOTIFICATION);
               break;
            case AUDIO_CONTEXT_ALARM_SOUND:
               setSound(playlistPosition,RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   private boolean isCached(String path) {
      // This is true only with a bound cache service and a non-empty path whose mapped cache file
      // exists on disk. A null or empty path is false without asking the service.
      return cacheService != null && path!=null && path.length()>0 && new File(cacheService.getPath(path)).exists();
   }

   /**
    * The value is looked up in order: stored preference (default OFF), then the activity playlist,
    * then the service, then OFF. Enum.valueOf throws if an unknown name was stored.
    */
   private Playlist.RepeatMode getRepeatModeValue() {
      Playlist.RepeatMode repeatMode = null;

      // fetch from player state
      SharedPreferences playerState = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity",MODE_PRIVATE);
      if(playerState != null) {
         repeatMode = Playlist.RepeatMode.valueOf(playerState.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
      }

      if(repeatMode == null) {
         if(playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if(audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * The value is looked up in order: stored preference (default SEQUENTIAL), then the activity
    * playlist, then the service, then SEQUENTIAL. An unknown stored name makes valueOf throw.
    */
   private Playlist.PlaylistMode getPlaylistModeValue() {
      Playlist.PlaylistMode playlistMode = null;

      // fetch from player state
      SharedPreferences playerState = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity",MODE_PRIVATE);
      if(playerState != null) {
         playlistMode = Playlist.PlaylistMode.valueOf(playerState.getString("PLAYLIST_MODE",Playlist.PlaylistMode.SEQUENTIAL.name()));
      }

      if(playlistMode == null) {
         if(playlist != null) {
            playlistMode = playlist.playlistMode;
         }
         else if(audioService != null) {
            playlistMode = audioService.getPlaylistMode();
         }
         else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }

      return playlistMode;
   }

   /**
    * Setting a sound needs mounted external storage, a playlist and a valid row. Live streams are
    * refused, and so is a ringtone on a device without phone hardware. Otherwise
    * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type. Each
    * refusal shows a long toast naming the sound type.
    */
   private void setSound(int playlistPosition, int ringtoneType) {
      if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if(playlist != null) {
            AudioItem audioItem = null;
            if(playlist.isValidIndex(playlistPosition)) {
               audioItem = playlist.getItem(playlistPosition);
            }

            if(audioItem != null) {
               if(audioItem.type.isLiveStream()) {
                  Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getRingtoneName(ringtoneType)),Toast.LENGTH_LONG).show();
               }
               else if(!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
               }
               else {
                  Intent setRingtoneService = new Intent(this,SetRingtoneService.class);
                  setRingtoneService.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_ITEM",audioItem);
                  setRingtoneService.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                  setRingtoneService.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                  startService(setRingtoneService);
               }
            }
            else {
               Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
         }
      }
      else {
         // no external storage
         Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getRingtoneName(ringtoneType)),Toast.LENGTH_LONG).show();
      }
   }

   private void updateShuffleButton(Playlist.PlaylistMode playlistMode) {
      // shuffle indicator
      ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if(indicatorShuffle != null) {
         switch(playlistMode) {
            // Active shuffle only recolors the icon with the accent. Inactive resets the drawable
            // and uses the inactive icon color.
            case SHUFFLE:
               indicatorShuffle.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorShuffle.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      // repeat indicator on the play screen
      ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
      if(indicatorRepeat != null) {
         // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one
         // icon with the accent. ALL_TRACKS shows the plain icon with the accent.
         switch(repeatMode) {
            case OFF:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicatorRepeat.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(ThemeColors.resolveColor(this,R.attr.colorPrimary));
               indicatorRepeat.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(iconColor,PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void restoreModes() {
      // Both indicators are redrawn from the stored modes. This runs after service connection and
      // after each playlist swap.
      updateShuffleButton(getPlaylistModeValue());
      updateRepeatIndicator(getRepeatModeValue());
   }

   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         // One Toast object is created on first use and reused, so quick taps replace the text
         // instead of queuing several toasts.
         if(toast == null) {
            toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }   

   private void setPlaylistMode(Playlist.PlaylistMode playlistMode,String message) {
      if(playlist != null) {
         // The activity playlist is updated first, and shuffling it reorders it at once.
         playlist.playlistMode = playlistMode;

         if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist; 

      if(audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.playlistMode = playlistMode;

         // When the service playlist already has the activity playlist's order, for example
         // because it is the same instance just shuffled above, it is not shuffled a second time.
         // Both then keep one shared order.
         if(playlistMode == Playlist.PlaylistMode.SHUFFLE) {
            // Don't reshuffle if the service playlist is the same as the activity playlist 
            if(playlist==null || !servicePlaylist.hasSameOrder(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleButton(playlistMode);

      SharedPreferences playerState = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity",MODE_PRIVATE);
      if(playerState != null) {
         SharedPreferences.Editor editor = playerState.edit();
         if(editor != null) {
            // The mode is written with commit, which stores it before returning, so the mode
            // getters read the new value right away.
            editor.putString("PLAYLIST_MODE",playlistMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode repeatMode,String message) {
      // Repeat mode goes to the service, the playlist, the indicator and the stored preference, so
      // every reader of getRepeatModeValue agrees.
      if(audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if(playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences playerState = getSharedPreferences("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity",MODE_PRIVATE);
      if(playerState != null) {
         SharedPreferences.Editor editor = playerState.edit();
         if(editor != null) { 
            editor.putString("REPEAT_MODE",repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void expandPlaylist() {
      // The manager gets a playlist built without the resource arrays, carrying only the id,
      // source, modes and class name. The four array ids and the file name travel in the intent
      // instead. The spinner starts, and the result comes back as PLAYLIST_EXPANDED or ERROR.
      Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164086_PlaylistManager.class);

      // build playlist
      Playlist.PlaylistBuilder playlistManagerParameter = new Playlist.PlaylistBuilder(this);

      // Tell the manager how to expand this playlist
      playlistManagerParameter.id = "Audio164086/playlist_635825_592877_164086";
      playlistManagerParameter.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistManagerParameter.playlistMode = getPlaylistModeValue();
      playlistManagerParameter.repeatMode = getRepeatModeValue();
      playlistManagerParameter.className = getClass().getName();

      // The parameter is passed through the manager's static slot rather than the intent. It must
      // be set before startService, because the manager reads it from there.
      Audio164086_PlaylistManager.setCurrentPlaylist(playlistManagerParameter.build());

      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILES_RES_ID",R.array.Audio164086_track_files);
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio164086_track_titles);
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio164086_track_descriptions);
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio164086_track_types);
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME","Audio164086_playlist.json");
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
      startService(intent);
      showProgress();
   }

   /**
    * The manager reads the saved playlist file, subject to the max age. The receiver takes
    * PLAYLIST_LOADED as the new playlist and reacts to PLAYLIST_NOT_LOADED by expanding.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.LOAD", null, this, Audio164086_PlaylistManager.class);
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME","Audio164086_playlist.json");
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
      startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164086.PlaylistManager.action.SAVE", null, this, Audio164086_PlaylistManager.class);
      intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME","Audio164086_playlist.json");
      // The playlist to save goes through the manager's static slot, not the intent, so it is set
      // before startService.
      Audio164086_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void savePosition() {
      if(layoutManager != null) {
         // If no row is completely visible, -1 is stored as 0. Playback state and current index
         // are written only when a playlist exists. These go to the activity's own preferences,
         // separate from the shared player-state file.
         int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstItemPosition == -1) {
            firstItemPosition = 0;
         }
         SharedPreferences pref = getPreferences(MODE_PRIVATE);
         if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
               editor.putInt("listIndex",firstItemPosition);
               if(playlist != null) {
                  editor.putString("playerState",playlist.playbackState.name());
                  editor.putInt("currentTrack",playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   // hand a freshly loaded playlist to the service, keeping the service's current track
   private void syncPlaylist(Playlist newPlaylist) {
      // Nothing happens without both a service and a new playlist. A service with no playlist
      // simply receives the new one.
      if(audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.prepareStorage();
            // If the service playlist is not the activity's old playlist, it must at least be the
            // same playlist (isSamePlaylist). Otherwise the method returns and the service keeps
            // what it plays.
            if(!servicePlaylist.sameAs(playlist)) {
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's own index is kept when the item at that index is the service's
               // current item. Otherwise the current item is looked up in the new list, first as
               // an item and then by path. For example, with index -1 and a current item whose
               // path sits at row 5 of the new list, row 5 becomes current.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfPath(currentItem.path);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied so the new playlist's rows show the right
            // state from the start.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.resumePosition = 0;
      }
   }

   /**
    * Runs on a background thread, reading the activity's playlist, cache service and audio service
    * through the audio field. It returns a Boolean dirty flag that onPostExecute uses to decide
    * whether to redraw the rows.
    */
   final class CacheSyncTask extends AsyncTask {

      Audio164086 audio;

      @Override
      protected final void onCancelled() {}

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean dirty;

         if(this.audio.playlist != null && this.audio.cacheService != null) {
            // A downloaded flag is kept only when canStream is true and the cached file exists.
            // For example, when canStream is false, every downloaded flag is cleared. canDownload
            // allows queued items to be downloaded.
            boolean autoFlush = NetworkUtils.canStream();
            boolean autoCache = NetworkUtils.canDownload();
            if(audio.audioService!=null) {
               boolean isPlayingPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
               AudioItem currentAudioItem;
               // When the service plays another playlist, AudioItem.empty() stands in as the
               // current item for the matches test.
               if(isPlayingPlaylist) {
                  currentAudioItem = audio.audioService.getCurrentItem();
               }
               else {
                  currentAudioItem = AudioItem.empty();
               }
               dirty = false;
               int count = audio.playlist.size();
               // The loop checks isCancelled on each step, so onStop's cancel ends it between
               // items.
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = audio.playlist.getItem(i);
                  if(item != null) {
                     String name = item.path;

                     boolean isCurrentTrack = item.matches(currentAudioItem);

                     if(audio.cacheService.contains(name)) {
                        CacheItem cacheItem = audio.cacheService.getItem(name);
                        // drop the downloaded flag unless the file is really there
                        if(cacheItem.downloaded && !(autoFlush && audio.isCached(name))) {
                           audio.cacheService.setDownloaded(name, false);
                           dirty = true;
                        }
                        CacheItem.CacheItemState state = cacheItem.state;
                        // Queued items start downloading only when auto caching is allowed and the
                        // item is downloadable and not a live stream.
                        if(autoCache && state == CacheItem.CacheItemState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              audio.cacheService.download(item.path,false,false);
                           }
                        }
                        else if((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                              && (!isPlayingPlaylist || !isCurrentTrack)) {
                           audio.cacheService.setStatus(name, CacheItem.CacheItemState.STOPPED);
                           dirty = true;
                        }
                     }
                     // set the current state of the cache item depending on the audioService state
                     if(isPlayingPlaylist && isCurrentTrack) {
                        if(audio.audioService.isPlaying()) {
                           if(audio.audioService.isStreaming()) {
                              audio.cacheService.setStatus(name, CacheItem.CacheItemState.STREAMING);
                              dirty = true;
                           }
                           else {
                              audio.cacheService.setStatus(name, CacheItem.CacheItemState.PLAYING);
                              dirty = true;
                           }
                        }
                        else if(audio.audioService.isPaused()) {
                           audio.cacheService.setStatus(name, CacheItem.CacheItemState.PAUSED);
                           dirty = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without an audio service, only stale downloaded flags are corrected.
               dirty = false;
               int count = audio.playlist.size();
               for(int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = audio.playlist.getItem(i);
                  if(item != null) {
                     String name = item.path;
                     if(audio.cacheService.contains(name) && audio.cacheService.getItem(name).downloaded
                           && !(autoFlush && audio.isCached(name))) {
                        audio.cacheService.setDownloaded(name, false);
                        dirty = true;
                     }
                  }
               }
            }
         }
         else {
            dirty = false;
         }

         return new Boolean(dirty);
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean dirty = (Boolean) result;

         // Rows are redrawn only when the task finished uncancelled and changed something.
         if(!this.isCancelled() && dirty && audio.recyclerView != null) {
            RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////
   //
   //  list view
   //
   private void updateList() {
      // The adapter is created once, with this activity as all three listeners. Later calls only
      // swap the playlist in. The list then scrolls to the "listIndex" row saved by savePosition.
      if(recyclerView != null) {
         if(recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio164086));
         }
         else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if(audioListAdapter!=null) {
               audioListAdapter.setPlaylist(playlist);
            }
         }

         SharedPreferences pref = getPreferences(MODE_PRIVATE);
         if(pref!=null) {
            int firstItemPosition = pref.getInt("listIndex",0);
            if(layoutManager!=null) {
               layoutManager.scrollToPosition(firstItemPosition);
            }
         }

         if(pendingPlay && playlist != null && audioService != null) {
            boolean serviceInSyncWithPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 

            if(audioService.isStopped() || audioService.isPaused() && !serviceInSyncWithPlaylist) {
               playTrack(0);
            }

            pendingPlay = false;
         }
      }
   }

   // context menu groups
   private static final int AUDIO_PLAY = 14;
   /**
    * These values serve as context menu group ids that onContextItemSelected switches on. The
    * values 1 to 3 also serve as permission request codes in setSoundWithPermission and
    * onRequestPermissionsResult.
    */
   private static final int AUDIO_CONTEXT_RINGTONE = 1;
   private static final int AUDIO_CONTEXT_NOTIFICATION_SOUND = 2;
   private static final int AUDIO_CONTEXT_ALARM_SOUND = 3;
   private static final int AUDIO_CONTEXT_SHARE = 4;
   private static final int AUDIO_TRACK_INFO = 6;
   private static final int AUDIO_DOWNLOAD_AND_PLAY_TRACK = 11;
   private static final int AUDIO_DOWNLOAD_TRACK = 12;
   private static final int AUDIO_STOP_DOWNLOAD = 13;
   private static final int AUDIO_ENQUEUE = 15;
   private static final int AUDIO_PAUSE = 16;
   private static final int AUDIO_STOP = 17;
   private static final int AUDIO_RESET_TRACK = 18;
   private static final int AUDIO_FLUSH_CACHED_FILE = 19;

   @Override
   public void buildItemContextMenu(ContextMenu menu,int position) {
      // Each entry uses its action as group id and the playlist position as item id, which
      // onContextItemSelected decodes. An invalid position gives an empty menu.
      boolean contextMenuApplicable = playlist!=null && playlist.isValidIndex(position);

      if(contextMenuApplicable) {
         AudioItem audioItem = playlist.getItem(position);
         if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(AUDIO_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }   

         // The ringtone entry also needs phone hardware. The other entries depend only on their
         // flags.
         if(ringtoneAllowed && hasPhoneHardware()) {
            menu.add(AUDIO_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(notificationAllowed) {
            menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(alarmAllowed) {
            menu.add(AUDIO_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(shareAllowed) {
            menu.add(AUDIO_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////
   //
   //  Audio option menu
   //
   @Override 
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // make the share item visible as a button in the action bar
      if(shareInActionBar) {
         // The share action is always shown in the action bar with its icon. When sharing is not
         // in the action bar, it is removed from the menu.
         MenuItem item = menu.findItem(R.id.share);
         if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);                    
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // show the refresh button if the playlist can be refreshed
      if(needRefreshAction) {
         // The refresh item reference lets showProgress place a spinner on it. A spinner requested
         // before the menu existed is applied now.
         refreshItem = menu.findItem(R.id.refresh);
         if(startProgressWhenReady) {
            showProgress();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater,menu,false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Playlist mode checked item
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      // The radio items are checked from the stored modes each time the menu opens. Any mode other
      // than SEQUENTIAL checks "on".
      if(shuffleMenuItem != null) {
         SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
         if(shuffleSubMenu != null) {
            MenuItem menuItem;
            Playlist.PlaylistMode playlistMode = getPlaylistModeValue();
            if(playlistMode==Playlist.PlaylistMode.SEQUENTIAL) {
               menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
            }
            else {
               menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
            }
            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }

      // Repeat mode checked item
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if(repeatMenuItem != null) {
         SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
         if(repeatSubMenu != null) {
            MenuItem menuItem;
            Playlist.RepeatMode repeatMode = getRepeatModeValue();

            // ONE_TRACK and ALL_TRACKS map to their own items. Any other repeat mode checks "off".
            switch(repeatMode) {
               case ONE_TRACK:
                  menuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                  break;

               case ALL_TRACKS:
                  menuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                  break;

               default:
                  menuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                  break;
            }
            if(menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   private void showProgress() {
      // With a refresh item, its action view becomes an indeterminate progress bar. Without one,
      // the request is remembered in startProgressWhenReady, which is saved in instance state, and
      // onCreateOptionsMenu applies it.
      if(refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem,R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void hideProgress() {
      if(refreshItem != null) {
         // The action view is set back to none, which restores the normal refresh icon.
         MenuItemCompat.setActionView(refreshItem, (View)null);
      }
      startProgressWhenReady = false;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;

      switch(menuItem.getItemId()) {

         // The share text comes from the service when it has a track loaded. Otherwise it comes
         // from the playlist's current item, and failing both it falls back to the app name. A
         // shareable link is appended after a space.
         case R.id.share:
            String nowPlayingText = "";
            if(audioService!=null
               && audioService.isPrepared()) {
               String serviceNowPlayingText = audioService.getNowPlayingText();

               if((serviceNowPlayingText!=null && serviceNowPlayingText.length()>0)
                  && !serviceNowPlayingText.equals(getString(R.string.no_track))) {
                  // For example, a prepared service whose now-playing text is "Song A" gives the
                  // listening_to string with "Song A". A web-link item then adds a space and its
                  // path.
                  nowPlayingText = getString(R.string.listening_to,serviceNowPlayingText);
               }
               AudioItem nowPlayingItem = audioService.getCurrentItem();
               if(nowPlayingItem!=null && nowPlayingItem.isWebLink()) {
                  if(nowPlayingText.length()>0) {
                     nowPlayingText+=" ";
                  }
                  nowPlayingText+=nowPlayingItem.path;
               }
            }
            else if(playlist!=null && playlist.getCurrentIndex()!=-1) {
               nowPlayingText=getNowPlayingText(playlist.getCurrentItem());
            }
            // Falls back to the app name when nothing else gave text.
            if(nowPlayingText.length()==0) {
               nowPlayingText=getString(R.string.listening_to,ThemeHelper.getAppName(this,themeId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);

            handled = true;
            break;

         case R.id.stop:
            if(audioService != null) {
               // Stop is sent as a service intent using the action name the service provides.
               startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
            }

            handled = true;
            break;

         case R.id.refresh:
            // The list position is saved before expansion so updateList can scroll back to it once
            // the expanded playlist arrives.
            savePosition();

            expandPlaylist();             
            handled = true;
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,null);
            // The mode is changed here, and returning false lets the item also reach the
            // superclass handler.
            handled = false;
            break;

         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,null);
            handled = false;
            break;

         case R.id.repeat_mode_off:
            handled = false;
            // Repeat changes need a playlist. Without one, the item falls through to the
            // superclass.
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF,null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            handled = false;
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            handled = false;
            if(playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
               handled = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
            handled = true;
            break;

         default:
            handled = false;
            break;
      }

      // Unhandled items, and shuffle items marked false, go on to the base class.
      return handled || super.onOptionsItemSelected(menuItem);
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   //  Player controls
   //
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            // Play hands the activity playlist to the service and starts at the playlist's current
            // index, or 0 when there is no playlist. Nothing happens before the service is bound.
            if(audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
               intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX",playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE",0);
               startService(intent);
            }
         }
         else if(id == R.id.pause) {
            if(audioService != null) {
               startService(new Intent(audioService.getPauseAction(),null,this,audioService.getClass()));
            }
         }
         else if(id == R.id.stop) {
            if(audioService != null) {
               startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
            }
         }
         else if(id == R.id.prev) {
            // When the service holds this playlist, prev is sent to it. Otherwise only the local
            // cursor moves and the rows are redrawn, and with no playlist a toast is shown. next
            // below follows the same pattern.
            if(isPlayingPlaylist()) {
               startService(new Intent(audioService.getPrevAction(),null,this,audioService.getClass()));
            }
            else if(playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.next) {
            if(isPlayingPlaylist()) {
               startService(new Intent(audioService.getNextAction(),null,this,audioService.getClass()));
            }
            else if(playlist != null) {
               playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
         }
         else if(id == R.id.indicator_shuffle) {
            if(getPlaylistModeValue() == Playlist.PlaylistMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
         }
         else if(id == R.id.indicator_repeat) {
            // Each tap cycles repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatModeValue();
            switch(repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // On return from the settings screen, a granted write permission lets the pending request go
      // on to the storage permission step. A refusal clears the pending pair.
      if(requestCode == REQUEST_WRITE_SETTINGS) {
         if(canWriteSettings()) {
            if(pendingType != -1 && pendingIndex != -1) {
               setSoundWithPermission(pendingType, pendingIndex);
            }
         }
         else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code is the AUDIO_CONTEXT_* type, and pendingIndex still holds the row. A
      // granted first result sets that sound. Other codes go to the superclass, and the pending
      // pair is cleared in every case.
      switch(requestCode) {
         case AUDIO_CONTEXT_RINGTONE:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingIndex,RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case AUDIO_CONTEXT_NOTIFICATION_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingIndex,RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case AUDIO_CONTEXT_ALARM_SOUND:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setSound(pendingIndex,RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingType = -1;
      pendingIndex = -1;
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   //  Audio click
   //
   @Override
   public void onItemSelected(int position) {
      // Negative positions, for example a row no longer in the adapter, are ignored.
      if(position >= 0) {
         playTrack(position);
      }
   }

   private void playTrack(int position) {
      // update playlist
      if(playlist != null) {
         // The current index is set before the service gets the playlist, so the service and the
         // rows agree on the track.
         playlist.setCurrentIndex(position);
      }
      
      AudioListAdapter detailAdapter = (AudioListAdapter)recyclerView.getAdapter();
      
      AudioItem audioItem = null;
      if(detailAdapter != null) {
         audioItem = detailAdapter.getItem(position);
      }
      
      // Playback starts only when the adapter has an item at that row and the service is known.
      // The play intent carries the row as TRACK_INDEX.
      if(audioItem != null && audioService!=null) {
         audioService.setPlaylist(playlist);
         audioService.resumePosition = 0;
         audioService.setResumeOnStart(false);
         Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
         intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX",position);
         startService(intent);
         
         // A null title view makes the next prepared updateSeekBar load the new track's title from
         // the service.
         titleView = null;
         
         // If the service was not bound yet, the same play intent is used to bind. Otherwise the
         // bar is refreshed at once.
         if(!serviceBound) {
            serviceBinding = true;
            bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   // "listening to" text for the item: title with artist, album and year, plus the link if it may be shared
   private String getNowPlayingText(AudioItem audioItem) {
      // For example, title "T", artist "A", no album and year "Y" gives "T (A, Y)", and a web link
      // then adds a space and its path. Without a title, the path or "" is used. The result is
      // always wrapped in the listening_to string.
      String text;
      if(audioItem != null) {
         text = audioItem.title;
         if(text != null && text.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }
               else if(hasYear) {
                  details = details + year;
               }
               text = details + ")";
            }
            if(audioItem.isWebLink()) {
               if(text.length() > 0) {
                  text = text + " ";
               }
               text = text + audioItem.path;
            }
         }
         else {
            String path = audioItem.path;
            if(path != null && path.length() > 0) {
               text = audioItem.path;
            }
            else {
               text = "";
            }
         }
      }
      else {
         text = "";
      }
      return getString(R.string.listening_to, text);
   }

   ///////////////////////////////////////////////////////////////////////////
   //
   //  List view item context menu
   //
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled;

      // The item id is the playlist position set in buildItemContextMenu. -1 marks an item that
      // is not from the track menu.
      int playlistPosition = item.getItemId();
      // Items from outside the track menu go straight to the base class.
      if(playlistPosition==-1) {
         handled=super.onContextItemSelected(item);
      }
      else {
         int groupId = item.getGroupId();

         switch(groupId) {
            // The item is remembered and dialog 3 (the spinner) is shown. Its onPrepareDialog
            // starts the metadata fetch.
            case AUDIO_TRACK_INFO:
               if(playlist!=null) {
                  AudioItem audioItem=playlist.getItem(playlistPosition);
                  if(audioItem!=null) {
                     audioItem.type.isLiveStream();
                     trackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;

            case AUDIO_CONTEXT_RINGTONE:
               if(ringtoneAllowed) {
                  // If settings may already be written, the flow goes straight to the storage
                  // permission step, and the break skips the settings request. Otherwise the
                  // settings screen is requested first. The notification and alarm cases below
                  // work the same way.
                  if(canWriteSettings()) {
                     setSoundWithPermission(AUDIO_CONTEXT_RINGTONE, playlistPosition);
                     break;
                  }
                  requestWriteSettings(AUDIO_CONTEXT_RINGTONE, playlistPosition);
               }
               break;

            case AUDIO_CONTEXT_NOTIFICATION_SOUND:
               if(notificationAllowed) {
                  if(canWriteSettings()) {
                     setSoundWithPermission(AUDIO_CONTEXT_NOTIFICATION_SOUND, playlistPosition);
                     break;
                  }
                  requestWriteSettings(AUDIO_CONTEXT_NOTIFICATION_SOUND, playlistPosition);
               }
               break;

            case AUDIO_CONTEXT_ALARM_SOUND:
               if(alarmAllowed) {
                  if(canWriteSettings()) {
                     setSoundWithPermission(AUDIO_CONTEXT_ALARM_SOUND, playlistPosition);
                     break;
                  }
                  requestWriteSettings(AUDIO_CONTEXT_ALARM_SOUND, playlistPosition);
               }
               break;

            case AUDIO_CONTEXT_SHARE:
               if(shareAllowed) {
                  Intent shareIntent = null;
                  if(playlist!=null) {
                     AudioItem audioItem=playlist.getItem(playlistPosition);
                     if(audioItem!=null) {
                        String emailText=getNowPlayingText(audioItem);
                        // An empty share text is replaced by the listening_to string with the app
                        // name. No share is started when the item or the playlist is missing.
                        if(emailText.length()==0) {
                           // Falls back to the app name if the text is empty.
                           emailText=getString(R.string.listening_to,ThemeHelper.getAppName(this,themeId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                     }
                     else {
                        Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                  }
                  if(shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;

            case AUDIO_DOWNLOAD_AND_PLAY_TRACK:
            {
               if(playlist!=null) {
                  AudioItem audioItem=playlist.getItem(playlistPosition);
                  // live streams can't be cached
                  if(audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if(cacheService!=null) {
                        cacheService.download(audioItem.path,false,true);
                        break;
                     }
                     Intent cacheServiceIntent=new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                     cacheServiceIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",audioItem.path);
                     cacheServiceIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY",true);
                     startService(cacheServiceIntent);
                  }
               }
               break;
            }

            case AUDIO_DOWNLOAD_TRACK:
            {
               if(playlist!=null) {
                  AudioItem audioItem=playlist.getItem(playlistPosition);
                  // live streams can't be cached
                  if(audioItem!=null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if(cacheService!=null) {
                        cacheService.download(audioItem.path,false,false);
                        break;
                     }
                     Intent cacheServiceIntent=new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                     cacheServiceIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",audioItem.path);
                     cacheServiceIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY",false);
                     startService(cacheServiceIntent);
                  }
               }
               break;
            }

            case AUDIO_STOP_DOWNLOAD:
            {
               // Cancelling a download needs a bound cache service. There is no intent fallback
               // here.
               if(playlist!=null && cacheService!=null) {
                  AudioItem audioItem=playlist.getItem(playlistPosition);
                  if(audioItem!=null) {
                     cacheService.cancelDownload(audioItem.path);
                  }
               }
               break;
            }

            case AUDIO_FLUSH_CACHED_FILE:
            {
               if(playlist!=null) {
                  AudioItem audioItem=playlist.getItem(playlistPosition);
                  if(audioItem!=null) {
                     // With a bound service the cached file is deleted directly. Otherwise a
                     // DELETE intent is sent to AudioCacheService.
                     if(cacheService!=null) {
                        cacheService.deleteCachedFile(audioItem.path);
                        break;
                     }
                     Intent cacheServiceIntent=new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                     cacheServiceIntent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",audioItem.path);
                     startService(cacheServiceIntent);
                  }
               }
               break;
            }

            case AUDIO_PLAY:
               playTrack(playlistPosition);
               break;

            case AUDIO_ENQUEUE:
               playTrack(playlistPosition);
               break;

            case AUDIO_PAUSE:
            {
               if(audioService!=null && playlist!=null) {
                  boolean isPlayingPlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
                  // Pause and stop act only when the row is the current track of the playlist the
                  // service holds.
                  if(isPlayingPlaylist && playlist.isCurrentIndex(playlistPosition)) {
                     audioService.resumePosition = 0;
                     audioService.setResumeOnStart(false);
                     startService(new Intent(audioService.getPauseAction(),null,this, audioService.getClass()));
                  }
               }
               break;
            }

            case AUDIO_STOP:
            {
               if(audioService!=null && playlist!=null) {
                  boolean isPlayingPlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
                  if(isPlayingPlaylist && playlist.isCurrentIndex(playlistPosition)) {
                     audioService.resumePosition = 0;
                     audioService.setResumeOnStart(false);
                     startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
                  }
               }
               break;
            }

            // reset track position to the beginning
            case AUDIO_RESET_TRACK:                 
            {
               // For the current track of the playing playlist, the service seeks to 0 and the
               // cached progress is zeroed. For any other row, only the cached progress is zeroed.
               // Rows are redrawn when either happened.
               if(audioService!=null && playlist!=null) {
                  boolean dirty;
                  boolean isPlayingPlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
                  if(isPlayingPlaylist && playlist.isCurrentIndex(playlistPosition)) {
                     audioService.resumePosition = 0;
                     audioService.setResumeOnStart(false);
                     audioService.seekTo(0);
                     if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(playlistPosition),0);
                     }
                     dirty=true;
                  }
                  else if(cacheService != null) {
                     cacheService.setProgress(playlist.getUri(playlistPosition),0);
                     dirty=true;
                  }
                  else {
                     dirty=false;
                  }
                  if(dirty) {
                     RecyclerView.Adapter adapter=recyclerView.getAdapter();
                     if(adapter!=null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            default:
               // Unknown groups return the base class result directly and skip the handled flag.
               return super.onContextItemSelected(item);
         }
         handled = true;
      }

      return handled;
   }

   ///////////////////////////////////////////////////////////////////
   //
   //  Dialogs
   //
   @Override
   protected void onPrepareDialog(int dialogId, Dialog dialog) {
      super.onPrepareDialog(dialogId, dialog);

      switch(dialogId) {

         // Dialog 2 is filled only while showingTrackInfo is set and its view exists. A missing
         // title shows track_has_no_title.
         case 2:
            if(showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if(textView != null) {
                  if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     textView.setText(trackInfoTitle);
                  }
                  else {
                     textView.setText(getString(R.string.track_has_no_title));
                  }
               }

               {
                  View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                  View artistLine = trackInfoView.findViewById(R.id.artist_line);
                  TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                  // Each optional section (artist, album, year, shoutcast, description) shows its
                  // heading, divider and text only when its string is non-empty, and hides all
                  // three otherwise.
                  if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                     if(artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                     }
                     if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                     }
                     if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                     }
                  }
                  else {
                     if(artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                     }
                     if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                     }
                     if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                     }
                  }
               }

               {
                  View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                  View albumLine = trackInfoView.findViewById(R.id.album_line);
                  TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                  if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                     if(albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                     }
                     if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                     }
                     if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                     }
                  }
                  else {
                     if(albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                     }
                     if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                     }
                     if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                     }
                  }
               }

               {
                  View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                  View yearLine = trackInfoView.findViewById(R.id.year_line);
                  TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                  if(trackInfoYear != null && trackInfoYear.length() > 0) {
                     if(yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                     }
                     if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                     }
                     if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                     }
                  }
                  else {
                     if(yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                     }
                     if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                     }
                     if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                     }
                  }
               }

               {
                  View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                  TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                  if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                     if(shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                     }
                     if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                     }
                     if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                     }
                  }
                  else {
                     if(shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                     }
                     if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                     }
                     if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                     }
                  }
               }

               {
                  View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                  View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                  TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                  if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                     if(descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                     }
                     if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                     }
                     if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                           // The scroll is posted so it runs after the new description has been
                           // laid out. It restores the saved offset only when a description is
                           // shown.
                           scrollView.post(new Runnable() {
                              @Override
                              public final void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else {
                     if(descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                     }
                     if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                     }
                     if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                     }
                  }
               }
            }
            break;

         case 3:
            {
               // The field is copied into a final local because the callbacks capture it, and the
               // field can be cleared before they run.
               final AudioItem _trackInfoItem = trackInfoItem;

               if(_trackInfoItem != null) {
                  // For live streams, the HTML status page is fetched only when isNewHtml says the
                  // path differs from lastHtml. A known empty stream shows the dialog at once with
                  // empty metadata.
                  if(_trackInfoItem.type.isLiveStream()) {
                     if(isNewHtml(_trackInfoItem.path)) {
                        trackInfoItem = _trackInfoItem;

                        HtmlTrackInfoTask.HtmlTrackInfoCallbacks onMetadataFetchedListener = new HtmlTrackInfoTask.HtmlTrackInfoCallbacks() {
                           @Override
                           public void htmlTrackInfoReady(StreamMetadata shoutcastInfo) {
                              showTrackInfo(_trackInfoItem, shoutcastInfo);
                           }
                        };

                        HtmlTrackInfoTask metadataFetchTask=new HtmlTrackInfoTask(onMetadataFetchedListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(_trackInfoItem.path);
                     }
                     else {
                        showTrackInfo(_trackInfoItem,StreamMetadata.empty());
                     }
                  }
                  else {
                     trackInfoItem = _trackInfoItem;

                     StreamTrackInfoTask.StreamTrackInfoCallbacks _onMetadataFetchedListener = new StreamTrackInfoTask.StreamTrackInfoCallbacks() {
                        @Override
                        public void streamTrackInfoReady(StreamMetadata streamMetadata) {
                           showTrackInfo(_trackInfoItem, streamMetadata);
                        }
                     };

                     if(_trackInfoItem.isAsset()) {
                        // bundled assets
                        AssetFileTask assetFileTask = new AssetFileTask(_onMetadataFetchedListener);
                        trackInfoTask = assetFileTask;
                        try {
                           String path = _trackInfoItem.path;
                           String folder = playlist.folder;
                           // A non-empty playlist folder is prefixed to the asset path. For
                           // example, folder "music" and path "a.mp3" open "music/a.mp3".
                           if(folder != null && !folder.equals("")) {
                              path = folder + "/" + path;
                           }
                           AssetFileDescriptor afd = getAssets().openFd(path);
                           assetFileTask.execute(afd);
                        }
                        catch(IOException e) {
                           e.printStackTrace();
                           trackInfoTask = null;
                           trackInfoItem = null;

                           if(handler != null) {
                              handler.post(new Runnable() {
                                 @Override
                                 public final void run() {
                                    // Dismiss spinner dialog
                                    removeDialog(3);

                                    setTrackInfo(_trackInfoItem, null);
                                    showingTrackInfo = true;

                                    // show the dialog
                                    showDialog(2);
                                 }
                              });
                           }
                        }
                     }
                     else {
                        StreamTrackInfoTask fileTrackInfoTask = new StreamTrackInfoTask(_onMetadataFetchedListener);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(_trackInfoItem.path);
                     }
                  }
               }
               else if(handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        // nothing to show: dismiss spinner dialog
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
      }
   }

   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;

      switch(dialogId) {

         //////////////////////////////////////////////////
         //
         //   id=2:  track info
         //
         case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
            .a()
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog,int which) {
                  // Clearing the flag on OK or cancel keeps a closed dialog from being restored
                  // after rotation.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            })
            .create();

            break;
         }

         /////////////////////////////////////////////////
         //
         //   id=3:  track info retrieval progress
         //
         case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);

            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling the spinner cancels the fetch and forgets the item. removeDialog
                  // makes the next showDialog(3) create and prepare a new dialog.
                  if(trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;

                     trackInfoItem = null;

                     removeDialog(3);
                  }
               }         
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   private void setTrackInfo(AudioItem audioItem,StreamMetadata shoutcastInfo) {
      // StreamMetadata.empty() is compared by identity, so only that exact instance counts as no
      // metadata.
      if(shoutcastInfo!=null && shoutcastInfo != StreamMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");

         // For example, title "Radio" with stream title "Song" becomes "Radio", two platform line
         // separators, then "Song".
         if(shoutcastInfo.getStreamTitle().length() > 0) {
            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle();
         }
         else {
            trackInfoTitle = audioItem.title;
         }

         // The shoutcast text lists the online/offline status, current and unique listeners, peak
         // and maximum listeners, and bitrate, each on its own line.
         trackInfoShoutcast =
            ((shoutcastInfo.status!=0)?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline))
            + lineSeparator
            + getString(R.string.metadata_current_listeners,shoutcastInfo.currentListeners,shoutcastInfo.uniqueListeners)
            + lineSeparator
            + getString(R.string.metadata_peak_listeners,shoutcastInfo.peakListeners)
            + lineSeparator
            + getString(R.string.metadata_max_listeners,shoutcastInfo.maxListeners)
            + lineSeparator
            + getString(R.string.metadata_bitrate,shoutcastInfo.bitrate);
      }
      else {
         trackInfoTitle=audioItem.title;
         trackInfoShoutcast="";
         // A live stream whose status page gave nothing is not fetched again.
         if(audioItem.type.isLiveStream()) {
            // Recording the path makes isNewHtml false for this stream, so later info requests
            // skip the fetch.
            lastHtml=audioItem.path;
         }
      }

      // Artist, album and year are always blanked. Only the title, shoutcast text and the item's
      // description carry content.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription=audioItem.description;
   }

   void showTrackInfo(final AudioItem audioItem,final StreamMetadata streamMetadata) {
      // This runs from a task callback. The task and the item are cleared first, so a later cancel
      // or save does not treat the fetch as still pending.
      trackInfoTask = null;
      trackInfoItem = null;

      if(handler != null) {
         // Dialog work is posted to the handler so the spinner is removed, the fields filled, the
         // scroll reset and dialog 2 shown, in that order.
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // Dismiss spinner dialog
               removeDialog(3);

               setTrackInfo(audioItem,streamMetadata);
               trackInfoScrollY=0;
               showingTrackInfo=true;

               // show the dialog
               showDialog(2);

               isNewHtml(audioItem.path);
            }
         });
      }
   }

   // Used by Audio164086_TrackInfoDialogListener and Audio164086_ShowAudioTrackInfoRunnable;
   // onPrepareDialog fills the dialog view itself.
   void resetTrackInfo() {
      trackInfoTask = null;
      trackInfoItem = null;
   }

   void prepareTrackInfo() {
      // New content starts at the top of the dialog instead of the saved offset.
      trackInfoScrollY = 0;
   }

   void refreshTrackInfoView() {
   }

   private boolean isNewHtml(String path) {
      // A null path is never new. Any other path is new unless it equals lastHtml, which includes
      // the case where lastHtml is still null.
      return path!=null && !path.equals(lastHtml);
   } 

}
