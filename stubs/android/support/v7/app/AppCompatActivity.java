// Stand-in for the support library's AppCompatActivity: the toolbar becomes the platform action
// bar (the theme has no window action bar), and getSupportActionBar wraps the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The window's action bar, or null when it has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // Wraps anew on each call; the library keeps returning one ActionBar.
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}
