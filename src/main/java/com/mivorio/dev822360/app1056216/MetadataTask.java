package com.mivorio.dev822360.app1056216;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: it runs off the main thread and reports to its listener on the main thread. A screen keeps
 * the running one and cancels it (cancel(true)) when it leaves; a cancelled lookup reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags of a file: title, artist, album and year (each may be null), or null when none could be read. */
    public interface Listener {
        void onMetadataLoaded(AudioItem metadata);
    }

    /** The tags in the retriever's data source, which is set; the retriever is released. */
    static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.TrackType trackType) {
        try {
            AudioItem tags = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, trackType);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
