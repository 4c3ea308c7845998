package com.mivorio.dev822360.app1056216;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Audio612885TrackInfoFallbackRunnable implements Runnable {

    Audio612885TrackInfoFallbackRunnable(Audio612885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showNoTrackState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio612885 owner;
    private final AudioItem item;
}
