/*
 * Looks up single theme attributes through a one-element TypedArray that is recycled after the
 * read; the colour helpers share getColor and differ only in attribute and fallback, and loadTheme
 * builds a theme from a style id such as getAttrResId returns.
 */
package com.ralvera.hasanah.top.islamic.nasheed.heart.touching.nasheed.anachid.islamia.islamicsongs.nachidislami;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from themes. A colour of -1 means the theme gives none.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /** The resource id the context's theme gives attr (such as a style), or 0. */
    public static int getAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // 0 is returned when the theme leaves attr unset or gives it a value that is not a
        // resource.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** A new theme holding the given style. */
    public static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, used for active controls, or -1. */
    public static int getControlColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, used for inactive controls, or active if it has none. */
    public static int getInactiveControlColor(Resources.Theme theme, int active) {
        // Passing the value from getControlColor makes inactive controls match active ones when
        // the theme has no secondary text colour.
        return getColor(theme, android.R.attr.textColorSecondary, active);
    }

    /** The colour the context's theme gives attr, or -1. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        // A colour state list, as text colours often are, resolves to its default colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
