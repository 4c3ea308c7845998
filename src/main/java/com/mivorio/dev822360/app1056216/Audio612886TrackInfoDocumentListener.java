package com.mivorio.dev822360.app1056216;

// Display shoutcast information when the fetch is completed
// and remember the URL on certain errors
final class Audio612886TrackInfoDocumentListener implements HtmlFetchTask.DocumentListener {
  final Audio612886 activity;
  final AudioItem item;
  
  Audio612886TrackInfoDocumentListener(Audio612886 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onDocumentParsed(ShoutcastInfo info) {
    // The stream's status, or the failure toast when there is none
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String errorURL, int errorCode) {
    // Only for these two error codes
    if (errorCode == HtmlFetchTask.HTTP_ERROR
        || errorCode == HtmlFetchTask.NOT_A_STATUS_PAGE) {
      // Remember URL we tried to load
      activity.lastUrl = errorURL;
    }
  }
}
