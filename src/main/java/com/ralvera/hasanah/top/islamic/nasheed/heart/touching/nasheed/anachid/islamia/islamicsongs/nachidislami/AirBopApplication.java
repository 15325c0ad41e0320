package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base class. The service itself is not
 * part of this build: this class only lets the application start, and sends or receives nothing.
 */
public class AirBopApplication extends Application {
}
