package com.mivorio.dev794332.app1017675;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours the screens take from their theme: theme attributes, and the background of the toolbar
 * theme style (R.attr.toolbar_theme) with the text colours that read on it.
 */
public class ThemeAttrs {

    /**
     * The resource id that the theme attribute attr refers to, or 0 when the theme has none.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * The colour of the theme attribute attr, or 0 when the theme has none.
     */
    public static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The background colour (android:colorBackground) of the style styleResId, black when the
     * style sets none.
     */
    public static int getBackground(Context context, int styleResId) {
        TypedArray values = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.colorBackground});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /**
     * White on a dark background, black on a light one.
     */
    public static int getContrastColor(int background) {
        return ColorUtils.calculateLuminance(background) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The colour color at 70 % over the background, as secondary text shows on it.
     */
    public static int getSecondaryColor(int background, int color) {
        return ColorUtils.blendARGB(background, color, 0.7f);
    }
}
