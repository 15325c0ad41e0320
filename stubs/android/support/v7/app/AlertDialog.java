// Stand-in for the support library's AlertDialog: its Builder is the platform builder with the
// shrunk build's method names.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /** Meaning unknown (called first when the track info dialog is built); does nothing. */
        public Builder a() {
            return this;
        }

        /** Sets the dialog's content view. */
        public Builder a(View view) {
            setView(view);
            return this;
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** Adds the positive (OK) button; the listener tells the buttons apart by which. */
        public Builder a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }
    }
}
