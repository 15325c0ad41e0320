/*
 * Commands reach the service as intents in onStartCommand and as direct calls from bound screens.
 * PLAY, PREV and NEXT all end in playIndex, which moves the playlist's current index, loads the
 * track into a reused MediaPlayer and prepares it asynchronously. The player's callbacks then
 * carry playback on: onPrepared starts the track, onCompletion picks the next one by repeat mode,
 * and onError reports the failure and stops. Every state change goes through setState, which
 * copies the state into the shared Playlist for the list rows and broadcasts it to the app's own
 * receivers.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it to read its state
 * and hand it their playlist, start it with the play, pause, stop, previous and next actions, and
 * follow it through its broadcasts. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener
{
    /** The state names are sent as the STATE extra, so they must not change. */
    public enum PlaybackState
    {
        /**
         * Preparing lasts from playIndex until onPrepared; isPrepared() is false during it, so
         * position, duration and seeks are unavailable.
         */
        Stopped, Preparing, Playing, Paused
    }

    /**
     * The constants are private; screens build their command intents from the get...Action
     * methods.
     */
    private static final String ACTION_PLAY = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.STOP";
    private static final String ACTION_PREV = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.PREV";
    private static final String ACTION_NEXT = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.audio.action.NEXT";

    /**
     * TRACK_INDEX and PLAYER_TYPE are read from PLAY intents; the other extras are only written
     * into broadcasts.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.CURRENT_ITEM";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.extra.ERROR_MESSAGE";

    /**
     * Every broadcast goes out through broadcast(), so each one is tied to this package.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.broadcast.ERROR";

    /** The ms at which the next prepared track starts; cleared once used. */
    public int resumePosition;

    /** Created with the first track and reused for the next ones. */
    private MediaPlayer player;
    /**
     * Only setState writes it, which keeps the broadcasts and the playlist's copy in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** The very object a screen handed over, shared with that screen. */
    private Playlist playlist;
    /** The track loaded in the player; it stays after a stop. */
    private AudioItem currentItem;
    /** Null until a screen sets it; the playlist's mode applies until then. */
    private Playlist.RepeatMode repeatMode;
    /**
     * Kept from the last PLAY intent that carried it and echoed in every STATE_CHANGED broadcast;
     * nothing else here reads it.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder around this same instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action and simply returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;

        if(ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 stands for no index given; play() then uses the playlist's current index.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if(ACTION_PAUSE.equals(action))
            pause();
        else if(ACTION_STOP.equals(action))
        {
            stop();
            // Bound screens keep the service alive; otherwise it ends here.
            stopSelf();
        }
        else if(ACTION_PREV.equals(action))
        {
            // Unlike PLAY, previous and next always reload the track, even when the service is
            // paused on it. If the index the playlist lands on is not valid, playIndex falls back
            // to the first track.
            if(playlist != null && playlist.size() != 0)
            {
                playlist.previous();
                playIndex(playlist.getCurrentIndex());
            }
        }
        else if(ACTION_NEXT.equals(action))
        {
            if(playlist != null && playlist.size() != 0)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                playIndex(playlist.getCurrentIndex());
            }
        }

        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The player is released before the final state change. A Stopped broadcast is sent only
        // when playback was still active, and none follows an earlier stop().
        if(player != null)
        {
            player.release();
            player = null;
        }
        if(state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Keeps the given object itself; what is playing goes on playing. */
    public void setPlaylist(Playlist playlist)
    {
        // The new playlist's playbackState is only written at the next setState, so it may show an
        // older state until then.
        this.playlist = playlist;
    }

    /** The screens always pass false: binding alone never starts or moves playback. */
    public void setResumeOnStart(boolean resumeOnStart)
    {
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Precedence: the mode set on the service, then the playlist's, then OFF;
        // setRepeatMode(null) hands control back to the playlist.
        if(repeatMode != null)
            return repeatMode;
        if(playlist != null && playlist.repeatMode != null)
            return playlist.repeatMode;
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
    }

    /** The play order is the playlist's own, so the mode is the playlist's. */
    public Playlist.PlaylistMode getPlaylistMode()
    {
        if(playlist != null && playlist.playlistMode != null)
            return playlist.playlistMode;
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Playing or paused: the player has a track with a position and a duration. */
    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the current track comes from the network rather than from the assets. */
    public boolean isStreaming()
    {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition()
    {
        // The isPrepared() guard also ensures player is non-null, since Playing and Paused are
        // only reached after playIndex created it.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when no track is prepared or the length is unknown. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** POSITION_CHANGED follows once the player has moved. */
    public void seekTo(int ms)
    {
        // Ignored while Preparing or Stopped; to start a track part-way, set resumePosition before
        // it finishes preparing.
        if(isPrepared())
            player.seekTo(ms);
    }

    /** The current track's title (its path if it has none), or no_track while stopped. */
    public String getNowPlayingText()
    {
        // The Stopped check hides the kept currentItem, so a stopped service shows no_track
        // although it still remembers the track.
        if(state != PlaybackState.Stopped && currentItem != null)
        {
            if(currentItem.title != null && currentItem.title.length() != 0)
                return currentItem.title;
            return currentItem.path;
        }
        return getString(R.string.no_track);
    }

    /**
     * A paused service resumes when asked for its current track (or for no track in
     * particular). Otherwise the track at index plays, or the playlist's current one, or the
     * first.
     */
    private void play(int index)
    {
        // An empty or missing playlist leaves the state alone and sends no broadcast.
        if(playlist == null || playlist.size() == 0)
            return;

        int requested = index == -1 ? playlist.getCurrentIndex() : index;
        // Example: paused on track 3 with current index 3, both play(-1) and play(3) call start()
        // and resume where playback paused, while play(4) loads track 4 afresh.
        if(state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(requested), currentItem))
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
            playIndex(requested);
    }

    private void pause()
    {
        // Only Playing can pause. A pause while Preparing is ignored, so the track still starts
        // when onPrepared runs.
        if(state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // reset() returns the player to idle for reuse rather than releasing it. currentItem is
        // kept, and Stopped is broadcast even if the state already was Stopped.
        if(player != null)
            player.reset();
        setState(PlaybackState.Stopped);
    }

    /** Makes index current (the first track if it is not valid) and starts loading it. */
    private void playIndex(int index)
    {
        // Example: index 7 in a five-track playlist plays track 0, and the playlist's current
        // index becomes 0.
        if(!playlist.isValidIndex(index))
            index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // The player is created on first use, with this service as every one of its listeners.
        // Later tracks reset the same player, which must happen before setDataSource can be called
        // again. The partial wake lock keeps the CPU running while it plays with the screen off.
        if(player == null)
        {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        else
            player.reset();

        // The state is Preparing before the broadcasts, since the screens read the now-playing
        // text when they hear of it.
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);

        try
        {
            if(item.isAsset())
            {
                // Asset tracks live under the playlist's folder: folder "audio" and path "a.mp3"
                // open "audio/a.mp3", and a null or empty folder opens the path as given.
                String folder = playlist.folder;
                String assetPath = (folder == null || folder.length() == 0) ? item.path : folder + "/" + item.path;
                // openFd only works for assets stored uncompressed in the package; a compressed
                // one throws and ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                try
                {
                    // The offset and length pick the track out of the package file. Closing afd
                    // right afterwards is allowed, since the player keeps its own reference to the
                    // file.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    afd.close();
                }
            }
            else
                player.setDataSource(item.path);

            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        }
        catch(Exception e)
        {
            // IOException for a missing or unreadable source; the player throws runtime
            // exceptions for sources it cannot take.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Reports the error, then stops. */
    private void fail(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        // ERROR goes out before stop(), so receivers hear of the error before the Stopped state.
        broadcast(intent);
        stop();
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // This copy is what AudioListAdapter reads to draw the current row's icon.
        if(playlist != null)
            playlist.playbackState = newState;

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem may be null here before any track was loaded.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // setPackage keeps the broadcast inside this app: receivers in other packages never get
        // it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // resumePosition applies to one prepared track only and is cleared here, so later tracks
        // start at 0. Its seek also triggers onSeekComplete and a POSITION_CHANGED broadcast.
        if(resumePosition > 0)
        {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK replays the track; otherwise the playlist's play order goes on, ALL_TRACKS wrapping
     * from its last track to its first and OFF stopping after its last.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // -1 means the play order has no next track, which ends in stop().
        int next = playlist != null ? playlist.nextIndex(getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) : -1;

        if(playlist == null || playlist.size() == 0)
            stop();
        else if(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
            playIndex(playlist.getCurrentIndex());
        else if(next != -1)
            playIndex(next);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // what and extra are the player's own codes, passed on as numbers in the message.
        fail("Playback error (" + what + ", " + extra + ")");
        // Handled: no completion follows.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports where the player actually landed, which may differ from the ms asked for.
        intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
        broadcast(intent);
    }
}
