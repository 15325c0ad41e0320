/*
 * Shared base that each screen extends to get the same start-up. onCreate calls the screen's own
 * setContentView, makes R.id.toolbar the action bar when the screen enables it, and turns on the
 * up arrow for detail or parent-reachable screens. onPostCreate then reads the toolbar colours
 * from the theme and hands them to onToolbarSwatchReady. onOptionsItemSelected handles up presses:
 * it either starts the first parent class name or finishes a detail screen. ParentChecker uses
 * reflection to decide whether that first parent name is a loadable Activity class.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and the toolbar, shows the up arrow when there is a
 * parent screen to go back to, and tells the screen its toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The toolbar set as action bar, or null. */
    private Toolbar toolbar;

    /** The screen type, for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that up leads to; the first one is used. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen shows one item of another screen, so up always closes it. */
    protected abstract boolean isDetailActivity();

    /** Whether up can lead to the parent screen. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; runs in onCreate, before the toolbar is looked up. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById runs. Otherwise the toolbar lookup finds no
        // view, and toolbar stays null.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // If the layout has no R.id.toolbar, the field stays null. onPostCreate then skips the
            // colour callback.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar ab = getSupportActionBar();
        // Up is turned on when either flag is true. Without an action bar, nothing is changed.
        if (ab != null && (isDetailActivity() || isParentReachable())) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
    }

    /** Tells the screen the toolbar's colours from the theme, once its own onCreate is done. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // The control colour is read from the toolbar theme only when its resource id is
            // non-zero. A zero id passes -1 as the text colour.
            int themeResId = ThemeColors.getAttrResId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeColors.resolveColor(this, R.attr.colorPrimary),
                    themeResId != 0 ? ThemeColors.getControlColor(ThemeColors.loadTheme(this, themeResId)) : -1);
        }
    }

    /**
     * Called with the toolbar's background and text colours; -1 means the theme gives none.
     */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /** Sets the title in the toolbar. */
    protected void setToolbarTitle(int resId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getString(resId));
        }
    }

    /** Ends the screens' onCreateOptionsMenu once they have filled the menu; adds nothing. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /**
     * Home goes back to the parent screen if it is reachable, bringing it to the top of the
     * task, and otherwise closes a detail screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                // Only the first parent name is used. setClassName resolves it against this app's
                // package, so it must be a full activity class name.
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing parent instance and
                // closes the screens above it, instead of stacking a new copy of the parent.
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                // This screen also finishes, so pressing back does not come back to it.
                finish();
                return true;
            }
            // A detail screen with no reachable parent just closes, which returns to whatever
            // started it.
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        // Other items, and home on a screen that is neither reachable nor a detail screen, are
        // handled by the base class.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent exists. One checker serves every instance of a screen. */
    public static class ParentChecker {

        /**
         * True when the first of the activity's parent class names is an Activity class of the
         * app. The style is not used.
         */
        public boolean isReachable(Activity activity, String style) {
            // The cast throws ClassCastException when the activity does not extend
            // AndromoActivity.
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names.length == 0) {
                return false;
            }
            try {
                // Class.forName uses this class's loader. A name that loads but is not an
                // Activity, such as a plain helper class, fails isAssignableFrom and gives false.
                return Activity.class.isAssignableFrom(Class.forName(names[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
