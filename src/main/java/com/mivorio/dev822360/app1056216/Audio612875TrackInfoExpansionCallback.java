package com.mivorio.dev822360.app1056216;

// Referenced classes of package com.mivorio.dev822360.app1056216:
//            Audio612875, AudioItem

final class Audio612875$17
    implements ExpansionCallback {

    final AudioItem item;
    final Audio612875 audio;
    
    Audio612875$17(Audio612875 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ExpansionResult expansionresult) {
        
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so no values
        // from a previous track remain.
        if (expansionresult != null) {
            audio.trackInfoArtist = expansionresult.artist;
            audio.trackInfoAlbum = expansionresult.album;
            audio.trackInfoYear = expansionresult.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is cleared so none from an earlier stream appears with this track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
