package com.mivorio.dev822360.app1056216;

import android.content.Context;

/**
 * What a share text says of the app.
 */
public final class AppInfo {

    /** The app's accent colour, which the screens keep to pass to getAppName. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's name; a share text is plain, so the accent colour does not change it. */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
