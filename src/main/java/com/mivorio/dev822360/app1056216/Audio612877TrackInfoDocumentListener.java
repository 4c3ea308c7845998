package com.mivorio.dev822360.app1056216;

/**
 * Passes loaded track info to the activity and keeps the stream's uri only for certain error
 * codes.
 */
final class Audio612877TrackInfoDocumentListener implements HtmlFetchTask.DocumentListener {
    Audio612877TrackInfoDocumentListener(Audio612877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio612877 audio;
    final AudioItem item;

    @Override
    public final void onDocumentParsed(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only the codes for a server without a status page store the uri in lastHtml. All other
        // codes are ignored.
        switch (code) {
            case HtmlFetchTask.HTTP_ERROR:
            case HtmlFetchTask.NOT_A_STATUS_PAGE:
                audio.lastHtml = uri;
                break;
        }
    }
}
