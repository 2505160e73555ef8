/*
 * Plain holder of four tag strings, all null until filled.
 */
package com.zenneTix.molek;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
