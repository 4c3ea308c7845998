/*
 * Receives the expansion result for one audio item, copies the item's title and description and
 * the result's artist, album and year into the activity's track-info fields, then shows the track
 * info dialog.
 */
package com.mivorio.dev822360.app1056216;

final class Audio612877TrackInfoExpansionCallback implements ExpansionCallback {
    final Audio612877 audio;
    final AudioItem item;

    Audio612877TrackInfoExpansionCallback(Audio612877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpansionResult expansionResult) {
        // The progress dialog is removed and the blinking stopped before the track info dialog is
        // shown.
        audio.removeDialog(Audio612877.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank; the
        // shoutcast field is cleared in both cases.
        if (expansionResult != null) {
            audio.trackInfoArtist = expansionResult.artist;
            audio.trackInfoAlbum = expansionResult.album;
            audio.trackInfoYear = expansionResult.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio612877.DIALOG_SHOW_TRACK_INFO);
    }
}
