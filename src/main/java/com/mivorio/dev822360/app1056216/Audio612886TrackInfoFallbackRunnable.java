/*
 * Fills the Audio612886 info fields with only the item's title and description, then shows dialog
 * 2 once the progress dialog 3 is closed and the blinking has stopped.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612886TrackInfoFallbackRunnable implements Runnable {
  final Audio612886 activity;
  final AudioItem item;
  
  Audio612886TrackInfoFallbackRunnable(Audio612886 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Same as the expansion callback, except that artist, album and year are always empty.
    activity.removeDialog(3);

    activity.stopBlinking();

    activity.showProgressIndicator();

    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoShoutcast = "";

    activity.infoDescription = item
        .description;
    activity.refreshList();
    // Set before showDialog(2), because Audio612886 fills dialog 2's sections only while this flag
    // is true.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
