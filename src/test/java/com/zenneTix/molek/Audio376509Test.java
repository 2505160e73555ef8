package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * What Audio376509 does otherwise than the other screens: its track info notes a cancelled or
 * failed load, its share text gives a track's tags, its row items act on the current track only,
 * and it saves no playlist for the player to load once the screen is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376509Test {
    private static final String SONG = TestServer.BASE + "/audio/evening.mp3";

    private TestServer server;
    private ServiceHost host;
    private ActivityController<Audio376509> controller;
    private Audio376509 screen;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().serveTracks();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio376509.class).setup();
        screen = controller.get();
        host.run();
    }

    private AudioItem item(int row) {
        return (AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return dialog;
    }

    @Test
    public void cancelledLoadShowsTheDetailsWithACancelledNote() {
        server.serve("/7.html", "text/html", "12,1,40,100,9,128,Night Song");
        Rows.choose(screen, 2, 6);
        Dialog progress = ShadowDialog.getLatestDialog();

        progress.cancel();
        host.run();

        assertFalse(progress.isShowing());
        Dialog dialog = infoDialog();
        assertEquals("Live Radio" + System.lineSeparator(), field(dialog, R.id.title_text));
        assertEquals("Loading the details was cancelled", field(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream", field(dialog, R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsAnErrorNote() {
        item(0).uri = "missing.wav";

        Rows.choose(screen, 0, 6);
        host.run();

        Dialog dialog = infoDialog();
        assertEquals("Intro" + System.lineSeparator(), field(dialog, R.id.title_text));
        assertEquals("The details could not be read", field(dialog, R.id.shoutcast_text));
        assertEquals("A short tone that ships with the app", field(dialog, R.id.description_text));
    }

    @Test
    public void shareTextGivesArtistAlbumAndYearBeforeTheUri() {
        AudioItem song = item(1);
        song.artist = "Ann Lee";
        song.album = "Dawn";
        song.year = "2019";

        Rows.choose(screen, 1, 4);

        assertEquals("Listening to Evening Song (Ann Lee, Dawn, 2019) " + SONG,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rewindOnAnotherRowLeavesThePlayingTrackWhereItIs() {
        Rows.tap(screen, 0);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.run();

        Rows.choose(screen, 1, 18);
        host.run();

        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertTrue(host.get(AudioService.class).getPosition() >= 2000);
    }

    @Test
    public void playRequestFindsNoSavedPlaylistOnceTheScreenIsGone() {
        Rows.choose(screen, 1, 11);
        controller.pause().stop().destroy();
        host.restart(AudioService.class);
        host.run();

        assertTrue(host.get(AudioCacheService.class).getCacheItem(SONG).saved);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio376509_PlaylistManager.readStatus(screen));
        assertEquals(AudioService.PlaybackState.Stopped, host.get(AudioService.class).getPlaybackState());
    }
}
