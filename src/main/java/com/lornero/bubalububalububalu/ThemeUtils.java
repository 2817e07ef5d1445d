package com.lornero.bubalububalububalu;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and themes read from a Context's theme. */
public final class ThemeUtils {
    private ThemeUtils() { }

    /** The colour that a theme attribute names, e.g. R.attr.colorPrimary; 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        return readColor(context, attr, 0);
    }

    /** The resource id that a theme attribute points to, e.g. R.attr.toolbar_theme; 0 if unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's textColorPrimary. */
    public static int getPrimaryColor(Context context) {
        return readColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's textColorSecondary, or fallback if unset. */
    public static int getSecondaryColor(Context context, int fallback) {
        return readColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
