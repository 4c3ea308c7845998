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
		// Only codes -3 and -1 record the URL as lastUrl. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this.audio.lastUrl = urlString;
			break;
		}
	}

	@Override
	public final void onDocumentParsed(ShoutcastInfo shoutcastInfo) {
		final AudioItem audioItem = item;
		this.audio.showTrackInfo(audioItem, shoutcastInfo);

	}

}
