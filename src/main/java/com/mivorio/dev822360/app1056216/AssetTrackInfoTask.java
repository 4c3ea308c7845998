package com.mivorio.dev822360.app1056216;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor that getAssets().openFd(...) returns; the
 * descriptor is closed when read. The listener gets the tags, or null when the asset cannot be read.
 */
public class AssetTrackInfoTask extends MetadataTask<AssetFileDescriptor, AudioItem> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever, null, AudioItem.TrackType.ASSET);
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
