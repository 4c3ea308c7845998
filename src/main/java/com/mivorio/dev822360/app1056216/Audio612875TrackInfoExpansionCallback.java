/*
 * Fills the track info fields of an Audio612875 from an expansion result, after removing dialog 3
 * and stopping the blinking, then shows dialog 2. A null result leaves artist, album and year
 * empty.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612875TrackInfoExpansionCallback
    implements ExpansionCallback {

    final AudioItem item;
    final Audio612875 audio;
    
    Audio612875TrackInfoExpansionCallback(Audio612875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpansionResult expansionResult) {
        
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        if (expansionResult != null) {
            audio.trackInfoArtist = expansionResult.artist;
            audio.trackInfoAlbum = expansionResult.album;
            audio.trackInfoYear = expansionResult.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not a result arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
