/*
 * Drives the audio screens under Robolectric for the tests. The constructor installs
 * BoundServices, takes its AudioService and sets how the media player shadow sees tracks. open
 * builds a screen through to visible, then idle pumps the main looper and hands every started
 * intent aimed at AudioService to its onStartCommand until nothing is left queued. close runs the
 * reverse lifecycle and idles again. The static helpers read the track list rows and texts out of
 * a screen's view tree.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the audio screens: the services answer their bindService calls
 * (BoundServices), and the intents they start reach AudioService.
 */
final class ScreenHarness {
    /** The three screens; each has its own code. */
    static final Class<?>[] SCREENS = { Audio164079.class, Audio164086.class, Audio164089.class };
    /** Their titles and track titles, in the same order. */
    static final int[] TITLES = { R.string.Audio164079_activity_title, R.string.Audio164086_activity_title,
            R.string.Audio164089_activity_title };
    static final int[] TRACK_TITLES = { R.array.Audio164079_track_titles, R.array.Audio164086_track_titles,
            R.array.Audio164089_track_titles };

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;

    ScreenHarness() {
        // audio is read only after install has run.
        BoundServices.install();
        audio = BoundServices.audio;
        // Descriptors are told apart by offset, which names the asset; the default reads a private
        // field of FileDescriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Every track is one minute long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @SuppressWarnings("unchecked")
    ActivityController<Activity> open(Class<?> screen) {
        ActivityController<Activity> controller =
                Robolectric.buildActivity((Class<Activity>)screen).setup().visible();
        // Setup queues work on the main looper, so the screen is idled before it is returned and
        // its bindings and started intents are already handled.
        idle();
        return controller;
    }

    /** Leaves the screen, which unbinds it from the services. */
    void close(ActivityController<Activity> controller) {
        controller.pause().stop().destroy();
        idle();
    }

    /** Runs what the main thread has queued, handing the intents started for AudioService to it. */
    void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Each started intent is popped once, and intents for other services are dropped
            // without being run.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                    // The flags are always 0 and the start id is always 1, whatever intent is
                    // handed over.
                    audio.onStartCommand(started, 0, 1);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    static ListView list(Activity screen) {
        // The list is taken as the recycler's first child, so this holds only while a ListView
        // sits at child index 0.
        return (ListView)((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The row view of the track at position, which must be shown. */
    static View row(Activity screen, int position) {
        ListView list = list(screen);
        // Child indices count from the first visible row: with first visible 3 and position 5 this
        // reads child 2, and a row that is off screen gives no row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static List<String> rowTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        ListView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are read, so titles of tracks scrolled out of view
            // are missing.
            titles.add(((TextView)list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static String text(Activity screen, int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }
}
