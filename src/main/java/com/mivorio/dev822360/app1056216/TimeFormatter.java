package com.mivorio.dev822360.app1056216;

import java.util.Locale;

public final class TimeFormatter {

    /** A time in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
