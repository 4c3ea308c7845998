package com.mivorio.dev822360.app1056216;

/**
 * Marks a part that reports on cache work; it asks for no method. Its StatusListener hears every
 * status set on an item of an AudioCacheMap.
 */
public interface ActionTask {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}
