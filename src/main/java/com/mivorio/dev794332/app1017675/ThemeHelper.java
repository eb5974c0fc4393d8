package com.mivorio.dev794332.app1017675;

import android.content.Context;

/**
 * The app's name as the screens show it in their default share text.
 */
public class ThemeHelper {

    /**
     * The string resource id of the app's name (its label), or 0 when the label is not a
     * resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name: the string nameResId, or the app's label when nameResId is 0.
     */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
