package com.zenneTix.molek;

/**
 * Whether the download cache may fetch and remove files now.
 */
public final class NetworkPolicy {
    static volatile boolean allowed = true;

    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return allowed;
    }
}
