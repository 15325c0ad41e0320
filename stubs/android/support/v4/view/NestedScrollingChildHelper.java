// Stand-in for the support library's NestedScrollingChildHelper: it does the nested scrolling
// work for a child view, finding the parent that takes the scroll and passing each step to it
// through the platform ViewParent calls.
package android.support.v4.view;

import android.view.View;
import android.view.ViewParent;

public class NestedScrollingChildHelper {

    private final View view;

    /** The ancestor that accepted the current nested scroll, or null. */
    private ViewParent nestedScrollingParent;

    private boolean mIsNestedScrollingEnabled;

    /** The consumed pair when the caller passes none. */
    private final int[] tempConsumed = new int[2];

    /** The view's place in its window before a step is passed on. */
    private final int[] start = new int[2];

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /** Disabling ends the nested scroll in progress. */
    public void setNestedScrollingEnabled(boolean enabled) {
        // Stops only on disabling, and through this helper rather than the view's own
        // stopNestedScroll; the library's helper calls the view's stopNestedScroll whenever
        // scrolling was enabled, even when enabling again.
        if (!enabled) {
            stopNestedScroll();
        }
        mIsNestedScrollingEnabled = enabled;
    }

    /** Read by the view's own isNestedScrollingEnabled. */
    public boolean isNestedScrollingEnabled() {
        return mIsNestedScrollingEnabled;
    }

    public boolean hasNestedScrollingParent() {
        return nestedScrollingParent != null;
    }

    /**
     * Offers the scroll to each ancestor in turn, nearest first; the first that accepts it gets
     * the rest of the scroll. Returns whether one accepted (or already had).
     */
    public boolean startNestedScroll(int axes) {
        if (nestedScrollingParent != null) {
            return true;
        }
        if (mIsNestedScrollingEnabled) {
            View child = view;
            ViewParent parent = view.getParent();
            while (parent != null) {
                if (parent.onStartNestedScroll(child, view, axes)) {
                    nestedScrollingParent = parent;
                    parent.onNestedScrollAccepted(child, view, axes);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
                parent = parent.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        if (nestedScrollingParent != null) {
            nestedScrollingParent.onStopNestedScroll(view);
            nestedScrollingParent = null;
        }
    }

    /**
     * Reports a scroll step after the view took its share. offsetInWindow, if given, receives how
     * far the view moved in its window meanwhile. Returns whether the step was passed on.
     */
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
            int dyUnconsumed, int[] offsetInWindow) {
        if (!mIsNestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dxConsumed == 0 && dyConsumed == 0 && dxUnconsumed == 0 && dyUnconsumed == 0) {
            clear(offsetInWindow);
            return false;
        }
        view.getLocationInWindow(start);
        nestedScrollingParent.onNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        setOffset(offsetInWindow);
        return true;
    }

    /**
     * Offers a scroll step to the parent before the view takes it. consumed, if given, receives
     * the parent's share and offsetInWindow how far the view moved. Returns whether the parent
     * took any of it.
     */
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        if (!mIsNestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        if (dx == 0 && dy == 0) {
            clear(offsetInWindow);
            return false;
        }
        if (consumed == null) {
            consumed = tempConsumed;
        }
        clear(consumed);
        view.getLocationInWindow(start);
        nestedScrollingParent.onNestedPreScroll(view, dx, dy, consumed);
        setOffset(offsetInWindow);
        return consumed[0] != 0 || consumed[1] != 0;
    }

    /** Reports a fling; returns whether the parent used it. */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (!mIsNestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        return nestedScrollingParent.onNestedFling(view, velocityX, velocityY, consumed);
    }

    /** Offers a fling to the parent before the view takes it; returns whether the parent took it. */
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (!mIsNestedScrollingEnabled || nestedScrollingParent == null) {
            return false;
        }
        return nestedScrollingParent.onNestedPreFling(view, velocityX, velocityY);
    }

    /** Stores the view's move since start in offset, if one is given. */
    private void setOffset(int[] offset) {
        if (offset != null) {
            view.getLocationInWindow(offset);
            offset[0] -= start[0];
            offset[1] -= start[1];
        }
    }

    private static void clear(int[] pair) {
        if (pair != null) {
            pair[0] = 0;
            pair[1] = 0;
        }
    }
}
