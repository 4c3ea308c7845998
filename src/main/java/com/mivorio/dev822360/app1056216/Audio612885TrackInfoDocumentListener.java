/*
 * Passes the outcome of a fetch for one AudioItem back to its owner. A parsed ShoutcastInfo goes
 * to showTrackInfo with that item, and HTTP or not-a-status-page errors store the failing URI in
 * the owner's lastBadHtml field.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612885TrackInfoDocumentListener implements HtmlFetchTask.DocumentListener {

    Audio612885TrackInfoDocumentListener(Audio612885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDocumentParsed(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String uri, int errorType) {
        // Only a server without a status page is remembered. Other errors are ignored.
        if (errorType == HtmlFetchTask.HTTP_ERROR || errorType == HtmlFetchTask.NOT_A_STATUS_PAGE) owner.lastBadHtml = uri;
    }

    private final Audio612885 owner;
    private final AudioItem item;
}
