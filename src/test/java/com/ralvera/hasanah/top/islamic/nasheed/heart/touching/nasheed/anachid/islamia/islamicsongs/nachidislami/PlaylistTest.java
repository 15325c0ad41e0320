/*
 * Checks Playlist and AudioItem directly, without services. screenPlaylist builds a playlist the
 * way a screen's onCreate does, from its four resource arrays. The tests then exercise row
 * contents, manual moves and wrapping, and shuffled play order against row order. They also cover
 * id equality versus object identity, track-type parsing, a Parcel round trip and time formatting.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Builds a screen's playlist the way its onCreate does. */
    private Playlist screenPlaylist(String id, int files, int titles, int descrs, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        builder = builder.fromResources(context, files, titles, descrs, types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = Audio164079.class.getName();
        return builder.build();
    }

    private Playlist first() {
        return screenPlaylist("Audio164079/playlist_635825_592877_164079", R.array.Audio164079_track_files,
                R.array.Audio164079_track_titles, R.array.Audio164079_track_descriptions,
                R.array.Audio164079_track_types);
    }

    private void assertScreen(Playlist playlist, int types, int files, String... titles) throws IOException {
        // The screens' type arrays hold no podcast row, so none needs expanding before play.
        assertFalse(Playlist.isExpandable(context, types, files));
        assertEquals(titles.length, playlist.size());
        // A new playlist has no current track until a move or setCurrentIndex.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        for (int i = 0; i < titles.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            assertFalse(item.isWebLink());
            // No screen sets a folder, so AudioService opens the asset from the root.
            context.getAssets().open(item.path).close();
        }
        // An index past the end gives null rather than throwing.
        assertNull(playlist.getItem(titles.length));
    }

    @Test
    public void eachScreenBuildsItsPlaylistFromItsArrays() throws IOException {
        Playlist first = first();
        assertEquals("Audio164079/playlist_635825_592877_164079", first.id);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, first.source);
        assertEquals(Audio164079.class.getName(), first.className);
        assertScreen(first, R.array.Audio164079_track_types, R.array.Audio164079_track_files,
                "Dawn", "Noon", "Dusk");
        assertScreen(screenPlaylist("Audio164086/playlist_635825_592877_164086", R.array.Audio164086_track_files,
                R.array.Audio164086_track_titles, R.array.Audio164086_track_descriptions,
                R.array.Audio164086_track_types), R.array.Audio164086_track_types, R.array.Audio164086_track_files,
                "Spring", "Summer", "Autumn");
        assertScreen(screenPlaylist("Audio164089/playlist_635825_592877_164089", R.array.Audio164089_track_files,
                R.array.Audio164089_track_titles, R.array.Audio164089_track_descriptions,
                R.array.Audio164089_track_types), R.array.Audio164089_track_types, R.array.Audio164089_track_files,
                "River", "Hill", "Valley");
    }

    @Test
    public void manualMovesWrapAtBothEndsWhateverTheRepeatMode() {
        // Every repeat mode is tried, since manual moves must wrap even with repeat OFF.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = first();
            playlist.repeatMode = mode;
            // From no track, previous goes to the last row, 2. Next from 2 wraps to 0, previous
            // from 0 wraps to 2, then steps back to row 1, Noon.
            playlist.previous();
            assertEquals(2, playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceMode.MANUAL);
            assertEquals(0, playlist.getCurrentIndex());
            playlist.previous();
            assertEquals(2, playlist.getCurrentIndex());
            playlist.previous();
            assertEquals("Noon", playlist.getCurrentItem().title);
            assertTrue(playlist.isCurrentIndex(1));
        }
        Playlist none = new Playlist.PlaylistBuilder(context).build();
        // With no rows, both moves leave the index at -1 and there is no current item.
        none.next(Playlist.AdvanceMode.MANUAL);
        none.previous();
        assertEquals(-1, none.getCurrentIndex());
        assertNull(none.getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheRowsAndMovesFollowThePlayOrderOnlyInShuffleMode() {
        Playlist sequential = first();
        Playlist playlist = first();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        do {
            playlist.shuffle();
            // Shuffling changes only the play order, so the current row object stays current.
            assertSame(current, playlist.getCurrentItem());
        } while (playlist.hasSameOrder(sequential));
        assertTrue(playlist.shuffled);
        for (int i = 0; i < sequential.size(); i++) {
            // Row i keeps its uri, so the rows themselves were not reordered.
            assertEquals(sequential.getUri(i), playlist.getUri(i));
        }

        // From no track, next goes through the play order once, then wraps; previous goes back.
        playlist.setCurrentIndex(-1);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        // The loop above forced a play order unlike the rows, so three nexts visit each row once
        // but not as 0, 1, 2.
        assertNotEquals(Arrays.asList(0, 1, 2), order);
        // nextIndex(false) gives -1 after the last play position, while a manual next wraps to
        // order[0]; from there previous wraps to order[2], then steps to order[1].
        assertEquals(-1, playlist.nextIndex(false));
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals((int)order.get(0), playlist.getCurrentIndex());
        playlist.previous();
        assertEquals((int)order.get(2), playlist.getCurrentIndex());
        playlist.previous();
        assertEquals((int)order.get(1), playlist.getCurrentIndex());

        playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // Back in sequential mode, next is the following row, not the next play position: with
        // order[1] = 2 it gives (2 + 1) % 3 = 0.
        assertEquals((order.get(1) + 1) % 3, playlist.getCurrentIndex());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio164079_track_files, R.array.Audio164079_track_titles,
                R.array.Audio164079_track_descriptions, R.array.Audio164079_track_types);
        builder.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        Playlist built = builder.build();
        // Building in shuffle mode shuffles at once but chooses no current track.
        assertTrue(built.shuffled);
        assertEquals(-1, built.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansSameIdAndSameAsMeansSameObject() {
        Playlist a = first();
        Playlist b = first();
        assertTrue(a.isSamePlaylist(b));
        // isSamePlaylist compares ids, sameAs compares objects: two builds of one screen are the
        // same playlist but not the same object.
        assertFalse(a.sameAs(b));
        assertTrue(a.sameAs(a));
        assertFalse(a.isSamePlaylist(null));
        b.id = "other";
        assertFalse(a.isSamePlaylist(b));
        // indexOf does not find a's item in b, though b has a row with that path; indexOfPath
        // matches by path and finds row 0.
        assertEquals(-1, b.indexOf(a.getItem(0)));
        assertEquals(0, b.indexOfPath(a.getItem(0).path));
    }

    @Test
    public void trackTypesFollowTheTypesEntry() {
        // The type text is trimmed and matched without regard to case.
        assertEquals(AudioItem.TrackType.PODCAST, AudioItem.TrackType.parse(" Podcast ", "http://h/feed"));
        // An empty or unknown type falls back on the path in these two cases: a web URL gives
        // FILE, a bare name gives ASSET.
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.parse("", "https://h/a.mp3"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("unknown", "a.mp3"));
        AudioItem stream = new AudioItem("http://h:8000/", "Radio", "", AudioItem.TrackType.parse("STREAM", ""));
        assertTrue(stream.type.isLiveStream());
        assertTrue(stream.isWebLink());
        // A live stream is a web link that cannot be downloaded.
        assertFalse(stream.isDownloadable());
    }

    @Test
    public void audioItemSurvivesAParcelAndTheEmptyItemMatchesNothing() {
        AudioItem item = first().getItem(1);
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader lets the bundle rebuild an AudioItem from the parcel.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        AudioItem copy = read.getParcelable("GettingTrackInfo");
        assertNotNull(copy);
        assertEquals("Noon", copy.title);
        assertEquals("Artist", copy.artist);
        // The album, never set, comes back as an empty string, not null.
        assertEquals("", copy.album);
        assertEquals("2024", copy.year);
        assertEquals("Placeholder tone, 440 Hz", copy.description);
        assertEquals(item.path, copy.path);
        assertEquals(AudioItem.TrackType.ASSET, copy.type);
        assertTrue(AudioItem.areSame(item, copy));

        AudioItem empty = AudioItem.empty();
        // The empty item matches nothing, not even another empty item, and areSame with null is
        // false.
        assertFalse(empty.matches(AudioItem.empty()));
        assertFalse(item.matches(empty));
        assertFalse(AudioItem.areSame(null, item));
    }

    @Test
    public void timesAreMinutesAndSecondsUntilAnHour() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 65999 ms is 65.999 s, cut down to 65 s, so 1:05: seconds are truncated and zero-padded,
        // while minutes are not padded.
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s; from an hour on, hours lead and minutes
        // gain a leading zero.
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
