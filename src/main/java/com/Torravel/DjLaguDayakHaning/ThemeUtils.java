/*
 * Reads colours and resource ids from a context's theme so the player controls can match it. Each
 * lookup fills a one-entry TypedArray or a TypedValue. Arrays are recycled in a finally block, so
 * they go back even when a read throws. getSecondaryColor takes the result of getPrimaryColor as
 * the base for its fallback.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources from the current theme, for the player controls.
 */
final class ThemeUtils {

    private ThemeUtils() {}

    /** The colour value of a theme attribute. */
    static int resolveColor(Context context, int attrRes) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attrRes});
        try {
            // A theme without this attribute yields Color.TRANSPARENT, so a missing colour looks
            // the same as a transparent one.
            return array.getColor(0, Color.TRANSPARENT);
        } finally {
            array.recycle();
        }
    }

    /** The resource id a theme attribute holds; 0 when the theme does not define it. */
    static int resolveResourceId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, false)) {
            return 0;
        }
        // resolveRefs is false, so a reference is not followed: its target id is in data, and
        // resourceId is read only for other types.
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId;
    }

    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Active control colour: the theme's primary text colour. */
    static int getPrimaryColor(Context themed) {
        return textColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** Inactive control colour: the theme's secondary text colour, else the active colour dimmed. */
    static int getSecondaryColor(Context themed, int activeColor) {
        // The fallback keeps the RGB bits and sets alpha to 0x80, so 0xFF112233 becomes
        // 0x80112233, about half as opaque.
        return textColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    private static int textColor(Context themed, int attrRes, int fallback) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attrRes});
        try {
            ColorStateList colors = array.getColorStateList(0);
            // The state list's default colour is used, so colours for pressed or disabled states
            // are ignored.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            array.recycle();
        }
    }
}
