/*
 * Runnable that closes the progress dialog, stops the blinking and opens the track info dialog
 * filled with only the item's title and description.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612866EmptyTrackInfoRunnable implements Runnable {
	final Audio612866 owner;
	final AudioItem item;
	Audio612866EmptyTrackInfoRunnable(Audio612866 owner, AudioItem item) {
	this.owner=owner;
	this.item=item;
	}

	@Override
	public final void run() {
	// progress dialog
	owner.removeDialog(3);
	owner.stopBlink();
	owner.trackInfoTitle = item.title;
	// Blank strings clear any artist, album, year or stream text left from an earlier track.
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.showingTrackInfo = true;
	// track info dialog
	owner.showDialog(2);
	}
}
