/*
 * Robolectric test that walks from the launcher list to the About screen and checks its title,
 * text lines and up navigation.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutOpensFromLauncherShowsItsLinesAndHomeClosesIt() {
        // setup() takes the launcher through create, start and resume, so its list is laid out
        // before the click.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
        // The recorded intent is reused below to build the About screen as the launcher would
        // start it.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        ActionBar bar = about.getActionBar();
        assertEquals("About Nachid Islami", bar.getTitle().toString());
        // The up arrow must be shown, checked through the DISPLAY_HOME_AS_UP bit of the action
        // bar's options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.0.1/376", text(about, R.id.build_version));
        assertEquals("Copyright \u00A9 2017", text(about, R.id.copyright));

        // The home item is handled by finishing the screen.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
