package com.mivorio.dev822360.app1056216;

/**
 * The helper files' form of a tag lookup's listener: it gets the artist, album and year of a track, or null when
 * none could be read. A tag lookup (AssetTrackInfoTask, HttpMetadataTask) reports to it as to any
 * MetadataTask.Listener.
 */
interface ExpansionCallback extends MetadataTask.Listener {
    void onResult(ExpansionResult result);

    @Override
    default void onMetadataLoaded(AudioItem metadata) {
        onResult(metadata == null ? null : new ExpansionResult(metadata.artist, metadata.album, metadata.year));
    }
}
