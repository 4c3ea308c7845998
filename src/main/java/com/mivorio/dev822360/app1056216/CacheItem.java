package com.mivorio.dev822360.app1056216;

/**
 * What the download cache knows about one track; an AudioCacheMap holds one per track uri.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Name of the track's file in the cache folder, "" while it has none. */
    public String fileName = "";
    /** The file holds the whole track. */
    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    /** Playback progress kept for the track. */
    public int progress;

    /** A fresh item for a track the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
