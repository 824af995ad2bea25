package com.galribex.azanaudiomp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from the current theme and from styles such as the toolbar theme.
 */
public final class ThemeAttributes {

    // Attributes read from a style by obtainAttributes, in ascending id order as
    // obtainStyledAttributes needs: framework attributes come before the app's.
    private static final int[] CONTROL_ATTRS = {
            android.R.attr.disabledAlpha,
            android.R.attr.textColorPrimary
    };
    private static final int INDEX_DISABLED_ALPHA = 0;
    private static final int INDEX_TEXT_COLOR_PRIMARY = 1;

    // White at 87%, the primary text color on a dark toolbar
    static final int DEFAULT_CONTROL_COLOR = 0xDFFFFFFF;
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeAttributes() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The control attributes of the style resId, resolved against the context's theme. Each
     * getter below reads the array once and recycles it.
     */
    public static TypedArray obtainAttributes(Context context, int resId) {
        return context.getTheme().obtainStyledAttributes(resId, CONTROL_ATTRS);
    }

    /**
     * The style's primary text color, which its controls are drawn in.
     */
    public static int getControlColor(TypedArray attributes) {
        int color = attributes.getColor(INDEX_TEXT_COLOR_PRIMARY, DEFAULT_CONTROL_COLOR);
        attributes.recycle();
        return color;
    }

    /**
     * controlColor with its alpha scaled by the style's disabledAlpha. Example: 0xDFFFFFFF with
     * disabledAlpha 0.5 gives 0x6FFFFFFF.
     */
    public static int getInactiveControlColor(TypedArray attributes, int controlColor) {
        float disabledAlpha = attributes.getFloat(INDEX_DISABLED_ALPHA, DEFAULT_DISABLED_ALPHA);
        attributes.recycle();
        int alpha = Math.round(Color.alpha(controlColor) * disabledAlpha);
        return (controlColor & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The color the theme attribute holds, or 0 when the theme does not set it.
     */
    public static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
