// Stand-in for the MultiDex support library. Android 5.0 and later (this app needs 6.0) load every dex file
// themselves, so installing does nothing.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
