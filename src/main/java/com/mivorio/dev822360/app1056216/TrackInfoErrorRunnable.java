/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Audio612887 audio) {
		this.audio = audio;
	}

	private final Audio612887 audio;

    @Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
