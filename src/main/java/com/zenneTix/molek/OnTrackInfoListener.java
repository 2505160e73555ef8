/*
 * A single-method callback that delivers a track's TrackInfo to a listener.
 */
package com.zenneTix.molek;

/**
 * Receives the tags of a track.
 */
public interface OnTrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
