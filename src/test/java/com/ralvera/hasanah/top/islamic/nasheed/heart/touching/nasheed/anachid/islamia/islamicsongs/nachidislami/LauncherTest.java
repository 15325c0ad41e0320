/*
 * Opens each audio screen from the launcher list. Clicking rows 0 to 2 starts an activity, and the
 * test resolves its class from the started intent and checks the class name. It then builds that
 * screen from the same intent and compares its action-bar title with the clicked row's text.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void eachAudioEntryOpensItsScreenUnderItsTitle() throws Exception {
        // Installed first, because the screens bind to the audio services while being set up.
        BoundServices.install();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] names = { "Audio164079", "Audio164086", "Audio164089" };
        for (int position = 0; position < names.length; position++) {
            // Rows 0 to 2 are the three audio screens; the view is null and the id equals the
            // position.
            list.performItemClick(null, position, position);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            assertEquals(names[position], type.getSimpleName());

            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            assertEquals(list.getItemAtPosition(position), screen.getActionBar().getTitle().toString());
        }
    }
}
