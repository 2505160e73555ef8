/*
 * Runs each screen's playback controls against AudioService. setUp starts the tracks server, makes
 * every source last 60000 ms, launches the activity and takes the service from the ServiceHost.
 * The helpers click a view, choose a toolbar item or advance the main looper's clock, and each is
 * followed by host.run() before anything is asserted. Tests cover the title and time labels, the
 * play and pause buttons, seeking, repeat and shuffle modes kept across launches, a failing
 * source, and the row items that act on a single row.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Each screen drives the real AudioService, whose MediaPlayer is Robolectric's stand-in, told that
 * every source lasts a minute.
 */
public class PlaybackTest extends ScreenTest {
    private ServiceHost host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private AudioService service;

    public PlaybackTest(ScreenCase c) {
        super(c);
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start().serveTracks();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost();
        controller = Robolectric.buildActivity(c.screen).setup();
        screen = controller.get();
        host.run();
        service = host.get(AudioService.class);
    }

    /**
     * Reads the label as a String, because getText returns a CharSequence.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Passes the item found in the toolbar's own menu to onOptionsItemSelected.
     */
    private void chooseMenuItem(AndromoActivity screen, int id) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.run();
    }

    /**
     * Moves the main looper's clock forward by millis. This advances playback and runs whatever
     * falls due in that time.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void tappedRowPlaysAndTheControlsShowItsTitleAndTime() {
        Rows.tap(screen, 0);
        host.run();

        assertEquals("Intro", text(R.id.track_title));
        // 60000 ms shows as 1:00. After 2500 ms the current time shows 0:02, so part seconds are
        // cut off.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        playFor(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndStopChangeWhatTheScreenShows() {
        Rows.tap(screen, 0);
        host.run();

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // While paused, the current time label goes hidden after 500 ms and shows again after
        // another 500 ms.
        playFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals("Evening Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));

        chooseMenuItem(screen, R.id.stop);
        // Stop empties the title line and shows the play button again.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void seekBarFollowsThePositionAndDraggingItSeeks() {
        Rows.tap(screen, 0);
        host.run();
        playFor(2500);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's max equals the 60000 ms duration. Its progress is expected near 2000 rather
        // than 2500.
        assertEquals(60000, bar.getMax());
        assertEquals(2000, bar.getProgress(), 100);

        // Calls the bar's listener directly with fromUser true to seek to 30000 ms, which shows as
        // 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();

        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, service.getPosition(), 100);
    }

    @Test
    public void repeatOneTrackReplaysTheTrack() {
        // One click before playing selects single-track repeat, as the launch test's
        // repeat_mode_single check shows. After 60500 ms, row 0 is playing again.
        click(R.id.indicator_repeat);
        Rows.tap(screen, 0);
        host.run();

        playFor(60500);

        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void lastTrackStopsWithRepeatOffAndWrapsWithRepeatAll() {
        // Uses the screen's last row, so the test holds for any list length.
        int last = c.trackTitles().length - 1;
        Rows.tap(screen, last);
        host.run();
        // 60500 ms runs just past the 60000 ms end of the track.
        playFor(60500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Two clicks move repeat past one-track to all. The end of the last track then wraps to
        // row 0.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        Rows.tap(screen, last);
        host.run();
        playFor(60500);

        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Intro", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatModesStayAcrossLaunches() {
        // Sets shuffle and one-track repeat, then destroys the screen. The new launch must show
        // both in its menu and show the repeat-one icon.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        controller.pause().stop().destroy();
        host.run();

        AndromoActivity again = Robolectric.buildActivity(c.screen).setup().get();
        host.run();

        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ImageButton repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Still the service taken in setUp, checked after the relaunch.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void failingSourcePutsTheErrorOnTheTitleLine() {
        // Registering an IOException for row 1's URL makes the player throw when that source is
        // set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TestServer.BASE + "/audio/evening.mp3"),
                new IOException("unreachable"));

        Rows.tap(screen, 1);
        host.run();

        assertEquals("Unable to play Evening Song", text(R.id.track_title));
    }

    @Test
    public void rowContextItemsPlayPauseRewindAndStopThatRow() {
        // Each item on row 0 is checked against the service before the next is chosen, so every
        // step starts from the state the last one left.
        Rows.choose(screen, 0, 14);
        host.run();
        assertEquals("Intro", text(R.id.track_title));
        playFor(2500);

        Rows.choose(screen, 0, 16);
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        Rows.choose(screen, 0, 18);
        host.run();
        assertEquals(0, service.getPosition());
        Rows.choose(screen, 0, 17);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // An item on row 1 plays the remote track. isStreaming true shows it plays from the URL.
        Rows.choose(screen, 1, 15);
        host.run();
        assertEquals("Evening Song", text(R.id.track_title));
        assertTrue(service.isStreaming());
    }
}
