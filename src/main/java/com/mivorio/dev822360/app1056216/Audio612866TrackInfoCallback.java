/*
 * Callback that takes an expansion result for one item, closes the progress dialog, stops the
 * blink, copies artist, album and year into the owner's track info fields and opens the track info
 * dialog.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612866TrackInfoCallback implements ExpansionCallback {
	final Audio612866 owner;
	final AudioItem item;
	Audio612866TrackInfoCallback(Audio612866 owner, AudioItem item) {
	this.owner=owner;
	this.item=item;
	}
	@Override
	public final void onResult(ExpansionResult result) {
	// progress dialog
	owner.removeDialog(3);
	owner.stopBlink();
	owner.trackInfoTitle = item.title;
	// A null result still opens the dialog, with those three fields blanked so values from an
	// earlier track don't show.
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
	owner.showingTrackInfo = true;
	// track info dialog
	owner.showDialog(2);
	}
}
