// Stand-in for the support library's AlertDialog: its Builder is the platform builder, plus one
// call known only by a shrunk name.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /** Meaning unknown (called first when the track info dialog is built); does nothing. */
        public Builder a() {
            return this;
        }
    }
}
