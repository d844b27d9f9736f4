package com.valvotia.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Colours for the music controls, read from the toolbar theme (R.attr.toolbar_theme) and the app theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, 0 when the theme doesn't set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The active controls' colour: the theme's primary text colour. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The inactive controls' colour: the theme's secondary text colour, else the active one at half alpha. */
    static int getInactiveColor(Context themed, int active) {
        return color(themed, android.R.attr.textColorSecondary, (active & 0x00FFFFFF) | 0x80000000);
    }

    /** A colour attribute of the theme (a colour state list gives its default colour); 0 when unset. */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
