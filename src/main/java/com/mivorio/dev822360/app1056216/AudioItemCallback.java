package com.mivorio.dev822360.app1056216;

final class AudioItemCallback implements HtmlFetchTask.DocumentListener {
	final AudioItem item;

	AudioItemCallback(Audio612887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	private final Audio612887 audio;

	@Override
	public final void onError(String urlString, int code) {
		// Only a server without a status page is recorded as lastUrl. All other codes are ignored.
		switch (code) {
		case HtmlFetchTask.HTTP_ERROR:
		case HtmlFetchTask.NOT_A_STATUS_PAGE:
			audio.lastUrl = urlString;
			break;
		}
	}

	@Override
	public final void onDocumentParsed(ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);

	}

}
