package com.mivorio.dev712667.app858675;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a reference attribute of the theme points at, or 0 when unset.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so a theme attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Attributes read through the wrapper come from themeRes, not the context's own theme.
     */
    static Context getThemeTarget(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The primary text colour of the given themed context.
     */
    static int getContrastColor(Context themed) {
        // 0, a transparent colour, when the theme defines none.
        return applyColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The secondary text colour of the given themed context, or the fallback when it has none.
     */
    static int applyColor(Context themed, int fallback) {
        return applyColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    static int getThemeColor(Context context, int attr) {
        return applyColor(context, attr, 0);
    }

    private static int applyColor(Context context, int attr, int fallback) {
        // Reads from the context's theme, so the result depends on which themed context is passed.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled; recycling in finally returns it even when getColor throws.
            a.recycle();
        }
    }
}
