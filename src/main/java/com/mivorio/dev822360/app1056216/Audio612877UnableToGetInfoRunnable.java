package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure instead of showing the track info dialog.
 */
final class Audio612877UnableToGetInfoRunnable implements Runnable {
    Audio612877UnableToGetInfoRunnable(Audio612877 audio) {
        this.audio = audio;
    }

    final Audio612877 audio;

    @Override
    public final void run() {
        audio.removeDialog(Audio612877.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
