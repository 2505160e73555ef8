/*
 * Checks only that external storage is mounted writable; read-only or absent storage gives false.
 */
package com.zenneTix.molek;

import android.os.Environment;

/**
 * Whether the download cache may fetch and remove files now. The cache keeps its files on the
 * external storage, so that must be mounted and writable.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
