package com.mivorio.dev822360.app1056216;

import android.os.Environment;

/**
 * When the download cache may change its folder.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** The cache folder is on external storage, so downloads and deletions need it mounted. */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached copies are kept and used; off, no file counts as cached. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** A queued track's download is started when the screen syncs the cache. */
    public static boolean downloadOnQueue() {
        return true;
    }
}
