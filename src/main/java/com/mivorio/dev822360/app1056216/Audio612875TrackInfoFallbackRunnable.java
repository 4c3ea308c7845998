/*
 * Shows the same track info dialog as an expansion with no result: artist, album, year and
 * Shoutcast are cleared, the item's title and description are kept, and dialog 2 is shown.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612875TrackInfoFallbackRunnable
    implements Runnable {

    final AudioItem item;
    final Audio612875 audio;
    
    Audio612875TrackInfoFallbackRunnable(Audio612875 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
