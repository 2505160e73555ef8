/*
 * Holds one url's cache record as plain public fields, with its state taken from the CacheState
 * list; copy() gives an independent snapshot of it.
 */
package com.zenneTix.molek;

/**
 * What the download cache knows of one url: its state, whether its file is stored, the file's
 * name in the cache directory and the stored playback position.
 */
public class CacheItem {

    /**
     * The names are stored in the cache files, so they must not change.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public boolean saved;
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress;

    /**
     * A new item that nothing is known of.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so setting the copy's fields leaves this item as it was; sharing the
     * file name string is harmless because Java strings cannot change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.saved = saved;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
