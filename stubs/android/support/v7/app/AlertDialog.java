// Stand-in for the support library's AlertDialog: its Builder is the platform builder with the
// shrunk build's method names. B is the builder's own type, so c.a chains its extra calls too.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<B>> extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        /** Meaning unknown (called first when the track info dialog is built); does nothing. */
        public B a() {
            return (B) this;
        }

        /** Sets the dialog's content view. */
        public B a(View view) {
            setView(view);
            return (B) this;
        }

        /** Sets the message. */
        public B b(CharSequence message) {
            setMessage(message);
            return (B) this;
        }

        /** Adds the positive (OK) button; the listener tells the buttons apart by which. */
        public B a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return (B) this;
        }

        /** Adds the negative (Cancel) button. */
        public B b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return (B) this;
        }
    }
}
