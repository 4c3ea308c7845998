package com.mivorio.dev822360.app1056216;

import android.content.Context;

public final class PodcastPreferences {

    /** The app plays every track through AudioService, as a stream. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
