package com.mivorio.dev822360.app1056216;

import android.content.Context;

public final class ThemeUtils {

    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjust_grid_columns);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
