/*
 * Handles an expansion result for an audio item by opening track info dialog 2 with the result's
 * artist, album and year, plus the item's title and description.
 */
package com.mivorio.dev822360.app1056216;

final class TrackInfoExpansionCallback implements ExpansionCallback 
{
	final Audio612862 audio;
	final AudioItem item;

	TrackInfoExpansionCallback(Audio612862 audio, AudioItem item) 
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult(final ExpansionResult result) 
    {
    	audio.removeDialog(3);
    	audio.clearTrackInfo();
    	audio.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with those three fields blank.
    	if (result != null) {
	    	audio.trackInfoArtist = result.artist;
	    	audio.trackInfoAlbum = result.album;
	    	audio.trackInfoYear = result.year;
    	} else {
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = ""; 
    	audio.trackInfoDescription = item.description;
    	audio.updateTrackInfoViews();
    	audio.showingTrackInfo = true;
    	audio.refreshTrackInfoDialog();
    	audio.showDialog(2);
    }
}
