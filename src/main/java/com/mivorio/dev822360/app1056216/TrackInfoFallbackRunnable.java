package com.mivorio.dev822360.app1056216;

/**
 * Shows the track info dialog with only the item's title and description when no expanded info
 * is available.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    TrackInfoFallbackRunnable(Audio612877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio612877 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(Audio612877.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio612877.DIALOG_SHOW_TRACK_INFO);
    }
}
