// Stand-in for the support library's alert dialog under the shrunk build's name c: its builder
// c.a is AlertDialog.Builder with two more shrunk names.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class c {

    public static class a extends AlertDialog.Builder<a> {

        public a(Context context) {
            super(context);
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
