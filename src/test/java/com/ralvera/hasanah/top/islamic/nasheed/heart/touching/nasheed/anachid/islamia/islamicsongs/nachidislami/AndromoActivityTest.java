/*
 * Checks that an audio screen shows an up arrow with its own title and that the arrow leads back
 * to the launcher.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The base screen, through an audio screen; created only, so it binds no service. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void audioScreenUpArrowReturnsToLauncher() {
        Audio164079 screen = Robolectric.buildActivity(Audio164079.class).create().get();
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The title is read from the screen's own string resource, so the check follows any change
        // of wording.
        assertEquals(screen.getString(R.string.Audio164079_activity_title), screen.getActionBar().getTitle().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes the launcher reuse its existing instance and drop screens above it, and
        // the screen also finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
