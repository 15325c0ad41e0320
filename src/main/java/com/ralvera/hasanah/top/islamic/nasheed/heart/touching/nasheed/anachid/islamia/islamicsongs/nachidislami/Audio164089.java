/*
 * Shows one audio playlist as a RecyclerView of tracks. It adds a control bar (seek bar, play,
 * pause, previous, next, shuffle, repeat) and a per-track context menu. Playback runs in a bound
 * AudioService and downloads in a bound AudioCacheService; both are bound in onStart and released
 * in onStop. Commands go out as service intents, and AudioServiceReceiver turns the service's
 * broadcasts into seek bar, title and button updates. An expandable playlist is loaded, expanded
 * and saved by Audio164089_PlaylistManager, arrives in PlaylistManagerReceiver and is synced to
 * the service by applyPlaylist; otherwise it is built at once from resource arrays.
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

public class Audio164089 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemSelectionListener, AudioListAdapter.ContextMenuListener {
	private static boolean isFirstRun = true;
	
	
	/**
	 * Resolves whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	
	/**
	 * Asks the shared static checker, with this activity and the fixed key "material", whether up
	 * navigation has a parent to return to; being static, one checker serves every instance of
	 * this screen.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Inflates audio_main. onCreate dereferences R.id.recycler from it without a null check, while
	 * the control stub, buttons and ad container are each looked up with a null check.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Last primary colour from the toolbar swatch, painted as the control bar background; it is
	 * only assigned when the swatch reports a colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Tints for the control bar. applyToolbarColors overwrites both, and the shuffle and repeat
	 * indicators switch between them to show whether a mode is on (active) or off (inactive).
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Class names of possible parent activities, read from a string-array resource each time they
	 * are asked for.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * True while the track info dialog is meant to be on screen. It is set just before
	 * showDialog(TRACK_INFO_DIALOG) and cleared by the dialog's OK button or by cancelling.
	 * onPrepareDialog fills the views only while it is true, and it is saved with the instance
	 * state.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Vertical scroll of the info dialog's scroll view. It is reset to 0 for each newly shown
	 * track, read from the live view in onSaveInstanceState, and reapplied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the info dialog, written by applyTrackInfo and copied to views in onPrepareDialog;
	 * a null or empty value hides that section's heading, divider and text. All six strings
	 * survive recreation through the instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog shows. It is cleared by
	 * showTrackInfo, by the error paths of the stream and asset tasks and by cancelling the
	 * progress dialog. It is saved as a parcelable when set.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Fetch currently running, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Path of the live stream whose status page last gave no usable metadata; an info request for
	 * the same path then skips the fetch. It is written inside the HTML task callback, which hands
	 * its UI work to the handler, and is declared volatile.
	 */
	volatile String lastBadHtml;
	
	int themeId = -1;
	/**
	 * Sound request carried across the permission dialogs and the system write-settings screen:
	 * the menu group (RINGTONE_MENU, NOTIFICATION_MENU or ALARM_MENU) and the track index. -1 in
	 * either field means nothing is pending, and the permission callbacks and dialog handlers
	 * reset both to -1 when they finish.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * True when the track resources need the playlist manager to build the list. It decides
	 * whether onCreate requests a load, whether onStop saves and whether onRestart reloads. It is
	 * saved with the instance state, so a recreated activity keeps it while the manager is still
	 * busy.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next audio service connection or playlist view refresh starts track 0 and
	 * clears the flag; onCreate sets it to false.
	 */
	private boolean needsPlaylistRestore;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null while the menu is not built or when the refresh action was
	 * removed; showRefreshProgress swaps a spinner into it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can start
	 * the spinner once the item is found; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * bindRequested is set as soon as bindService is called, serviceBound only once the connection
	 * arrives. onStart skips binding while either is set, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Null until audioConnection connects and again after onDestroy. Play, pause, stop, previous
	 * and next reach it as intents built from its own action names and class, while playlist and
	 * mode changes are direct calls.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Background reconciliation pass, started each time the cache service connects and cancelled
	 * in onStop.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Bound download cache, set on connection and cleared in onStop. While it is null, download
	 * and delete requests go to AudioCacheService as start intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private CacheStore cacheStore;
	private boolean cacheServiceBound;
	
	/**
	 * The list shown in the recycler view. When the audio service connects already holding the
	 * same playlist, this field is replaced by the service's own object, so both share one current
	 * index and order.
	 */
	private Playlist playlist;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Context menu group ids. Each item added by buildItemContextMenu uses one of these as its
	 * group and the track index as its item id, and onContextItemSelected switches on the group.
	 * RINGTONE_MENU, NOTIFICATION_MENU and ALARM_MENU also serve as permission request codes.
	 */
	private static final int NO_MENU = 0;
	private static final int RINGTONE_MENU = 1;
	private static final int NOTIFICATION_MENU = 2;
	private static final int ALARM_MENU = 3;
	private static final int SHARE_MENU = 4;

	private static final int TRACK_INFO_MENU = 6;

	private static final int DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int DOWNLOAD_MENU = 12;
	private static final int QUEUE_MENU = 13;
	private static final int PLAY_MENU = 14;
	private static final int RESUME_MENU = 15;
	private static final int PAUSE_MENU = 16;
	private static final int STOP_MENU = 17;
	
	private static final int DELETE_ALL_MENU = 18;
	private static final int DELETE_ONE_MENU = 19;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they form
	 * a separate id space from the menu groups.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Named preferences file holding only the shuffle and repeat modes as enum names; the list
	 * position and player state go to getPreferences instead.
	 */
	private static final String SHARED_PREFS_NAME = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * One toast reused by showToast, created on first use.
	 */
	private Toast toast = null;
	/**
	 * Switches for the context menu: they decide which sound and share entries
	 * buildItemContextMenu adds and are checked again when an entry is chosen. shareInActionBar
	 * decides whether the toolbar keeps its share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	
	/**
	 * Flipped on every blink tick; the tick shows the current time when it is true and hides it
	 * otherwise.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from task callbacks
	 * run on the main thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * Builds each managed dialog once. The info dialog's inflated view is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
	 * cancel both clear showingTrackInfo so a closed dialog is not refilled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
				
			builder = new AlertDialog.Builder(this);
			dialog = builder.a()
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
			
		// Indeterminate progress dialog shown while details load. Cancelling it cancels the
		// running task, forgets the pending item and removes the dialog, so the next request
		// builds it again. With no task running, the cancel only dismisses it.
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	
	/**
	 * Called from the fetch callbacks with the result. The pending fields are cleared at once, and
	 * the dialog work is posted to the handler. There the progress dialog is removed, the fields
	 * are filled by applyTrackInfo and the scroll is reset. Showing TRACK_INFO_DIALOG then makes
	 * onPrepareDialog copy the fields into the views.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					
					showDialog(TRACK_INFO_DIALOG);
					
					isNewBadHtml(item.path);
				}
			});
		}
	}
	
	// Used by TrackInfoDialogListener and ShowAudioTrackInfoRunnable; onPrepareDialog fills the view.
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}
	
	/**
	 * Resets only the saved scroll offset; the text fields keep their last values.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	void refreshTrackInfoView() {
	}
	
	/**
	 * <code>isNewBadHtml</code> checks whether the stream path differs from the last
	 * one whose status page could not be parsed into metadata.
	 * @param path stream path to check.
	 * @return <code>true</code> if this path is not the last bad one; otherwise,
	 * <code>false</code>.
	 */
	private boolean isNewBadHtml(String path) {
		// A null path gives false; while lastBadHtml is still null, any non-null path gives true.
		return path != null && !path.equals(lastBadHtml);
	}
	
	/**
	 * Fills the dialog fields from an item and optional metadata. Null metadata, or the shared
	 * StreamMetadata.empty() object compared by reference, gives just the item title and no status
	 * text. Otherwise a non-empty stream title follows after a blank line: title "Track" with
	 * stream title "Live" gives "Track", two line separators, then "Live". The status text becomes
	 * five lines: online or offline, current and unique listeners, peak, maximum and bitrate.
	 */
	private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
		String lineSeparator = System.getProperty("line.separator");
		if (metadata != null && metadata != StreamMetadata.empty()) {
			if (metadata.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A metadata.status of zero selects the offline line; any other value selects online.
			trackInfoShoutcast = 
				(metadata.status != 0 
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)
				) + lineSeparator +
				getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
				getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
				getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked here, so their sections stay hidden in the dialog;
		// the description comes straight from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Runs before each showing of a managed dialog. For the info dialog it copies the trackInfo
	 * fields into the views. For the progress dialog it is where the fetch starts, so every
	 * showDialog(GETTING_TRACK_INFO_DIALOG) launches one request for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// Each section below follows one pattern: when the field is non-empty, its heading,
			// divider line and text become visible and the text is set; otherwise all three are
			// GONE. Every lookup is null-checked, so the layout may leave any of these views out.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View view;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title still shows a fixed "no title" string instead of hiding the
					// title view.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				view = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) view.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description has been laid out;
						// a direct scrollTo would run against the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (view != null) view.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Copied to a final local so the callbacks below keep this item even if the field is
			// cleared by a cancel or replaced by a new request before they run.
			final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
			if (pendingTrackInfoItem != null) {
				// Live streams are looked up through their HTML status page with
				// HtmlTrackInfoTask. When the path matches the last bad one, the dialog is shown
				// at once with empty metadata instead, giving title and description only.
				if (pendingTrackInfoItem.type.isLiveStream()) {
					if (isNewBadHtml(pendingTrackInfoItem.path)) {
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(new HtmlTrackInfoTask.HtmlTrackInfoCallbacks() {
							@Override
							public void htmlTrackInfoReady(StreamMetadata metadata) {
								// A result that is null or the empty metadata object counts as
								// failure: the path is remembered in lastBadHtml and a toast names
								// the track.
								if (metadata != null && metadata != StreamMetadata.empty()) {
									showTrackInfo(pendingTrackInfoItem, metadata);
								} else {
									// This stream's status page gave nothing, so it is not fetched again.
									lastBadHtml = pendingTrackInfoItem.path;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(GETTING_TRACK_INFO_DIALOG);
												
												Toast.makeText(Audio164089.this,
													getString(R.string.unable_to_get_track_info, pendingTrackInfoItem.title),
													Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{pendingTrackInfoItem.path});
					} else {
						showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
					}
				} else {
					this.pendingTrackInfoItem = pendingTrackInfoItem;
					// Shared by the asset and the stream task. A result goes to showTrackInfo.
					// onError clears the pending state, then on the main thread removes the
					// progress dialog and shows an error toast with the track title.
					StreamTrackInfoTask.StreamTrackInfoCallbacks listener = new StreamTrackInfoTask.StreamTrackInfoCallbacks() {
						@Override
						public void streamTrackInfoReady(StreamMetadata metadata) {
							showTrackInfo(pendingTrackInfoItem, metadata);
						}
						
						@Override
						public void onError() {
							trackInfoTask = null;
							Audio164089.this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										
										Toast.makeText(Audio164089.this,
											getString(R.string.error_getting_track_info, pendingTrackInfoItem.title),
											Toast.LENGTH_LONG)
										.show();
									}
								});
							}
						}
					};
					// Bundled tracks are opened from the assets, with the playlist folder as
					// prefix when it is set: folder "music" and path "a.mp3" give "music/a.mp3".
					// An IOException from openFd ends the request the same way as onError.
					if (pendingTrackInfoItem.isAsset()) {
						AssetFileTask task = new AssetFileTask(listener);
						trackInfoTask = task;
						try {
							String assetPath = pendingTrackInfoItem.path;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										Toast.makeText(Audio164089.this,
											getString(R.string.error_getting_track_info, pendingTrackInfoItem.title),
											Toast.LENGTH_LONG)
										.show();
									}
								});
							}
						}
					} else {
						// Any other item is read from its path by StreamTrackInfoTask.
						StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{pendingTrackInfoItem.path});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Audio164089.this, R.string.error_track_does_not_exist,
								Toast.LENGTH_LONG)
							.show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Adds the options menu and adjusts it: share is pinned to the action bar or removed, and
	 * refresh is kept only when needRefreshAction is set. A spinner requested before the menu
	 * existed is started here, once refreshItem has been found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInActionBar) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
		
	}
	
	/**
	 * Checks the radio items of the shuffle and repeat submenus from the persisted preferences
	 * each time the menu opens, so they follow changes made with the indicator buttons. A repeat
	 * mode outside the three known ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.PlaylistMode mode = loadShuffleMode();
				MenuItem item = shuffleSubMenu.findItem(
					mode == Playlist.PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int itemId;
				switch (mode) {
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
				MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Share text comes from the first source that has one. A prepared service gives its now
		// playing text in "listening to", unless that text equals the "no track" string, with the
		// path appended for web links. Without one, the playlist's current item goes through
		// buildNowPlayingText. An empty result falls back to "listening to" plus the app name.
		case R.id.share:
			String npText = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					npText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebLink()) {
					if (npText.length() > 0) npText = npText + " ";
					npText = npText + currentItem.path;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				npText = buildNowPlayingText(currentItem);
			}
			if (npText.length() == 0) {
				npText = getString(R.string.listening_to, ThemeHelper.getAppName(Audio164089.this, themeId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, npText);
			startActivity(intent);
			handled = true;
			break;
		// Stop is sent as a service intent using the service's own stop action and class, not as a
		// direct call.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					Audio164089.this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		// The list position is saved first; after the expansion, refreshPlaylistView scrolls back
		// to the stored index.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		// The repeat items count as handled only with a playlist present; otherwise they fall
		// through to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// Answered with a "no current track" toast in every case.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the screen, restores saved state and starts getting a playlist. The managed dialogs
	 * are not reopened here; the restored dialog state only picks the maximum age of a playlist
	 * load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio164089_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id from the inflated layout instead of replacing it with
			// the stub's.
			viewStub.setInflatedId(View.NO_ID);
			// Inflating the stub places the music controls; if nothing comes back, the stub is
			// hidden.
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are cached in fields, which updatePlayPauseButtons reuses; the other
		// buttons are looked up once. Each button found reports to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
		// The layout manager is kept in a field so savePlaylistState and refreshPlaylistView can
		// read and restore the first visible row.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the theme id as not resolved yet.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		
		boolean showTrackInfo = false;
		// Restores the fields saved by onSaveInstanceState under the same keys, and a restored
		// title is shown right away. The key "LastBad7Html" must stay spelled identically in both
		// places.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		needsPlaylistRestore = false;
		// When the playlist manager is idle, an expandable playlist is requested from it. A plain
		// one is built at once from the four resource arrays with the persisted shuffle and repeat
		// modes. While the manager is still loading or expanding, no new request is made; its
		// result reaches PlaylistManagerReceiver after onStart registers it.
		if (!Audio164089_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio164089_track_types,
				R.array.Audio164089_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 0 ms when track info must be shown, otherwise one day.
				requestPlaylistLoad(showTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio164089/playlist_635825_592877_164089";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
					R.array.Audio164089_track_files,
					R.array.Audio164089_track_titles,
					R.array.Audio164089_track_descriptions,
					R.array.Audio164089_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playlistMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state the expandable flag is recomputed, since nothing restored it;
			// with saved state the restored values stand.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio164089_track_types,
					R.array.Audio164089_track_files);
			}
			// A spinner is shown while the manager expands, so the refresh action shows work in
			// progress after recreation.
			if (Audio164089_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.addContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors read colours from the toolbar theme until
		// onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemSelected(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}
	
	/**
	 * Moves the playlist to position. Only with a connected service and an adapter item there, it
	 * hands the playlist to the service and sends a play intent with the track index. Clearing
	 * trackTitleView makes the next updateSeekBar re-read the now playing text. If the service is
	 * not bound yet, the same intent binds it; otherwise the seek bar is refreshed now. Without a
	 * service only the index moves.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null
			? ((AudioListAdapter)adapter).getItem(position)
			: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeOnStart(false);
			Intent intent = new Intent(
				audioService.getPlayAction(), null,
				Audio164089.this,
				audioService.getClass());
			intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX", position);
			startService(intent);
			
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Builds the long-press menu for one row. Group ids name the action and item ids carry the
	 * track index, which onContextItemSelected reads back. An invalid index gets no entries; a
	 * valid index without an item gets a generic header and no info entry.
	 */
	@Override
	public void buildItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(TRACK_INFO_MENU, trackIndex, NO_MENU, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, as reported by hasPhoneService.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(RINGTONE_MENU, trackIndex, NO_MENU, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_MENU, trackIndex, NO_MENU, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_MENU, trackIndex, NO_MENU, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU, trackIndex, NO_MENU, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Formats an item for sharing inside the "listening to" string. A title gains its non-empty
	 * artist, album and year in parentheses, comma-separated: title "A", artist "B", album "C"
	 * gives "A (B, C)", and title "A" with only album "C" gives "A (C)". Web links get their path
	 * appended after a space. Without a title the path is used, and without either the inner text
	 * is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isWebLink()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.path;
				}
			} else {
				String path = item.path;
				if (path != null && path.length() > 0) {
					text = item.path;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Shows play or pause, not both. Playing counts only when the service is playing this screen's
	 * playlist, so playback of another playlist leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Sets the control tints. The active colour is the argument, or the toolbar theme's control
	 * colour for -1. The inactive colour is derived from the active one through the toolbar theme,
	 * and equals it when no toolbar theme is set. Shuffle and repeat start in the inactive tint
	 * until updateShuffleIndicator and updateRepeatIndicator recolour them.
	 */
	private void applyToolbarColors(int color) {
		// -1 means the active color is taken from the toolbar theme
		if (color == -1) {
			final int themeResId = ThemeColors.getAttrResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeColors.getControlColor(ThemeColors.loadTheme(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		final int toolbarThemeResId = ThemeColors.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeColors.getInactiveControlColor(ThemeColors.loadTheme(this, toolbarThemeResId), activeColor);
		}
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * A primary colour of -1 leaves the control bar background alone; the text colour is passed
	 * on, where -1 again means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	
	/**
	 * The item id is the track index set by buildItemContextMenu; -1 and unknown groups go to the
	 * base class. The sound entries first need the write-settings grant, then the storage
	 * permission, before setRingtoneFromItem runs.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;
		if (id != -1) {
			switch (item.getGroupId()) {
			// Setting the pending item and showing the progress dialog starts the fetch in
			// onPrepareDialog.
			case TRACK_INFO_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case RINGTONE_MENU:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(RINGTONE_MENU, id);
					} else {
						requestWriteSettingsPermission(RINGTONE_MENU, id);
					}
				}
				break;
			case NOTIFICATION_MENU:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(NOTIFICATION_MENU, id);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_MENU, id);
					}
				}
				break;
			case ALARM_MENU:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(ALARM_MENU, id);
					} else {
						requestWriteSettingsPermission(ALARM_MENU, id);
					}
				}
				break;
			// Sharing a single track uses buildNowPlayingText for that item, with the app name as
			// fallback; a missing item or playlist gives an error toast instead of a share.
			case SHARE_MENU:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String npText = buildNowPlayingText(audioItem);
							if (npText.length() == 0) {
								npText = getString(R.string.listening_to, ThemeHelper.getAppName(Audio164089.this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, npText);
						} else {
							Toast.makeText(Audio164089.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio164089.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			// Downloads are skipped for live streams and items that are not downloadable. With the
			// cache service bound the call is direct; otherwise a DOWNLOAD intent starts
			// AudioCacheService with the path and an AUTOPLAY flag, true here and false for
			// DOWNLOAD_MENU.
			case DOWNLOAD_AND_PLAY_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(audioItem.path, false, true);
						} else {
							Intent intent = new Intent(
								"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",
								audioItem.path);
							intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY",
								true);
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream())
					{
						if (cacheService != null) {
							cacheService.download(audioItem.path, false, false);
						} else {
							Intent intent = new Intent(
								"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",
								audioItem.path);
							intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;
			// Calls cancelDownload for the item's path; this needs the cache service bound.
			case QUEUE_MENU:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.path);
					}
				}
				break;
			case PLAY_MENU:
				playTrack(id);
				break;
			case RESUME_MENU:
				playTrack(id);
				break;
			// Pause and stop act only when the chosen track is the current one of the service's
			// playlist, and reset the resume position first.
			case PAUSE_MENU:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						Intent intent = new Intent(
							audioService.getPauseAction(), null,
							Audio164089.this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP_MENU:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						Intent intent = new Intent(
							audioService.getStopAction(), null,
							Audio164089.this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
			// With the service connected, resets the track's saved progress to 0 in the cache; for
			// the current track the service also seeks to the start. The list is redrawn when
			// anything changed.
			case DELETE_ALL_MENU:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
					boolean updateLayout = false;
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						updateLayout = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(id), 0);
						updateLayout = true;
					}
					if (updateLayout) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the item's cached file, directly or through a DELETE intent to
			// AudioCacheService when the cache service is not bound.
			case DELETE_ONE_MENU:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.path);
						} else {
							Intent intent = new Intent(
								"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.FROM_URI",
								audioItem.path);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * On return from the write-settings screen, a pending sound request with the grant now in
	 * place continues to the storage permission step; without the grant the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write-settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes here are the menu groups passed by setAsSoundWithPermission. A grant sets the
	 * matching sound for pendingPermissionTrack, and a denial does nothing. Both pending fields
	 * are reset afterwards for every code, including ones handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_MENU:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_MENU:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_MENU:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Reads the player type, binds the audio service unless a bind is done or pending, binds the
	 * cache service, and registers each of the three receivers not yet registered; onStop undoes
	 * each step. The final seek bar refresh only disables it while no service is connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.START",
				null, Audio164089.this,
				AudioService.class);
			intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	/**
	 * Saves what onCreate reads back, under the same keys. The scroll offset is taken from the
	 * live dialog view only while the info dialog is showing, and the pending item is stored only
	 * when set.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Stores the list position, playback state and current track on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaylistState();
		
		configChanging = false;
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. The cache
	 * task is cancelled before the cache service is unbound. The audio service is unbound even if
	 * only a bind was pending, and the receivers are unregistered. Cached views are dropped so
	 * they are found again after a restart, which also ends the progress updater's loop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio164089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		// Also while the bind is pending or after a disconnect
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}
	
	/**
	 * Cancels any running detail fetch, forgets the pending item and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		
	}
	
	/**
	 * The text is kept in statusText, which is saved with the instance state and compared with the
	 * "no track" string by the service receiver.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
	
	@Override
	protected void onUserLeaveHint() {
		
	}
	
	/**
	 * Routes the control bar buttons. Play hands the playlist to the service and sends its current
	 * index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(), null,
						Audio164089.this,
						audioService.getClass());
					intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(), null,
						Audio164089.this,
						audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(), null,
						Audio164089.this,
						audioService.getClass());
					startService(intent);
				}
				
			} else if (id == R.id.prev) {
				
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local index moves and the list is redrawn. A true
				// isPlayingCurrentPlaylist also means audioService is non-null.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
						audioService.getPrevAction(), null,
						Audio164089.this,
						audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio164089.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(), null,
						Audio164089.this,
						audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio164089.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between sequential and shuffle, starting from the persisted
				// mode, with a toast.
				Playlist.PlaylistMode mode;
				mode = loadShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
				Playlist.RepeatMode mode;
				mode = loadRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * For an expandable playlist the manager's stored status picks the next step; any other status
	 * starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio164089_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reloads a saved playlist with a one-day max age. An expanded
				// status triggers a fresh expansion.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both install the manager's
	 * playlist with the persisted modes, sync the service's position, redraw and refresh the
	 * indicators. LOADED also saves it back and updates the seek bar; EXPANDED hides the spinner.
	 * NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service's playlist
				// with the one shown until now: the service gets the new list only if it had none
				// or was on the old one.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				// The loaded playlist is given the persisted modes, so modes stored in the file do
				// not override the current shuffle and repeat choices.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadShuffleMode();
				Playlist resultPlaylist = Audio164089_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the time display starts blinking
					// again.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadShuffleMode();
				Playlist resultPlaylist = Audio164089_PlaylistManager.getCurrentPlaylist();
				if (resultPlaylist != null) {
					playlist = resultPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches here. The status extra names a PlaylistStatus
				// constant; valueOf throws IllegalArgumentException for any other name. An
				// expansion error hides the spinner.
				String statusName = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON file, passing age as the maximum age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long age) {
		Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.LOAD",
			null, this,
			Audio164089_PlaylistManager.class);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", "Audio164089_playlist.json");
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * index saved by savePlaylistState, or 0 if none. When needsPlaylistRestore is set and the
	 * service is stopped, or paused on another playlist, track 0 is played.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio164089));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)(recyclerView.getAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (needsPlaylistRestore && playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
				needsPlaylistRestore = false;
			}
		}
	}
	
	/**
	 * Reads the persisted repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException
	 * for an unknown stored name. The fallback chain (playlist, then service, then OFF) runs only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
			Audio164089.SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString(
				Audio164089.REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same scheme for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlaylistMode loadShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences(
			Audio164089.SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString(Audio164089.PLAYLIST_MODE_PREF,
				Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its current track. A
	 * service holding a different playlist altogether gets nothing. A service list that is sameAs
	 * the shown one skips the index search. Otherwise the service list's current index is used
	 * while it still points at the service's current item; if not, the new list is searched by
	 * item, then by path. An index isValidIndex rejects leaves the new list's index unchanged.
	 * this.playlist is the field, which callers set to this same object first.
	 */
	private void applyPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareStorage();
				if (!servicePlaylist.sameAs(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int playlistCurrentIndex = servicePlaylist.getCurrentIndex();
					if (playlistCurrentIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(playlistCurrentIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							playlistCurrentIndex = playlist.indexOf(serviceItem);
							if (playlistCurrentIndex == -1) {
								playlistCurrentIndex = playlist.indexOfPath(serviceItem.path);
							}
						} else {
							playlistCurrentIndex = -1;
						}
					}
					if (playlist.isValidIndex(playlistCurrentIndex)) {
						playlist.setCurrentIndex(playlistCurrentIndex);
					}
				}
				// The new list takes over the service's playback state, so rows can show it.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * The playlist travels to the manager through its static setCurrentPlaylist, set before the
	 * SAVE intent, which carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.SAVE",
			null, this,
			Audio164089_PlaylistManager.class);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", "Audio164089_playlist.json");
		Audio164089_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Writes to this activity's private preferences; commit is synchronous, so the values are
	 * stored when this returns.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Returns NO_POSITION when no row is fully visible, which is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor preferencesEditor = preferences.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						preferencesEditor.putString("playerState", playlist.playbackState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Sets the mode on both the shown playlist and the service's, shuffling for SHUFFLE. The
	 * service's list is shuffled only when no local playlist exists or hasSameOrder reports a
	 * different order. The mode is then drawn, persisted and announced when a message is given.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist()
			: null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null
				? !servicePlaylist.hasSameOrder(playlist)
				: true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(
			Audio164089.SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(Audio164089.PLAYLIST_MODE_PREF, mode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the playlist, redraws the indicator, persists the
	 * mode name and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(
			Audio164089.SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(Audio164089.REPEAT_MODE_PREF, mode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE only
	 * switches to the active tint and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeColors.resolveColor(Audio164089.this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * True only when the service is connected and its playlist is the same as the shown one, so a
	 * true result also guarantees audioService is non-null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A device without a TelephonyManager counts as having phone service; one reporting
	 * PHONE_TYPE_NONE does not.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Below API 23 this reports true; from API 23 it reflects the user's grant, which
	 * requestWriteSettingsPermission asks for.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}
	
	/**
	 * Second step of setting a sound. The request is stored first so the permission result can
	 * finish it. Without the storage permission, the system request is made directly, or after a
	 * confirmation dialog when a rationale should be shown; Cancel or back clears the request.
	 * With the permission, the sound is set now and the request cleared.
	 */
	private void setAsSoundWithPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(
			Audio164089.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio164089.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				Audio164089.this.showConfirmDialog(Audio164089.this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is read when the button is pressed. It is the
								// menu group stored in setAsSoundWithPermission, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions(Audio164089.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
					
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio164089.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {
			case RINGTONE_MENU:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_MENU:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_MENU:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * First step of setting a sound. OK opens the system write-settings screen for this package
	 * with request code 50, answered in onActivityResult; Cancel or back clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
						
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone; each failure
	 * shows its own toast. Otherwise SetRingtoneService is started with the item, the playlist
	 * folder and the type.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex)
					? playlist.getItem(trackIndex)
					: null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio164089.this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio164089.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio164089.this, SetRingtoneService.class);
						intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio164089.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio164089.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio164089.this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Human-readable name of a RingtoneManager type for toasts. Placing default first does not
	 * change matching; any type other than the three throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String eventType;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		case RingtoneManager.TYPE_RINGTONE:
			eventType = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			eventType = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			eventType = getString(R.string.alarm_sound);
			break;
		}
		return eventType;
	}
	
	/**
	 * A single toast is reused, so each new message replaces the text of the last one instead of
	 * stacking up separate toasts; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers the dialog being cancelled, such as with back.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Starts an expansion by the playlist manager. The manager gets, through its static setter, a
	 * playlist built with id, source, modes and class name but without the resource arrays. The
	 * intent carries the track array resource ids and the file name. SAVE_AFTER_EXPANDING asks the
	 * manager to save the result. The spinner is hidden again by EXPANDED, an expansion error or
	 * onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.Audio164089.PlaylistManager.action.EXPAND",
			null, getApplicationContext(),
			Audio164089_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio164089/playlist_635825_592877_164089";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		
		Audio164089_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164089_track_files);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164089_track_titles);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164089_track_descriptions);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164089_track_types);
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.FILENAME", "Audio164089_playlist.json");
		intent.putExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		
		startService(intent);
		showRefreshProgress();
	}
	
	/**
	 * With the menu not built yet, the request is remembered in startProgressWhenReady and
	 * honoured by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears a remembered request, so a spinner asked for earlier is not started later.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Last text shown as the track title, kept for recreation and for the checks against the "no
	 * track" string.
	 */
	private String statusText;
	
	/**
	 * Looks the time view up once and reuses it; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}
	
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * Looks the seek bar up again on each call, since onStop drops it. It is enabled only while
	 * the service plays this playlist. For a prepared track the maximum is the duration and the
	 * progress the position, with -1 from either shown as "0:00". While playing, progressUpdater
	 * is scheduled one second out. User drags update the time text and seek only while this
	 * playlist is current.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only after trackTitleView was dropped, as
					// playTrack and onStop do; otherwise the shown title is kept.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Polls the service once a second while it plays, moving the seek bar and time text; it stops
	 * rescheduling when playback stops, the service is gone or onStop has dropped the seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Blinks the current time while paused: each tick flips its visibility. The receiver's
	 * handlers that stop it also set the view visible, so it is not left hidden.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Handles playback broadcasts only while the service plays this screen's playlist and ignores
	 * them otherwise. A state change updates title, buttons, seek bar and blinking, then redraws
	 * the list so rows show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED".equals(action)) {
					String status = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.STATE");
					intent.getIntExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(status)) {
					// Preparing shows the new title, the pause button and a zeroed time before the
					// track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped zeroes the seek bar and time, shows play and blanks the title unless
					// it already reads "no track".
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED".equals(action)) {
					// A reported position moves the seek bar and time text at once, without
					// waiting for the next poll.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra(
							"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the "no track" string. Non-empty text is blanked while
					// the service is stopped and the title does not already read "no track",
					// matching the Stopped handling.
					String text = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if (!"com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR".equals(action)) {
					// Only ERROR reaches this branch, and its message replaces the title.
					String message = intent.getStringExtra("com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * On connection, takes the service from the binder, refreshes the seek bar and resumes
	 * blinking if paused. Then it reconciles playlists: an empty service gets this playlist, and a
	 * service on the same playlist makes this screen adopt the service's object so index and order
	 * are shared. A service on another playlist is left alone. The indicators are redrawn from the
	 * persisted modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setResumeOnStart(false);
					AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
					if (audioListAdapter != null) {
						audioListAdapter.setPlaylist(servicePlaylist);
					}
				}
				if (needsPlaylistRestore) {
					playTrack(0);
					needsPlaylistRestore = false;
				}
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}
		
		// Only serviceBound is cleared; audioService keeps its last reference, and bindRequested
		// stays set so onStop still unbinds.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connection, asks the cache service to load this screen's cache file and starts a
	 * CacheStatusTask against it. On disconnection only the bound flag and cacheStore are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestLoad("Audio164089_cache.dat");
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio164089.this;
			cacheStatusTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
		
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with files and playback off the main thread and tells onPostExecute
	 * whether the list must be redrawn. activity must be set before execute, as cacheConnection
	 * does.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio164089 activity;
		
		@Override
		protected final Object doInBackground(Object[] inputArrayObjects) {
			boolean updateNeeded = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags come from NetworkUtils. When keepDownloads is false, fileExists below
				// is false, so every entry marked downloaded is marked not downloaded.
				final boolean keepDownloads = NetworkUtils.canStream();
				final boolean autoDownload = NetworkUtils.canDownload();
				if (activity.audioService != null) {
					final boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Matched against the service's current item only when it plays this playlist;
					// otherwise isCurrent is computed against AudioItem.empty().
					final AudioItem currentAudioItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						// Checked for each track, so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.path;
							final boolean isCurrent = audioItem.matches(currentAudioItem);
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.downloaded) {
									boolean fileExists = keepDownloads && activity.cacheService != null
										&& path != null && path.length() > 0
											&& new File(activity.cacheService.getPath(path)).exists();
									if (!fileExists) {
										activity.cacheService.setDownloaded(path, false);
										updateNeeded = true;
									}
								}
								CacheItem.CacheItemState status = cacheItem.state;
								// A queued entry is downloaded when autoDownload allows it. An
								// entry still marked playing or streaming is reset to STOPPED when
								// it is not the current track of this playlist.
								if (autoDownload && status == CacheItem.CacheItemState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.path, false, false);
									}
								} else if (status == CacheItem.CacheItemState.PLAYING ||
									status == CacheItem.CacheItemState.STREAMING)
								{
									if (!isPlayingCurrentPlaylist || !isCurrent) {
										activity.cacheService.setStatus(path, CacheItem.CacheItemState.STOPPED);
										updateNeeded = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheItemState.STREAMING);
										updateNeeded = true;
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheItemState.PLAYING);
										updateNeeded = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheItemState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded-file check runs.
					final int count = activity.playlist.size();
					for (int index = 0; index < count; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.path;
							if (activity.cacheService.contains(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.downloaded) {
									boolean fileExists = keepDownloads && activity.cacheService != null
										&& path != null && path.length() > 0
											&& new File(activity.cacheService.getPath(path)).exists();
									if (!fileExists) {
										activity.cacheService.setDownloaded(path, false);
										updateNeeded = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updateNeeded);
		}
		
		/**
		 * Redraws the list when something changed, unless the task was cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateNeeded = (Boolean)result;
			if (!isCancelled()) {
				if (updateNeeded && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
}
