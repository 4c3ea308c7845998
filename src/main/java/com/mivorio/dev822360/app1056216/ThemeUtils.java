package com.mivorio.dev822360.app1056216;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_grid_columns);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource a theme attribute points at (a style, say), or 0 when the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The theme's main text colour. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's second text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
