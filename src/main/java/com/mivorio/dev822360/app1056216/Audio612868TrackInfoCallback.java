/*
 * Callback that takes an expansion result for one item, closes the getting-track-info dialog,
 * hides the title blink, stores artist, album and year in the owner's fields and opens the track
 * info dialog.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612868TrackInfoCallback implements ExpansionCallback {
	final Audio612868 owner;
	final AudioItem item;
	Audio612868TrackInfoCallback(Audio612868 owner, AudioItem item) {
	this.owner=owner;
	this.item=item;
	}
	@Override
	public final void onResult(ExpansionResult result) {
	owner.removeDialog(Audio612868.DIALOG_GETTING_TRACK_INFO);
	owner.hideTitleBlink();
	owner.trackInfoTitle = item.title;
	// A null result still opens the dialog, with blank artist, album and year.
	if (result != null) {
	owner.trackInfoArtist = result.artist;
	owner.trackInfoAlbum = result.album;
	owner.trackInfoYear = result.year;
	}
	else {
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	// The stored scroll offset goes back to 0 for each new track.
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.showDialog(Audio612868.DIALOG_TRACK_INFO);
	}
}
