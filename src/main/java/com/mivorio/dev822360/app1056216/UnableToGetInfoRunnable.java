/*
 * Closes dialog 3 and tells the user in a long toast that the track info could not be obtained.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable 
{
	final Audio612862 audio;

	UnableToGetInfoRunnable(Audio612862 audio) 
	{
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
