package com.mivorio.dev822360.app1056216;

final class Audio612887ShowTrackInfoRunnable implements Runnable {
	Audio612887ShowTrackInfoRunnable(Audio612887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	private final Audio612887 audio;
	final AudioItem item;

    /**
     * The same display as TrackInfoLoadedCallback without lookup data: only the title and
     * description are filled, and the rest are blanked.
     */
    @Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopBlinking();
		this.audio.showProgressIndicator();
		this.audio.infoTitle = item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = item.description;
		this.audio.refreshList();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
