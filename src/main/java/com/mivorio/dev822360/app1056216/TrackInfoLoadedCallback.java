package com.mivorio.dev822360.app1056216;

final class TrackInfoLoadedCallback implements ExpansionCallback {
	final AudioItem item;

	TrackInfoLoadedCallback(Audio612887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	private final Audio612887 audio;

	/**
	 * Replaces dialog 3 with dialog 2. A null result blanks artist, album and year rather than
	 * keeping earlier values.
	 */
	@Override
	public final void onResult(ExpansionResult result) {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();

		this.audio.infoTitle = item.title;
		if (result != null) {
			this.audio.infoArtist = result.artist;
			this.audio.infoAlbum = result.album;
			this.audio.infoYear = result.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = item.description;
		this.audio.refreshList();
		this.audio.showingTrackInfo = true;
		this.audio.showProgressIndicator();
		this.audio.showDialog(2);
	}
}
