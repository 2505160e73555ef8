/*
 * Each test starts the local test server with its tracks, makes every ShadowMediaPlayer source
 * report a 60 second length, and launches the screen beside a ServiceHost that the tests run after
 * each step. Tests then act on list rows through the Rows helpers and read the outcome from the
 * started share activity, or from the time label and the service position.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * What Audio376509 does otherwise than the other screens: its share text gives a track's tags, and
 * its row items act on the current track only. Its notes on a cancelled or failed track info load
 * are checked in TrackInfoTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376509Test {
    private static final String SONG = TestServer.BASE + "/audio/evening.mp3";

    private ServiceHost host;
    private Audio376509 screen;

    @Before
    public void setUp() throws Exception {
        TestServer.start().serveTracks();
        // MediaInfo(60000, 0) gives every source a 60 second duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost();
        screen = Robolectric.buildActivity(Audio376509.class).setup().get();
        host.run();
    }


    @Test
    public void shareTextGivesArtistAlbumAndYearBeforeTheUri() {
        AudioItem song = Rows.item(screen, 1);
        song.artist = "Ann Lee";
        song.album = "Dawn";
        song.year = "2019";

        // Choosing item 4 on row 1 must start the activity whose share text the assertion reads.
        Rows.choose(screen, 1, 4);

        assertEquals("Listening to Evening Song (Ann Lee, Dawn, 2019) " + SONG,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rewindOnAnotherRowLeavesThePlayingTrackWhereItIs() {
        // Starts row 0 and lets 2.5 s of main-looper time pass, so playback stands at about two
        // seconds before the rewind is chosen.
        Rows.tap(screen, 0);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.run();

        // Item 18 is chosen on row 1, not the playing row 0, so the playing track must keep its
        // position.
        Rows.choose(screen, 1, 18);
        host.run();

        // TimeFormat drops part seconds, so any position from 2000 to 2999 ms shows as "0:02".
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(host.get(AudioService.class).getPosition() >= 2000);
    }
}
