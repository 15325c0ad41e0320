/*
 * Gives Robolectric's bind calls real services to connect to. install creates one AudioService and
 * one AudioCacheService, then maps each bind intent to that service's own binder, so a bound
 * screen works with the live objects held in the static fields. Call it before building any
 * activity that binds, because a mapping only takes effect for binds made after it exists.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Lets the screens' bindService calls reach real AudioService and AudioCacheService instances, as
 * Android's BIND_AUTO_CREATE does; Robolectric alone connects them to a null binder.
 */
final class BoundServices {

    /**
     * Static, so test code can reach the instance whose binder the screens receive.
     */
    static AudioService audio;
    static AudioCacheService cache;

    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        String prefix = app.getPackageName() + ".audio.action.";
        // Each action gets its own mapping because a mapping is registered for one intent; both
        // lead to the same service and binder.
        for (String action : new String[] { "START", "PLAY" }) {
            Intent intent = new Intent(prefix + action, null, app, AudioService.class);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, AudioService.class), audio.onBind(intent));
        }
        // The cache service's intent carries no action, only its target class.
        Intent intent = new Intent(app, AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(intent));
    }
}
