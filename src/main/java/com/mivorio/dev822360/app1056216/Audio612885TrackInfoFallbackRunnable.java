/*
 * Swaps the progress dialog of an Audio612885 screen for its track-info dialog, blanking artist,
 * album, year and Shoutcast text so that no value from an earlier track shows beside this item's
 * title and description.
 */
package com.mivorio.dev822360.app1056216;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio612885TrackInfoFallbackRunnable implements Runnable {

    Audio612885TrackInfoFallbackRunnable(Audio612885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio612885.DIALOG_GETTING_TRACK_INFO);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio612885.DIALOG_TRACK_INFO);
    }

    private final Audio612885 owner;
    private final AudioItem item;
}
