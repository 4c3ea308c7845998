package com.mivorio.dev822360.app1056216;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: it loads no ads, so the screens'
 * banner layout stays empty.
 */
public final class AdManager {

    /** Would load a content ad into the layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void onActivityRestart() {
    }
}
