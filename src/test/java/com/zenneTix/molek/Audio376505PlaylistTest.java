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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Audio376505 loads, expands and saves its playlist through its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376505PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().serveAudio376505();
        host = new ServiceHost();
    }

    private ActivityController<Audio376505> launch() {
        ActivityController<Audio376505> controller = Robolectric.buildActivity(Audio376505.class).setup();
        host.run();
        return controller;
    }

    private static int rows(Audio376505 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
    }

    private static MenuItem refreshItem(Audio376505 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private File savedFile() {
        return app.getFileStreamPath("Audio376505_playlist.json");
    }

    @Test
    public void firstLaunchExpandsAndSaves() throws Exception {
        Audio376505 screen = launch().get();

        assertEquals(5, rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio376505_PlaylistManager.readStatus(screen));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        assertEquals(5, saved.getJSONObject("playlist").getJSONArray("tracks").length());
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void laterLaunchShowsTheSavedPlaylist() {
        launch().pause().stop().destroy();
        host.run();
        server.serve("/Audio376505/radio.m3u", "text/plain", "gone");

        Audio376505 screen = launch().get();

        assertEquals(5, rows(screen));
        assertEquals("Night Show", ((AudioItem) ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(3)).title);
    }

    @Test
    public void staleSavedPlaylistIsExpandedAgain() throws Exception {
        launch().pause().stop().destroy();
        host.run();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        server.serve("/Audio376505/radio.m3u", "audio/x-mpegurl", TestServer.BASE + "/radio3\n");

        Audio376505 screen = launch().get();

        assertEquals(4, rows(screen));
    }

    @Test
    public void missingPlaylistFileEndsInAnErrorWithTheSpinnerStopped() throws Exception {
        TestServer.start();

        Audio376505 screen = launch().get();

        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio376505_PlaylistManager.readStatus(screen));
        assertEquals(0, rows(screen));
        assertFalse(refreshItem(screen).isActionViewExpanded());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShownUntilTheResult() {
        Audio376505 screen = launch().get();
        server.serve("/Audio376505/radio.m3u", "audio/x-mpegurl", TestServer.BASE + "/radio3\n");

        MenuItem refresh = refreshItem(screen);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertEquals(4, rows(screen));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void comingBackReloadsANewlySavedPlaylist() throws Exception {
        ActivityController<Audio376505> controller = launch();
        controller.pause().stop();
        host.run();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        saved.getJSONObject("playlist").getJSONArray("tracks").remove(4);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        controller.restart().resume();
        host.run();

        assertEquals(4, rows(controller.get()));
    }
}
