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
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * The three audio screens with their list, controls and menus, joined to AudioService as Android
 * joins them (ScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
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

            ScreenHarness.row(screen, 1).performClick();
            harness.idle();

            assertTrue(harness.audio.isPlaying());
            assertEquals(title, harness.audio.getCurrentItem().title);
            assertEquals(title, ScreenHarness.text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
            assertTrue(seekBar.isEnabled());
            assertEquals(60000, seekBar.getMax());
            // The list marks the playing track
            assertTrue(ScreenHarness.row(screen, 1).isActivated());
            assertEquals(View.VISIBLE, ScreenHarness.row(screen, 1).findViewById(R.id.playback_state).getVisibility());
            assertFalse(ScreenHarness.row(screen, 0).isActivated());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
            assertEquals(5000, seekBar.getProgress(), 1000);
            assertEquals(TimeFormatter.format(seekBar.getProgress()), ScreenHarness.text(screen, R.id.time_current));
            harness.close(controller);
        }
    }
}
