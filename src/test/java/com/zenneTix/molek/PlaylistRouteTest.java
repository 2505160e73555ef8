/*
 * Runs only for the screens that ScreenCase.expandable() returns. Each test launches the screen
 * through launch(), which runs the ServiceHost once. It then counts the recycler's rows, reads the
 * saved JSON or checks whether the refresh item's action view is expanded. Between launches, tests
 * change what the server serves or edit the saved file, to show whether the next launch uses the
 * saved copy or expands the playlist again.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

/**
 * A screen whose arrays hold a playlist file loads, expands and saves its playlist through its
 * playlist manager.
 */
public class PlaylistRouteTest extends ScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceHost host;

    public PlaylistRouteTest(ScreenCase c) {
        super(c);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Limits the runs to the expandable cases, and "{0}" labels each run with its case.
        return ScreenCase.expandable();
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().serveTracks();
        host = new ServiceHost();
    }

    private ActivityController<? extends AndromoActivity> launch() {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(c.screen).setup();
        host.run();
        return controller;
    }

    private static int rows(AndromoActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A list with no adapter yet counts as zero rows, as after a failed expansion.
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    private static MenuItem refreshItem(AndromoActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private File savedFile() {
        // The saved playlist lives in the app's private files under the case's file name.
        return app.getFileStreamPath(c.playlistFile());
    }

    @Test
    public void firstLaunchExpandsAndSaves() throws Exception {
        AndromoActivity screen = launch().get();

        // Five rows appear, and the saved JSON holds five tracks under playlist.tracks.
        assertEquals(5, rows(screen));
        assertEquals(PlaylistStatus.SAVED, c.status(screen));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(5, saved.getJSONObject("playlist").getJSONArray("tracks").length());
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void laterLaunchShowsTheSavedPlaylist() {
        launch().pause().stop().destroy();
        host.run();
        // The server now returns a useless body, so five rows with "Night Show" at index 3 can
        // only come from the saved file.
        server.serve(c.playlistPath, "text/plain", "gone");

        AndromoActivity screen = launch().get();

        assertEquals(5, rows(screen));
        assertEquals("Night Show", Rows.item(screen, 3).title);
    }

    @Test
    public void staleSavedPlaylistIsExpandedAgain() throws Exception {
        launch().pause().stop().destroy();
        host.run();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours. The next launch then expands the newly served
        // one-line playlist and shows 4 rows.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        server.serve(c.playlistPath, "audio/x-mpegurl", TestServer.BASE + "/radio3\n");

        AndromoActivity screen = launch().get();

        assertEquals(4, rows(screen));
    }

    @Test
    public void missingPlaylistFileEndsInAnErrorWithTheSpinnerStopped() throws Exception {
        TestServer.start();

        AndromoActivity screen = launch().get();

        assertEquals(PlaylistStatus.ERROR_EXPANDING, c.status(screen));
        assertEquals(0, rows(screen));
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShownUntilTheResult() {
        AndromoActivity screen = launch().get();
        server.serve(c.playlistPath, "audio/x-mpegurl", TestServer.BASE + "/radio3\n");

        MenuItem refresh = refreshItem(screen);
        screen.onOptionsItemSelected(refresh);
        // Checked before host.run(), while the expansion is pending, and again after the result
        // has arrived.
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertEquals(4, rows(screen));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void comingBackReloadsANewlySavedPlaylist() throws Exception {
        ActivityController<? extends AndromoActivity> controller = launch();
        controller.pause().stop();
        host.run();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // Removes the fifth track from the saved file while the screen is stopped. On resume the
        // screen must show 4 rows.
        saved.getJSONObject("playlist").getJSONArray("tracks").remove(4);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        controller.restart().resume();
        host.run();

        assertEquals(4, rows(controller.get()));
    }

    @Test
    public void playerTakesThePlaylistExpandedAfterTheScreenWasLeft() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<? extends AndromoActivity> controller = launch();
        Rows.tap(controller.get(), 0);
        host.run();
        server.serve(c.playlistPath, "audio/x-mpegurl", TestServer.BASE + "/radio3\n");

        // Refresh is chosen and the screen stopped before host.run(). The service must still end
        // up with the 4-entry playlist.
        controller.get().onOptionsItemSelected(refreshItem(controller.get()));
        controller.pause().stop();
        host.run();

        assertEquals(4, host.get(AudioService.class).getPlaylist().size());
    }
}
