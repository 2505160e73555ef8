/*
 * Declares the calls that queue a url for download and update a cache record's state, saved flag
 * or progress by its key.
 */
package com.zenneTix.molek;

/**
 * What a client may ask of the download cache.
 */
public interface ActionTask {
    boolean enqueueDownload(String url);

    void setStatus(String key, CacheItem.CacheState status);

    void setIsSaved(String key, boolean saved);

    void setProgress(String key, int progress);
}
