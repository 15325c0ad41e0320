/*
 * Opens each of the three screens through ScreenHarness, whose SCREENS, TITLES and TRACK_TITLES
 * arrays share one index per screen, and checks both the widgets and harness.audio, the service
 * joined to the screen. After each tap or menu choice, harness.idle() flushes pending work, and
 * looper time is advanced to play tracks to their end. Shuffle and repeat modes are stored in
 * shared preferences, so tests that rely on the defaults clear them before opening a screen and
 * then check that the modes survive recreate().
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The three audio screens with their list, controls and menus, joined to AudioService as Android
 * joins them (ScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * JUnit makes a new test instance per method, so each test gets a fresh harness.
     */
    private final ScreenHarness harness = new ScreenHarness();

    @Test
    public void eachScreenListsItsTracksUnderItsTitle() {
        for (int s = 0; s < 3; s++) {
            Activity screen = harness.open(ScreenHarness.SCREENS[s]).get();
            assertEquals(screen.getString(ScreenHarness.TITLES[s]), screen.getActionBar().getTitle().toString());
            assertEquals(Arrays.asList(screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[s])),
                    ScreenHarness.rowTitles(screen));
        }
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        for (int s = 0; s < 3; s++) {
            ActivityController<Activity> controller = harness.open(ScreenHarness.SCREENS[s]);
            Activity screen = controller.get();
            String title = screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[s])[1];

            // Tapping row 1 picks the second title in the resource array, which the player, the
            // title view and the list marker must all show.
            ScreenHarness.row(screen, 1).performClick();
            harness.idle();

            assertTrue(harness.audio.isPlaying());
            assertEquals(title, harness.audio.getCurrentItem().title);
            assertEquals(title, ScreenHarness.text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
            assertTrue(seekBar.isEnabled());
            // The bar's maximum is 60000, the same span playFromFirstRow waits for a track to end.
            assertEquals(60000, seekBar.getMax());
            // The list marks the playing track
            assertTrue(ScreenHarness.row(screen, 1).isActivated());
            assertEquals(View.VISIBLE, ScreenHarness.row(screen, 1).findViewById(R.id.playback_state).getVisibility());
            assertFalse(ScreenHarness.row(screen, 0).isActivated());

            // 5.5 seconds of looper time pass; any progress from 4000 to 6000 passes the check,
            // and the time label must format that same value.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
            assertEquals(5000, seekBar.getProgress(), 1000);
            assertEquals(TimeFormatter.format(seekBar.getProgress()), ScreenHarness.text(screen, R.id.time_current));
            harness.close(controller);
        }
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndSurviveARestart() {
        for (Class<?> type : ScreenHarness.SCREENS) {
            clearStoredModes();
            ActivityController<Activity> controller = harness.open(type);
            Activity screen = controller.get();
            ImageView shuffle = (ImageView)screen.findViewById(R.id.indicator_shuffle);
            // The unpressed filter is kept so a second click can be shown to restore it exactly.
            ColorFilter shuffleOff = shuffle.getColorFilter();

            shuffle.performClick();
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            ColorFilter shuffleOn = shuffle.getColorFilter();
            assertNotEquals(shuffleOff, shuffleOn);
            shuffle.performClick();
            assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(shuffleOff, shuffle.getColorFilter());
            // A third click leaves shuffle on, which the restart check below expects to find
            // restored.
            shuffle.performClick();

            // Repeat cycles off, one, all, off, one. "All" and "off" share an icon, so only the
            // toast tells them apart.
            assertRepeatClick(screen, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp);
            assertRepeatClick(screen, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp);
            assertRepeatClick(screen, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp);
            assertRepeatClick(screen, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audio.getRepeatMode());

            // After the recreate, the stored modes come back, and the next repeat click continues
            // from "one" to "all".
            controller.recreate();
            harness.idle();
            screen = controller.get();
            assertEquals(shuffleOn, ((ImageView)screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(screen));
            assertRepeatClick(screen, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp);
            harness.close(controller);
        }
    }

    @Test
    public void optionsMenuChecksTheStoredModesAndSharesWhatPlays() {
        for (int s = 0; s < 3; s++) {
            clearStoredModes();
            ActivityController<Activity> controller = harness.open(ScreenHarness.SCREENS[s]);
            Activity screen = controller.get();
            Menu menu = optionsMenu(screen);
            // With cleared preferences, "off" is the checked entry in both submenus.
            assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_off));
            assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_off));
            // The list is not expandable, so there is nothing to refresh
            assertNull(menu.findItem(R.id.refresh));

            // Choices go straight to onOptionsItemSelected; the menu is then prepared again so the
            // checks reflect the new modes.
            screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
            screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
            menu = optionsMenu(screen);
            assertTrue(checked(menu, R.id.shuffle_mode, R.id.shuffle_mode_on));
            assertTrue(checked(menu, R.id.repeat_mode, R.id.repeat_mode_all));
            assertFalse(checked(menu, R.id.repeat_mode, R.id.repeat_mode_off));
            // Choosing "all" in the menu also sets the service's repeat mode.
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audio.getRepeatMode());

            ScreenHarness.row(screen, 0).performClick();
            harness.idle();
            String title = harness.audio.getCurrentItem().title;
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(screen.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));
            harness.close(controller);
        }
    }

    @Test
    public void shuffleKeepsTheRowsAndPlaysEveryTrackOnceInAnotherOrder() {
        for (int s = 0; s < 3; s++) {
            clearStoredModes();
            ActivityController<Activity> controller = harness.open(ScreenHarness.SCREENS[s]);
            Activity screen = controller.get();
            List<String> rows = Arrays.asList(screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[s]));
            Menu menu = optionsMenu(screen);
            screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));

            List<String> played;
            // played holds three titles. The loop repeats while they come out in row order, since
            // a shuffle can keep that order by chance; the set check then needs those three to
            // cover every row, so it assumes three tracks per screen.
            do {
                screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on));
                played = playFromFirstRow(screen);
            } while (played.equals(rows));
            assertEquals(new HashSet<>(rows), new HashSet<>(played));
            // Shuffle changes only the play order: the rows keep their order and a tap on row r
            // still plays row r's title.
            assertEquals(rows, ScreenHarness.rowTitles(screen));
            for (int r = 0; r < rows.size(); r++) {
                ScreenHarness.row(screen, r).performClick();
                harness.idle();
                assertEquals(rows.get(r), harness.audio.getCurrentItem().title);
            }

            // With shuffle off, the same walk must follow the row order exactly.
            screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
            assertEquals(rows, playFromFirstRow(screen));
            harness.close(controller);
        }
    }

    /** Taps the first row and lets two tracks end; the titles played, in order. */
    private List<String> playFromFirstRow(Activity screen) {
        // Repeat "all" is set by the callers, so each 60000 ms wait ends one track and playback
        // carries on to the next.
        ScreenHarness.row(screen, 0).performClick();
        harness.idle();
        List<String> played = new ArrayList<>();
        played.add(harness.audio.getCurrentItem().title);
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
            harness.idle();
            played.add(harness.audio.getCurrentItem().title);
        }
        return played;
    }

    @Test
    public void trackContextMenuOffersInfoAndSharesThatTrack() {
        for (int s = 0; s < 3; s++) {
            ActivityController<Activity> controller = harness.open(ScreenHarness.SCREENS[s]);
            Activity screen = controller.get();
            String title = screen.getResources().getStringArray(ScreenHarness.TRACK_TITLES[s])[2];

            // performLongClick returns true only if a listener handled the press.
            assertTrue(ScreenHarness.row(screen, 2).performLongClick());
            harness.idle();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(title, shadowOf(menu).getTitle().toString());
            Adapter entries = shadowOf(menu).getAdapter();
            assertEquals(2, entries.getCount());
            assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                    ((MenuItem)entries.getItem(0)).getTitle().toString());
            assertEquals(screen.getString(R.string.audio_context_menu_share),
                    ((MenuItem)entries.getItem(1)).getTitle().toString());

            // Entry 1 is Share; the intent it starts must quote that row's title, not the playing
            // one.
            shadowOf(menu).clickOnItem(1);
            harness.idle();
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(screen.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));
            harness.close(controller);
        }
    }

    /** A screen short enough that the list scrolls. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void listScrollPositionIsRestored() {
        // The short screen qualifier makes the list scroll, so setSelection(1) really moves the
        // first visible row and the recreate has a position to restore.
        for (Class<?> type : ScreenHarness.SCREENS) {
            ActivityController<Activity> controller = harness.open(type);
            assertEquals(0, ScreenHarness.list(controller.get()).getFirstVisiblePosition());
            ScreenHarness.list(controller.get()).setSelection(1);
            harness.idle();

            controller.recreate();
            harness.idle();
            assertEquals(1, ScreenHarness.list(controller.get()).getFirstVisiblePosition());
            harness.close(controller);
        }
    }

    /**
     * Mode 0 is the private mode, and commit writes at once, so the screen opened next reads no
     * stored modes.
     */
    private void clearStoredModes() {
        harness.app.getSharedPreferences(
                "com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami.AudioActivity",
                0).edit().clear().commit();
    }

    private static void assertRepeatClick(Activity screen, int toast, int icon) {
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(icon, repeatIcon(screen));
    }

    private static int repeatIcon(Activity screen) {
        // The shadow drawable reports the resource it was loaded from, which identifies the repeat
        // icon.
        return shadowOf(((ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /** The menu of the toolbar, prepared again. */
    private Menu optionsMenu(Activity screen) {
        // Invalidating and idling makes the screen prepare its menu again, so the toolbar's items
        // carry current checked states.
        screen.invalidateOptionsMenu();
        harness.idle();
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static boolean checked(Menu menu, int subMenu, int item) {
        return menu.findItem(subMenu).getSubMenu().findItem(item).isChecked();
    }
}
