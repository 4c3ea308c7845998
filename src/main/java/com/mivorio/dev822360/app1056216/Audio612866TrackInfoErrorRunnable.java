/*
 * Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class Audio612866TrackInfoErrorRunnable implements Runnable {
	final Audio612866 owner;
	Audio612866TrackInfoErrorRunnable(Audio612866 owner) {
	this.owner=owner;
	}

	@Override
	public final void run() {
		// progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner,
		R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
