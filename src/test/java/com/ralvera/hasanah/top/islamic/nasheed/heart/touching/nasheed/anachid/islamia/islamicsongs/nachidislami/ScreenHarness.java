package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part for the audio screens: AudioService and AudioCacheService answer the
 * screens' bindService calls, and the intents the screens start reach AudioService.
 */
final class ScreenHarness {
    /** The three screens; each has its own code. */
    static final Class<?>[] SCREENS = { Audio164079.class, Audio164086.class, Audio164089.class };

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();

    ScreenHarness() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Every track is one minute long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @SuppressWarnings("unchecked")
    ActivityController<Activity> open(Class<?> screen) {
        ActivityController<Activity> controller =
                Robolectric.buildActivity((Class<Activity>)screen).setup().visible();
        idle();
        return controller;
    }

    /** Runs what the main thread has queued, handing started AudioService intents to the service. */
    void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                    audio.onStartCommand(started, 0, 1);
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    static ListView list(Activity screen) {
        return (ListView)((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The row view showing the track at position. */
    static View row(Activity screen, int position) {
        ListView list = list(screen);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }
}
