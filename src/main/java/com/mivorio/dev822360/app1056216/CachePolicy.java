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

    /** Downloaded copies are kept and used: a track whose file is in the cache counts as cached. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** A track queued for download starts downloading when a screen brings its cache in line. */
    public static boolean downloadOnQueue() {
        return true;
    }
}
