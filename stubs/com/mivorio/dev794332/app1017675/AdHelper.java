package com.mivorio.dev794332.app1017675;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt. The screens' ad calls reach this class, and
 * it shows nothing: the ad layout stays empty.
 */
public class AdHelper {

    /**
     * Would load an ad into adLayout; the stand-in shows nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would let the next load fetch a new ad; the stand-in has none.
     */
    public static void reset() {
    }
}
