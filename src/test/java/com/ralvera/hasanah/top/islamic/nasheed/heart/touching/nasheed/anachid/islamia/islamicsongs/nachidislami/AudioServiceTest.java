/*
 * Gets the AudioService instance through the binder that onBind returns, hands it the Audio164079
 * playlist, and then sends it control intents through onStartCommand as the screens would, idling
 * the main looper after each. A receiver registered with the screen's action filter records every
 * broadcast, which states() and last() read back. The media info provider logs each data source
 * and makes every track last 1000 ms with no preparation delay, so idling 1000 ms plays one track
 * to its end.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService bound and started with the screens' intents, playing the Audio164079 screen's
 * playlist. Robolectric's media player decodes every source as a one-second track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami";
    private static final String STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    private static final String ERROR = PKG + ".broadcast.ERROR";
    /**
     * A sentinel distinct from every track index; send() then adds no TRACK_INDEX extra.
     */
    private static final int NO_INDEX = -2;

    private Application app;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> received = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each source the player prepares is recorded, so a test can check which path was handed
        // to the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        // The screen's receiver filter
        IntentFilter filter = new IntentFilter(STATE_CHANGED);
        filter.addAction(NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(POSITION_CHANGED);
        filter.addAction(TRACK_CHANGED);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Bound as the screen binds it, then handed the screen's playlist
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
        // The binder holds a reference to the service, and the test uses that instance for every
        // call below.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio164079_track_files,
                R.array.Audio164079_track_titles, R.array.Audio164079_track_descriptions,
                R.array.Audio164079_track_types).build();
        service.setPlaylist(playlist);
        // Every test starts from position zero with resume-on-start off, and must begin in the
        // Stopped state.
        service.resumePosition = 0;
        service.setResumeOnStart(false);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void playRequestPlaysTheTrackAndAnnouncesIt() {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // "Noon" is the title of track 1 in the screen's resource arrays.
        assertEquals("Noon", service.getNowPlayingText());
        assertEquals("Noon", last(NOW_PLAYING_TEXT_CHANGED).getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
        assertNotNull(last(TRACK_CHANGED));
        assertEquals(1000, service.getDuration());
        assertEquals(false, service.isStreaming());
    }

    @Test
    public void pauseResumesOnPlayAndStopClearsTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), NO_INDEX);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        AudioItem paused = last(STATE_CHANGED).getParcelableExtra(PKG + ".extra.CURRENT_ITEM");
        assertTrue(playlist.getItem(0).matches(paused));

        // The play button sends the current index: the paused track goes on without preparing
        received.clear();
        send(service.getPlayAction(), 0);
        // Playing the paused index resumes it, so no Preparing state is announced.
        assertEquals(Arrays.asList("Playing"), states());

        send(service.getStopAction(), NO_INDEX);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // After a stop, position and duration both report -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbours() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), NO_INDEX);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send(service.getPrevAction(), NO_INDEX);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // ONE_TRACK prepares track 2 again. ALL_TRACKS wraps from 2 to 0, so the list has three
        // tracks. OFF moves 0 to 1, and playing the last track to its end leaves index 2 stopped.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        received.clear();
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void seekBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        // 400 is within the 1000 ms track, so the broadcast and the position both report it
        // unchanged.
        service.seekTo(400);
        idle();

        assertEquals(400, last(POSITION_CHANGED).getIntExtra(PKG + ".extra.SEEK_POSITION", -1));
        assertEquals(400, service.getPosition());
    }

    @Test
    public void webTrackPlaysFromItsAddress() {
        AudioItem item = playlist.getItem(2);
        // No connection is made: the provider answers for any source. The last recorded source
        // shows the URL was passed to the player as given.
        item.path = "http://127.0.0.1:9/tone.mp3";
        item.type = AudioItem.TrackType.FILE;

        send(service.getPlayAction(), 2);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(item.path), sources.get(sources.size() - 1));
    }

    @Test
    public void assetMissingFromTheFolderReportsAnErrorAndStops() {
        // The track is in the assets root, not in this folder
        playlist.folder = "nowhere";
        send(service.getPlayAction(), 1);

        assertNotNull(last(ERROR).getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void decoderErrorWhilePlayingReportsAnErrorAndStops() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            // The error fires 500 ms into playback, so idling 500 ms reaches it while the track is
            // playing.
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        send(service.getPlayAction(), 0);
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertNotNull(last(ERROR));
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    /** Starts the service with an action as the screens do; NO_INDEX sends no track index. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex != NO_INDEX) {
            intent.putExtra(PKG + ".extra.TRACK_INDEX", trackIndex);
        }
        // The intent goes straight to onStartCommand, and the idle that follows delivers the
        // preparation and the broadcasts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void finishTrack() {
        // 1000 ms is the length the provider gives every track, so this plays exactly one track to
        // its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(PKG + ".extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the newest matching broadcast, or null when none was received.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
