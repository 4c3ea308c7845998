package com.mivorio.dev822360.app1056216;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file by its uri: an http(s) address or a local file. The listener gets the tags, or
 * null when the file cannot be read.
 */
public class HttpMetadataTask extends MetadataTask<String, AudioItem> {

    private final Listener listener;

    public HttpMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        String uri = params[0];
        boolean http = uri.startsWith("http://") || uri.startsWith("https://");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (http) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever, uri, http ? AudioItem.TrackType.HTTP : AudioItem.TrackType.FILE);
    }

    @Override
    protected void onPostExecute(AudioItem metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
