package com.zenneTix.molek;

/**
 * A screen's hook into the download cache while it is bound to it.
 */
public interface CacheCallback {
}
