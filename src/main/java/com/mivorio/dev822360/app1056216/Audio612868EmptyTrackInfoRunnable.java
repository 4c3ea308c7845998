/*
 * Runnable that closes the getting-track-info dialog, hides the title blink and opens the track
 * info dialog with only the item's title and description.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612868EmptyTrackInfoRunnable implements Runnable {
	final Audio612868 owner;
	final AudioItem item;
	Audio612868EmptyTrackInfoRunnable(Audio612868 owner, AudioItem item) {
	this.owner=owner;
	this.item=item;
	}

	@Override
	public final void run() {
	owner.removeDialog(Audio612868.DIALOG_GETTING_TRACK_INFO);
	owner.hideTitleBlink();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	// Resetting the stored scroll offset to 0 keeps the new text from opening at the earlier
	// track's position.
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.showDialog(Audio612868.DIALOG_TRACK_INFO);
	}
}
