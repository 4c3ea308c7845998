/*
 * After closing dialog 3 and clearing earlier details, opens track info dialog 2 showing only the
 * item's own title and description, with artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev822360.app1056216;

final class ShowTrackInfoRunnable implements Runnable 
{
	final Audio612862 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio612862 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = ""; 
		audio.trackInfoDescription = item.description; 
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
