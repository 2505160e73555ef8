/*
 * Receives the key whose cache state changed, together with that new state.
 */
package com.zenneTix.molek;

/**
 * Told of each status change in a cache map.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
