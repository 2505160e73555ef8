package com.zenneTix.molek;

/**
 * The two questions a screen asks when it brings the cache records in line with the files.
 */
public final class CacheSyncPolicy {
    static volatile boolean cacheAllowed = true;
    static volatile boolean downloadAllowed = true;

    private CacheSyncPolicy() {
    }

    /**
     * May cached files be kept? When not, every cached file counts as missing.
     */
    public static boolean isCacheAllowed() {
        return cacheAllowed;
    }

    /**
     * May queued downloads be started again?
     */
    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }
}
