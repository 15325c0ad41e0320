package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final ScreenHarness harness = new ScreenHarness();

    @Test
    public void explore() {
        Activity screen = harness.open(Audio164079.class).get();
        System.out.println("TITLE " + screen.getActionBar().getTitle());
        ListView list = ScreenHarness.list(screen);
        System.out.println("LIST h=" + list.getHeight() + " children=" + list.getChildCount() + " count=" + list.getCount());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println(" row " + ((TextView)list.getChildAt(i).findViewById(R.id.title)).getText() + " top=" + list.getChildAt(i).getTop()+" b="+list.getChildAt(i).getBottom());
        ScreenHarness.row(screen, 1).performClick();
        harness.idle();
        System.out.println("PLAYING " + harness.audio.getPlaybackState() + " " + harness.audio.getCurrentItem().title);
        System.out.println("TRACK " + ((TextView)screen.findViewById(R.id.track_title)).getText());
        System.out.println("pause vis " + screen.findViewById(R.id.pause).getVisibility() + " play " + screen.findViewById(R.id.play).getVisibility());
        boolean lc = ScreenHarness.row(screen, 1).performLongClick();
        harness.idle();
        System.out.println("LONG " + lc + " dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " popup " + org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu());
        android.graphics.drawable.Drawable d = ((android.widget.ImageView)screen.findViewById(R.id.indicator_repeat)).getDrawable();
        System.out.println("DRAW " + d + " res " + shadowOf(d).getCreatedFromResId() + " want " + R.drawable.ic_repeat_black_24dp);
    }
}
