// Stand-in for the support library's ActionBar, passing the calls on to the platform action bar;
// three calls are known only by shrunk names.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Meaning unknown (called once while the About screen sets up its bar); does nothing. */
    public void a() {
    }

    /** Meaning unknown (called once while the About screen sets up its bar); does nothing. */
    public void b() {
    }

    /** Meaning unknown (called with false while the About screen sets up its bar); does nothing. */
    public void c(boolean enabled) {
    }

    /** Shows the up arrow; the About screen closes itself on android.R.id.home. */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Makes the home button clickable. */
    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Sets the title. */
    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }
}
