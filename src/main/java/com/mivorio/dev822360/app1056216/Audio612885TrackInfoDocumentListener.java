package com.mivorio.dev822360.app1056216;

/**
 * Lookup listener for one item. Info goes to Audio612885.showTrackInfo.
 */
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
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the returned HTML. Other errors are ignored.
        if (errorType == -3 || errorType == -1) owner.lastBadHtml = html;
    }

    private final Audio612885 owner;
    private final AudioItem item;
}
