/*
 * Reads colors and resource ids from theme attributes, and derives the full-opacity and 40%
 * opacity colors used for active and inactive controls.
 */
package com.evsalix.mpokoratombejuly;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        // Resolved against the context's current theme. An unset attribute gives black.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            // The TypedArray must be recycled, but only after getColor has read it, so the finally
            // block does it.
            array.recycle();
        }
    }

    /**
     * The resource an attribute of the current theme points at, or 0 when it is not set.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference is kept rather than followed, so data holds the
        // resource id. A literal value, such as a color given inline, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /**
     * The primary text color of the given theme, the color its controls are drawn in.
     */
    public static int getThemeColor(Context context, int themeResId) {
        // Reads from the given theme style, not from the context's own theme. An unset attribute
        // gives white.
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /**
     * An active control shows the theme color fully opaque.
     */
    public static int activeColor(int themeColor) {
        // Forces the alpha byte to 0xFF, so 0x80336699 becomes 0xFF336699.
        return themeColor | 0xFF000000;
    }

    /**
     * An inactive control shows the active color at 40% opacity.
     */
    public static int inactiveColor(int themeColor, int activeColor) {
        // Keeps the active color's RGB and sets the alpha to 0x66, which is 102 of 255 or 40%. So
        // 0xFF336699 becomes 0x66336699.
        return (activeColor & 0x00FFFFFF) | 0x66000000;
    }
}
