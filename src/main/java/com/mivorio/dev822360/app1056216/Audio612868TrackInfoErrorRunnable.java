/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class Audio612868TrackInfoErrorRunnable implements Runnable {
	final Audio612868 owner;
	Audio612868TrackInfoErrorRunnable(Audio612868 owner) {
	this.owner=owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio612868.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner,
		R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
