/*
 * Lists player types, and STREAM is its only constant.
 */
package com.zenneTix.molek;

/**
 * How the audio service plays remote tracks.
 */
public enum PlayerType {
    STREAM
}
