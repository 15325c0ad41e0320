/*
 * Makes a WebView work as a vertical nested-scrolling child: each NestedScrollingChild method
 * forwards to one NestedScrollingChildHelper, and onTouchEvent turns finger movement into
 * pre-scroll and scroll dispatches before WebView handles the event.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/*
 *
 * NestedScrollWebView implements NestedScrollingChild to enable using within nested scrolling
 * parents.
 *
 * On ACTION_DOWN the beginning of a scroll-type movement is tracked. We tell the parent View to
 * start nested scrolling, via startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL).
 * Then WebView is allowed to consume that motion event (ACTION_DOWN) via super.onTouchEvent().
 *
 * On ACTION_MOVE the parent is allowed to consume the motion first (dispatchNestedPreScroll())
 * and afterwards (by dispatchNestedScroll()). The y position is adjusted for the parent's
 * consumption, and finally WebView gets the event by super.onTouchEvent().
 *
 * nestedOffsetY accumulates the offsets applied by the parent. It is reset on ACTION_DOWN and
 * then modified on ACTION_MOVE.
 *
 */

public class NestedScrollWebView extends WebView
        implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;

    /**
     * Running total of how far the parent moved this view in the window during the current
     * gesture; every incoming event is shifted by it.
     */
    private int nestedOffsetY;

    /**
     * Output arrays reused on every move and filled by the helper; index 1 holds the vertical
     * value.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    /**
     * Finger y from the previous event in this view's coordinates, corrected for parent movement,
     * so that deltaY reflects only finger travel.
     */
    private int lastMotionY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Shared by both constructors; the helper must exist first because setNestedScrollingEnabled
     * delegates to it.
     */
    private void initialize() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // A copy receives the move offsets so they don't change the caller's event; it is recycled
        // before returning.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // y is read before the shift, so deltas are computed from the raw coordinate.
        int y = (int)event.getY();
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Positive when the finger moves up: lastMotionY 300 and y 280 give deltaY 20.
                int deltaY = lastMotionY - y;

                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Whatever the parent took is removed: if it consumed 15 of 20, 5 remain for
                    // this view.
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                final int oldScrollY = getScrollY();
                // The view itself moved by scrollOffset[1], so the reference point moves with it;
                // otherwise the next delta would count that shift as finger travel.
                lastMotionY = y - scrollOffset[1];
                // Only the top edge is clamped: with oldScrollY 0 and deltaY -10, newScrollY stays
                // 0 and unconsumedY is -10, which is offered to the parent.
                final int newScrollY = Math.max(0, oldScrollY + deltaY);
                final int unconsumedY = deltaY - (newScrollY - oldScrollY);

                // NestedScroll
                if (dispatchNestedScroll(0, newScrollY - oldScrollY, 0, unconsumedY, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // WebView scrolls itself from the shifted copy; the nested dispatches only inform
                // the parent.
                returnValue = super.onTouchEvent(trackedEvent);
                break;
            }

            // Lifting, cancelling or changing pointers ends the nested scroll so the parent stops
            // taking part.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:{
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
            }

        }

        // Returns the copy obtained above to the MotionEvent pool.
        trackedEvent.recycle();

        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

}
