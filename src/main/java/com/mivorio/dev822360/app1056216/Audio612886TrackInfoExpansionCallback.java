/*
 * Fills the activity's track-info fields once an expansion result arrives, taking the title and
 * description from the item and the artist, album and year from the result, then refreshes the
 * list and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev822360.app1056216;

// Show track info when the expansion task is completed
final class Audio612886TrackInfoExpansionCallback implements ExpansionCallback {
  final Audio612886 activity;
  final AudioItem item;
  
  Audio612886TrackInfoExpansionCallback(Audio612886 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ExpansionResult result) {
    activity.removeDialog(3);

    activity.stopBlinking();

    activity.infoTitle = item.title;

    // A null result still writes empty strings to artist, album and year, so values left from an
    // earlier item never show.
    if (result != null) {
      activity.infoArtist = result.artist;
      activity.infoAlbum = result.album;
      activity.infoYear = result.year;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoShoutcast = "";
    activity.infoDescription = item
        .description;

    activity.refreshList();

    activity.showingTrackInfo = true;

    activity.showProgressIndicator();
    activity.showDialog(2);
  }
}
