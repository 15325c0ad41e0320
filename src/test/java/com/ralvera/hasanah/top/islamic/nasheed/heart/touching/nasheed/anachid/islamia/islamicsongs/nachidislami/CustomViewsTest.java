/*
 * Measures AspectRatioImageView and drives NestedScrollWebView with raw touch events. The image
 * test puts the view inside a sized frame, which the view's attributes name as its ratio view,
 * then checks the measured size. The web-view tests put the view inside ScrollingParent. That
 * parent records what each nested-scroll callback receives and keeps a fixed amount of every
 * pre-scroll, so the assertions read back the axes, the offered distance and the leftover.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewFitsImageToHalfItsRatioView() {
        // Built in code rather than inflated: adjust both dimensions, measuring against the view
        // with the toolbar id at half its width.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout ratioView = new FrameLayout(context);
        ratioView.setId(R.id.toolbar);
        // The frame is never measured, so these layout params carry its only width, 1000; with
        // widthRatio 0.5 that gives the expected 500.
        ratioView.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        ratioView.addView(view);

        // The target is 500x800 (half the ratio view's width), so the 2:1 image becomes 500x250.
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(250, view.getMeasuredHeight());
    }

    @Test
    public void webViewHandsItsDragToTheParentFirst() {
        ScrollingParent parent = new ScrollingParent(context, 20);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);

        touch(webView, MotionEvent.ACTION_DOWN, 500);
        assertEquals(View.SCROLL_AXIS_VERTICAL, parent.axes);
        // The finger moves up 20 pixels, so dy is 500 - 480 = 20; the parent keeps all 20 in its
        // pre-scroll and nothing is left over.
        touch(webView, MotionEvent.ACTION_MOVE, 480);
        assertEquals(20, parent.preScrolled);
        assertEquals(0, parent.unconsumed);
        touch(webView, MotionEvent.ACTION_UP, 480);
        assertTrue(parent.stopped);
    }

    @Test
    public void webViewAtItsTopPassesThePullOnToTheParent() {
        ScrollingParent parent = new ScrollingParent(context, 0);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        parent.addView(webView);

        touch(webView, MotionEvent.ACTION_DOWN, 480);
        // Moving down from 480 to 500 gives dy = -20. The parent keeps 0 of it, and a view at its
        // top can take none of an upward scroll, so all -20 comes back unconsumed.
        touch(webView, MotionEvent.ACTION_MOVE, 500);
        assertEquals(-20, parent.preScrolled);
        assertEquals(-20, parent.unconsumed);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        // Calling onTouchEvent directly skips dispatch, so the parent never gets to intercept and
        // sees only the nested-scroll callbacks.
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A parent that takes vertical nested scrolls and keeps a fixed part of each step. */
    private static class ScrollingParent extends FrameLayout {
        final int keep;
        int axes;
        int preScrolled;
        int unconsumed;
        boolean stopped;

        ScrollingParent(Context context, int keep) {
            super(context);
            this.keep = keep;
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            this.axes = axes;
            return (axes & SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrolled = dy;
            // Claims keep pixels whatever dy is, so keep 20 swallows a 20-pixel step and keep 0
            // passes everything on.
            consumed[1] = keep;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            unconsumed = dyUnconsumed;
        }

        @Override
        public void onStopNestedScroll(View target) {
            stopped = true;
        }
    }
}
