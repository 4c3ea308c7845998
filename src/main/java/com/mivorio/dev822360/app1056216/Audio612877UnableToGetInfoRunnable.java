package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure instead of showing dialog 2.
 */
final class Audio612877UnableToGetInfoRunnable implements Runnable {
    Audio612877UnableToGetInfoRunnable(Audio612877 audio) {
        this.audio = audio;
    }

    final Audio612877 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
