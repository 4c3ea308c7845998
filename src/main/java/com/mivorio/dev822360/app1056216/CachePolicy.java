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

    /** Files in the cache count as cached copies, so a cached track plays from its file. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** A track queued for download starts downloading once a screen finds it queued. */
    public static boolean downloadOnQueue() {
        return true;
    }
}
