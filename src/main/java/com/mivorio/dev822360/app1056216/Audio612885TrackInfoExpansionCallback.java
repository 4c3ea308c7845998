/*
 * Bound to one AudioItem at construction. On a result, it copies the item's title and description
 * and the result's artist, album and year into the owner's fields. It then sets showingTrackInfo
 * before the dialog is requested.
 */
package com.mivorio.dev822360.app1056216;

/**
 * Fills the track-info fields from the expansion result, then shows the track-info dialog in place
 * of the progress dialog.
 */
final class Audio612885TrackInfoExpansionCallback implements ExpansionCallback {

    Audio612885TrackInfoExpansionCallback(Audio612885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ExpansionResult result) {
        owner.removeDialog(Audio612885.DIALOG_GETTING_TRACK_INFO);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This field is cleared because this path has no ShoutcastInfo to fill it from.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio612885.DIALOG_TRACK_INFO);
    }

    private final Audio612885 owner;
    private final AudioItem item;
}
