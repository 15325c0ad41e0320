/*
 * Stand-in for the support library's LinearLayoutManager, written on the platform API: it scrolls
 * and reads the ListView of the RecyclerView stand-in. It has only what this app uses.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * Makes the row at position the first one shown. A list not yet in a window is scrolled once it
     * is, since how ListView keeps a selection across a data change depends on the window's touch
     * mode.
     */
    public void scrollToPosition(final int position) {
        // The row is put at the top, where the library scrolls only as far as needed to show it.
        if (listView != null) {
            if (listView.isAttachedToWindow()) {
                listView.setSelection(position);
            } else {
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(position);
                    }
                });
            }
        }
    }

    /** The first row shown whole, or RecyclerView.NO_POSITION when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (listView != null) {
            int top = listView.getPaddingTop();
            int bottom = listView.getHeight() - listView.getPaddingBottom();
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return listView.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
