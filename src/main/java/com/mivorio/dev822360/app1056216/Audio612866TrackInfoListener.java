package com.mivorio.dev822360.app1056216;

/**
 * Forwards HTML fetch results for one item to its owner. Only the codes HTTP_ERROR and
 * NOT_A_STATUS_PAGE keep the failed stream uri in lastBadHtml; other codes are dropped.
 */
final class Audio612866TrackInfoListener implements HtmlFetchTask.DocumentListener {
	final Audio612866 owner;
	final AudioItem item;
	Audio612866TrackInfoListener(Audio612866 owner, AudioItem item) {
	this.owner=owner;
	this.item=item;
	}
	@Override
	public final void onDocumentParsed(ShoutcastInfo info) {
	owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int errorCode) {
	switch (errorCode) {
	case HtmlFetchTask.HTTP_ERROR:
	case HtmlFetchTask.NOT_A_STATUS_PAGE:
	owner.lastBadHtml = uri;
	break;
	default:
	break;
	}
	}
}
