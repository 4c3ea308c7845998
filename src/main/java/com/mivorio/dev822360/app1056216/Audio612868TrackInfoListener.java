package com.mivorio.dev822360.app1056216;

/**
 * Forwards HTML fetch results for one item to its owner. Only error codes -3 and -1 keep the
 * returned contents in lastBadHtml; other codes are dropped.
 */
final class Audio612868TrackInfoListener implements HtmlFetchTask.DocumentListener {
	final Audio612868 owner;
	final AudioItem item;
	Audio612868TrackInfoListener(Audio612868 owner, AudioItem item) {
	this.owner=owner;
	this.item=item;
	}
	@Override
	public final void onDocumentParsed(ShoutcastInfo info) {
	owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String contents, int errorCode) {
	switch (errorCode) {
	case -3:
	case -1:
	owner.lastBadHtml = contents;
	break;
	default:
	break;
	}
	}
}
