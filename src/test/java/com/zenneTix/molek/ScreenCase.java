/*
 * Describes each playlist screen that the parameterized tests run against: its activity class, its
 * title, an optional remote playlist path and a function that reads the status its playlist
 * manager stored. ALL holds the four cases. all and expandable wrap them as the one-element arrays
 * that ParameterizedRobolectricTestRunner passes to test constructors; expandable keeps only the
 * cases with a playlist path. toString gives the activity's simple name, which the runner puts in
 * test names.
 */
package com.zenneTix.molek;

import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

/**
 * What the shared tests need to know of a playlist screen. Every screen's rows 0, 1 and 2 are
 * the same sample tracks: an asset, a song on the test server and its live stream. An expandable
 * screen's row 3 is a playlist file, expanded into "Night Show" and "Radio Two".
 */
final class ScreenCase {
    /**
     * Each screen has its own manager class, so each case carries its own status reader. The cases
     * with a null path have no playlist row to expand.
     */
    static final ScreenCase AUDIO_376505 = new ScreenCase(Audio376505.class, "Evening Radio",
            "/Audio376505/radio.m3u", Audio376505_PlaylistManager::readStatus);
    /**
     * notingFailedLoads is chained only here, so only this case expects a note after a failed or
     * cancelled load.
     */
    static final ScreenCase AUDIO_376509 = new ScreenCase(Audio376509.class, "Morning Radio",
            null, Audio376509_PlaylistManager::readStatus).notingFailedLoads();
    static final ScreenCase AUDIO_376512 = new ScreenCase(Audio376512.class, "Night Radio",
            "/Audio376512/radio.pls", Audio376512_PlaylistManager::getStatus);
    static final ScreenCase AUDIO_376514 = new ScreenCase(Audio376514.class, "Weekend Radio",
            null, Audio376514_PlaylistManager::readStatus);

    static final ScreenCase[] ALL = {AUDIO_376505, AUDIO_376509, AUDIO_376512, AUDIO_376514};

    final Class<? extends AndromoActivity> screen;
    final String title;
    /** the test server's path of the playlist file in the screen's arrays, or null */
    final String playlistPath;
    final boolean expandable;
    private final Function<ContextWrapper, PlaylistStatus> status;
    /** whether a cancelled or failed track info load shows the details with a note */
    boolean notesFailedLoads;

    private ScreenCase(Class<? extends AndromoActivity> screen, String title, String playlistPath,
                       Function<ContextWrapper, PlaylistStatus> status) {
        this.screen = screen;
        this.title = title;
        this.playlistPath = playlistPath;
        // Derived, never set on its own: a case is expandable exactly when it has a playlist path.
        this.expandable = playlistPath != null;
        this.status = status;
    }

    /**
     * The titles of the rows once the screen has opened.
     */
    String[] trackTitles() {
        // Five titles once row 3's playlist file has been expanded into its two entries, three
        // otherwise. The order matches the playlists that TestServer.serveTracks serves.
        return expandable
                ? new String[]{"Intro", "Evening Song", "Live Radio", "Night Show", "Radio Two"}
                : new String[]{"Intro", "Evening Song", "Live Radio"};
    }

    /**
     * Changes the case it is called on and returns that same case, so it fits the chained static
     * initialisers.
     */
    private ScreenCase notingFailedLoads() {
        notesFailedLoads = true;
        return this;
    }

    String playlistFile() {
        // For example, Audio376505_playlist.json for the first case.
        return screen.getSimpleName() + "_playlist.json";
    }

    /**
     * The last status the screen's playlist manager stored.
     */
    PlaylistStatus status(ContextWrapper context) {
        // Reads through the screen's manager with the given context on every call, so it sees
        // whatever was stored last.
        return status.apply(context);
    }

    static Collection<Object[]> all() {
        Collection<Object[]> cases = new ArrayList<>();
        for (ScreenCase c : ALL) {
            cases.add(new Object[]{c});
        }
        return cases;
    }

    static Collection<Object[]> expandable() {
        Collection<Object[]> cases = new ArrayList<>();
        for (ScreenCase c : ALL) {
            if (c.expandable) {
                cases.add(new Object[]{c});
            }
        }
        return cases;
    }

    @Override
    public String toString() {
        return screen.getSimpleName();
    }
}
