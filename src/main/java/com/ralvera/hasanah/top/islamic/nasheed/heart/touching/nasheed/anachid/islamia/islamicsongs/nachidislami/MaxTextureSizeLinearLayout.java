package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This layout does nothing other than determine max texture size.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Make sure onDraw gets called once so the size can be read from the canvas.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Make sure onDraw gets called once so the size can be read from the canvas.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas.getMaximumBitmapWidth and getMaximumBitmapHeight need API level 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Values are recorded only from a hardware-accelerated canvas; otherwise
            // MaxTextureSize keeps its previous values.
            if (canvas.isHardwareAccelerated()) {
                MaxTextureSize.width = canvas.getMaximumBitmapWidth();
                MaxTextureSize.height = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first pass, whether or not a size was read.
        setWillNotDraw(true);
    }
}
