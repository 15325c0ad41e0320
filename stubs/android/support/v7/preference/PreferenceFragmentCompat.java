// Stand-in for the support library's PreferenceFragmentCompat: a platform Fragment with the
// one abstract member the app overrides. Nothing in the app creates one.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    /** Meaning unknown under its shrunk name; the app's subclass leaves it empty. */
    public abstract void a();
}
