package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extends ImageView to support maintaining aspect ratio of the image.
 */
public class AspectRatioImageView extends ImageView {

    /** The ID of the layout aspect ratio will be relative to */
    private final int ratioViewId;

    /** Width ratio relative to ratioViewId - 1.0 = full width of ratioViewId, 0.25 = a quarter the width, etc */
    private final double widthRatio;

    /** Height ratio relative to ratioViewId - 1.0 = full height of ratioViewId, 0.25 = a quarter the height, etc */
    private final double heightRatio;

    /** If set to truw, image view will set image width to same as ratio width (while maining aspect) */
    private final boolean adjustWidth;

    /** If set to truw, image view will set image height to same as ratio height (while maining aspect) */
    private final boolean adjustHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
     * sets both. Without a ratio view id the value is View.NO_ID and both ratios default to 1.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        this.adjustWidth = (adjust & 1) == 1;
        this.adjustHeight = (adjust & 2) == 2;
        this.ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    /**
     * The ratio view lookup runs only when an id is set and at least one ratio differs from 1.0.
     */
    @Override
    protected void onMeasure(int measuredWidthSpec, int measuredHeightSpec) {
        int measuredWidthMode = MeasureSpec.getMode(measuredWidthSpec);
        int measuredHeightMode = MeasureSpec.getMode(measuredHeightSpec);
        int w = MeasureSpec.getSize(measuredWidthSpec);
        int h = MeasureSpec.getSize(measuredHeightSpec);
        int spacingWidth = getPaddingLeft() + getPaddingRight();
        int spacingHeight = getPaddingTop() + getPaddingBottom();
        double targetWidth = w - spacingWidth;
        double targetHeight = h - spacingHeight;

        // Get ratio layout width and height
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The view hierarchy ends in a non-View parent, so stop there
            View ratioView = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the parents to the first ancestor with the matching id. The walk stops at a
            // non-View parent or at the first match, even if that match has no layout params.
            while (ratioView != null) {
                if (ratioView.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = ratioView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size. Otherwise the measured
                        // width is used. Example: a measured width of 1000, a ratio of 0.5 and
                        // padding of 20 give 480.
                        double maxWidth = lp.width > 0
                                ? lp.width * widthRatio - spacingWidth
                                : ratioView.getMeasuredWidth() * widthRatio - spacingWidth;
                        double maxHeight = lp.height > 0
                                ? lp.height * heightRatio - spacingHeight
                                : ratioView.getMeasuredHeight() * heightRatio - spacingHeight;
                        // Clamping only ever shrinks the target. A non-positive result leaves the
                        // spec size in place.
                        if (maxHeight > 0 && targetHeight > maxHeight) {
                            targetHeight = maxHeight;
                        }
                        if (maxWidth > 0 && targetWidth > maxWidth) {
                            targetWidth = maxWidth;
                        }
                    }
                    break;
                }
                ratioView = ratioView.getParent() instanceof View ? (View) ratioView.getParent() : null;
            }
        }

        // Get image drawable
        Drawable d = getDrawable();
        // Drawables without an intrinsic size report -1, so they fall back to the normal measure.
        if (d != null) {
            if (adjustWidth && adjustHeight) {

                // Maintain aspect ratio and set width and height
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();
                if (desiredWidth > 0 && desiredHeight > 0) {
                    // The smaller scale keeps the whole image inside the target. Example: a
                    // 480x800 target with a 200x100 image gives min(2.4, 8) = 2.4, so the image is
                    // 480x240 before padding.
                    double ratio = Math.min(Math.abs(targetWidth / desiredWidth), Math.abs(targetHeight / desiredHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((desiredWidth * ratio) + 0.5) + spacingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((desiredHeight * ratio) + 0.5) + spacingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(measuredWidthSpec, measuredHeightSpec);
                }

            } else if (adjustWidth) {

                // Adjust the width to maintain ratio (height set by onMeasure)
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();
                if (desiredWidth > 0) {
                    // The width spec is passed through and the height is derived from the target
                    // width. Example: a width of 480 with a 200x100 image gives a height of 240
                    // plus padding. Adding 0.5 rounds to the nearest pixel.
                    super.onMeasure(measuredWidthSpec,
                            MeasureSpec.makeMeasureSpec((int) (targetWidth * desiredHeight / desiredWidth + 0.5) + spacingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(measuredWidthSpec, measuredHeightSpec);
                }

            } else if (adjustHeight) {

                // Adjust the height to maintain ratio (width set by onMeasure)
                double desiredWidth = d.getIntrinsicWidth();
                double desiredHeight = d.getIntrinsicHeight();
                if (desiredHeight > 0) {
                    // The height spec is passed through and the width is derived from the target
                    // height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (targetHeight * desiredWidth / desiredHeight + 0.5) + spacingWidth, MeasureSpec.EXACTLY),
                            measuredHeightSpec);
                } else {
                    super.onMeasure(measuredWidthSpec, measuredHeightSpec);
                }

            } else {
                super.onMeasure(measuredWidthSpec, measuredHeightSpec);
            }

        } else {
            super.onMeasure(measuredWidthSpec, measuredHeightSpec);
        }
    }
}
