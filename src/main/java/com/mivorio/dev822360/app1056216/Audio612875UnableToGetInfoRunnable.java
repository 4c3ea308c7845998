/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class Audio612875UnableToGetInfoRunnable
    implements Runnable {

    final Audio612875 audio;

    Audio612875UnableToGetInfoRunnable(Audio612875 audio) {
    	this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
