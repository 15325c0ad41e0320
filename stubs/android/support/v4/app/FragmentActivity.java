// Stand-in for the support library's FragmentActivity: a platform Activity that hands the
// retained non-configuration object to onRetainCustomNonConfigurationInstance.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the bare object; the library wraps it with fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object to keep across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
