// Stand-in for the support library's alert dialog under the shrunk build's name c: its builder
// c.a is the platform builder with the shrunk method names.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a extends android.app.AlertDialog.Builder {

        public a(Context context) {
            super(context);
        }

        /** Meaning unknown (called first when the track info dialog is built); does nothing. */
        public a a() {
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            setView(view);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            setMessage(message);
            return this;
        }

        /** Adds the positive (OK) button; the listener tells the buttons apart by which. */
        public a a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Sets the listener called when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        /** Builds the dialog. */
        public android.app.AlertDialog b() {
            return create();
        }
    }
}
