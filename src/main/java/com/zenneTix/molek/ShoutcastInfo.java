/*
 * Holds listener counts, stream status, bitrate and song title parsed from a SHOUTcast status
 * page. parse builds a fresh instance per page, while one shared empty instance stands for no
 * status, so callers test for it by identity rather than by field values.
 */
package com.zenneTix.molek;

/**
 * A SHOUTcast server's status, as its /7.html page gives it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 while the stream is offline */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String currentSong = "";

    /**
     * The info that stands for no status; compare it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the page body, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle"; the song title may hold commas of its own.
     * Returns null when the page has not that form.
     */
    static ShoutcastInfo parse(String page) {
        // Strips every tag, across line breaks too, leaving only the comma list of the page body.
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // A limit of 7 keeps commas of the title inside the last field: "5,1,9,50,7,128,Hi, there"
        // gives the title "Hi, there".
        String[] fields = body.split(",", 7);
        // Six fields without a title still parse, giving an empty song.
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.currentSong = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }

    /**
     * "" when the server names no song.
     */
    public String getCurrentSong() {
        return currentSong;
    }
}
