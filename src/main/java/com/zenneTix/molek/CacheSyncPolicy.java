/*
 * Answers two storage checks for syncing the cache. Records may be kept while external storage is
 * mounted, even read-only, but downloads resume only when NetworkPolicy finds it mounted writable.
 */
package com.zenneTix.molek;

import android.os.Environment;

/**
 * The two questions a screen asks when it brings the cache records in line with the files, which
 * lie on the external storage.
 */
public final class CacheSyncPolicy {
    private CacheSyncPolicy() {
    }

    /**
     * May cached files be kept? Not while the storage is away: every cached file then counts as
     * missing.
     */
    public static boolean isCacheAllowed() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * May queued downloads be started again? Only onto writable storage.
     */
    public static boolean isDownloadAllowed() {
        return NetworkPolicy.isAllowed();
    }
}
