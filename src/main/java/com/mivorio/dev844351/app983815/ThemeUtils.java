/*
 * Resolves attributes against a Context's theme: resource ids through resolveAttribute, and
 * colours through a one-entry styled attribute array with a fallback for when the theme leaves the
 * attribute unset.
 */
package com.mivorio.dev844351.app983815;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to its final value
        // before resourceId is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour; without one, the primary colour at half its alpha.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        // Keeps the RGB bits and halves the alpha; for opaque white 0xFFFFFFFF, alpha 255 becomes
        // 127, giving 0x7FFFFFFF.
        final int dimmed = (primaryColor & 0x00FFFFFF) | ((Color.alpha(primaryColor) / 2) << 24);
        return resolveColor(context, android.R.attr.textColorSecondary, dimmed);
    }

    public static int getColor(Context context, int attr) {
        return resolveColor(context, attr, Color.BLACK);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // Resolved against the context's theme; the array must be recycled after the single read,
        // and fallback is returned when index 0 holds no colour.
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        final int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
