/*
 * Clicks the launcher's store row under three package-manager setups and reads which activity
 * start resulted. handle registers a view activity for one link scheme, so each test controls
 * which schemes resolve. With activity checking on, a start that nothing resolves fails, and the
 * test then sees no started intent.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher's store entry, with a store app, with only a browser, and with neither. */
@RunWith(RobolectricTestRunner.class)
public class MarketLinkTest {

    private static final String SUBLINK = "details?id=com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami";

    private MainActivity launcher;

    @Before
    public void setUp() {
        // Starting an intent that no app handles throws, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void storeEntryOpensTheStoreApp() throws Exception {
        // With both schemes handled, the store scheme is chosen over the web one.
        handle("market");
        handle("http");
        assertEquals("market://" + SUBLINK, clickStoreEntry().getDataString());
    }

    @Test
    public void withoutStoreAppTheWebPageOpens() throws Exception {
        handle("http");
        Intent intent = clickStoreEntry();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://play.google.com/store/apps/" + SUBLINK, intent.getDataString());
    }

    @Test
    public void withNeitherAToastSaysSo() {
        // No scheme is handled, so nothing starts and the next started activity is null.
        assertNull(clickStoreEntry());
        assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    private Intent clickStoreEntry() {
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Installs an app that views links of the scheme. */
    private static void handle(String scheme) throws Exception {
        ComponentName component = new ComponentName("test." + scheme, "test." + scheme + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit VIEW intents sent through startActivity only resolve to activities whose filter
        // has the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The activity is registered first, then given its filter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
