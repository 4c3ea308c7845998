/*
 * Shows track info without a lookup result: removes dialog 3, stops blinking, fills the title and
 * description from the item, blanks the other info fields, refreshes the list and opens dialog 2.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612887ShowTrackInfoRunnable implements Runnable {
	Audio612887ShowTrackInfoRunnable(Audio612887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	private final Audio612887 audio;
	final AudioItem item;

    @Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.showProgressIndicator();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
