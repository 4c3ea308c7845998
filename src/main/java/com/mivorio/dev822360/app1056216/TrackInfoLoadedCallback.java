/*
 * Fills the activity's track-info fields from an expansion result and the item, then swaps dialog
 * 3 for dialog 2.
 */
package com.mivorio.dev822360.app1056216;

final class TrackInfoLoadedCallback implements ExpansionCallback {
	final AudioItem item;

	TrackInfoLoadedCallback(Audio612887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	private final Audio612887 audio;

	@Override
	public final void onResult(ExpansionResult result) {
		audio.removeDialog(3);
		audio.stopBlinking();

		audio.infoTitle = item.title;
		// A null result blanks artist, album and year instead of failing, so dialog 2 still opens
		// with the item's title and description.
		if (result != null) {
			audio.infoArtist = result.artist;
			audio.infoAlbum = result.album;
			audio.infoYear = result.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showProgressIndicator();
		audio.showDialog(2);
	}
}
