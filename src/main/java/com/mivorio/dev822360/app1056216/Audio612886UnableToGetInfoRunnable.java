/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.mivorio.dev822360.app1056216;

import android.widget.Toast;

// Show error if fetch of track info fails
final class Audio612886UnableToGetInfoRunnable implements Runnable {
  final Audio612886 activity;
  
  Audio612886UnableToGetInfoRunnable(Audio612886 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
