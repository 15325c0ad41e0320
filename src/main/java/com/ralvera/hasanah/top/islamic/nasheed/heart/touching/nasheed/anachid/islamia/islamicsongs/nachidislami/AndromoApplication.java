/*
 * Application subclass that installs MultiDex in attachBaseContext, before onCreate runs, so
 * classes in secondary dex files can load. In onCreate it stores the resources and application
 * context in static fields and forces the settings, ad manager and tracker instances to be created
 * at startup.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    static Context context;
    private static Resources resources;
    private a squareHelper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Enable MultiDex
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize helper and resource objects
        squareHelper = a.a;
        resources = getResources();
        context = getApplicationContext();

        // Make sure the default and static instances get created at startup
		AppSettings appSettings = AppSettings.Holder.INSTANCE;
        AdManager.init(this);
		AppTracker tracker = AppTracker.Holder.INSTANCE;
	}
}
