/*
 * Runs each screen's download row items end to end. ScreenTest supplies the screen class through
 * c, and the server answers the song URL with a known 6000-byte body. Each test chooses an item on
 * the song row and runs the ServiceHost. It then checks the cache record's state and saved flag,
 * and whether a file exists in the cache directory. Some tests stop, restart or destroy the
 * activity between steps, or restart the app, to check what the cache does when a screen
 * reconnects.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The download items of each screen's rows, through the real cache service, file downloader and
 * cache map services.
 */
public class DownloadTest extends ScreenTest {
    private static final String SONG = TestServer.BASE + "/audio/evening.mp3";
    /**
     * The row whose track is SONG. Cache records are looked up by that URL.
     */
    private static final int SONG_ROW = 1;

    private TestServer server;
    private ServiceHost host;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private AudioCacheService cache;
    /**
     * Each byte is filled in setUp with the low eight bits of its index, so index 300 holds 44.
     * This lets a stored file be compared byte for byte.
     */
    private final byte[] song = new byte[6000];

    public DownloadTest(ScreenCase c) {
        super(c);
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < song.length; i++) {
            song[i] = (byte) i;
        }
        // The last argument is null here. The cancel test serves the same body with a latch
        // instead.
        server = TestServer.start().serveTracks().serve("/audio/evening.mp3", "audio/mpeg", song, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost();
        controller = Robolectric.buildActivity(c.screen).setup();
        screen = controller.get();
        host.run();
        cache = host.get(AudioCacheService.class);
    }

    /**
     * Builds the path from the record's fileName through the cache's getCachePath.
     */
    private File cachedFile() {
        return new File(cache.getCachePath(cache.getCacheItem(SONG).fileName));
    }

    private File[] filesInCache() {
        // listFiles returns null when the directory is missing or cannot be read. That case counts
        // as an empty cache, so tests can assert zero files.
        File[] files = new File(cache.cache.getDirectory()).listFiles();
        return files != null ? files : new File[0];
    }

    @Test
    public void downloadStoresTheFileWithAProgressNotification() throws Exception {
        Rows.choose(screen, SONG_ROW, 12);
        // Read right after the item is chosen and before host.run(), so this is the notification
        // shown when the download starts.
        Notification notification = shadowOf(cache).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        host.run();

        CacheItem item = cache.getCacheItem(SONG);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        // The stored file must match all 6000 served bytes.
        assertArrayEquals(song, Files.readAllBytes(cachedFile().toPath()));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFile() {
        Rows.choose(screen, SONG_ROW, 11);
        host.run();

        AudioService player = host.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(SONG_ROW, player.getPlaylist().getCurrentIndex());
        // isStreaming false shows the player uses the stored file rather than the URL.
        assertFalse(player.isStreaming());
        assertTrue(cachedFile().exists());
        assertEquals("Evening Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void playRequestWaitsForThePlaylistWhenTheScreenIsGone() {
        Rows.choose(screen, SONG_ROW, 11);
        // The activity is destroyed and the AudioService restarted before host.run(). The play
        // request must therefore be carried out with no screen present.
        controller.pause().stop().destroy();
        host.restart(AudioService.class);
        host.run();

        AudioService player = host.get(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Evening Song", player.getCurrentItem().title);
        assertFalse(player.isStreaming());
    }

    @Test
    public void htmlAnswerEndsInAnErrorWithNoFile() {
        // An HTML body is served in place of audio. The download must end in ERROR and leave the
        // cache directory empty.
        server.serve("/audio/evening.mp3", "text/html", "<html>Sign in first</html>");

        Rows.choose(screen, SONG_ROW, 12);
        host.run();

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(SONG).state);
        assertEquals(0, filesInCache().length);
    }

    @Test
    public void cancelDuringASlowDownloadLeavesNoFile() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/audio/evening.mp3", "audio/mpeg", song, gate);
        Rows.choose(screen, SONG_ROW, 12);
        host.deliver();
        // Polls up to 500 times, 10 ms apart (about 5 s in all), idling the main looper each time,
        // until the record reaches DOWNLOADING.
        for (int i = 0; i < 500 && cache.getCacheItem(SONG).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(SONG).state);

        // The cancel is chosen and delivered while the served body is still held back by the
        // latch. Only then is the latch released.
        Rows.choose(screen, SONG_ROW, 13);
        host.deliver();
        gate.countDown();
        // The stopped downloader's worker thread ends once it has read the rest.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waits up to 5 s for the downloader's worker, found by thread name, before the final
            // host.run() is called.
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(5000);
            }
        }
        host.run();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(SONG).state);
        assertEquals(0, filesInCache().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        Rows.choose(screen, SONG_ROW, 12);
        host.run();
        // The File is kept from before the delete, so the same path is checked afterwards.
        File file = cachedFile();
        assertTrue(file.exists());

        Rows.choose(screen, SONG_ROW, 19);
        host.run();

        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(SONG).saved);
    }

    @Test
    public void rewindResetsTheStoredPosition() {
        // Sets a stored position of 30000 ms with no download. The chosen item must reset it to 0.
        cache.setProgress(SONG, 30000);

        Rows.choose(screen, SONG_ROW, 18);
        host.run();

        assertEquals(0, cache.getCacheItem(SONG).progress);
    }

    @Test
    public void recordsSurviveARestartOfTheApp() {
        Rows.choose(screen, SONG_ROW, 12);
        host.run();
        controller.pause().stop().destroy();
        host.run();

        // After restartApp a new activity is built, and the record is read from the host's
        // AudioCacheService. The saved flag and DOWNLOADED state must therefore have been kept.
        host.restartApp();
        Robolectric.buildActivity(c.screen).setup();
        host.run();

        CacheItem item = host.get(AudioCacheService.class).getCacheItem(SONG);
        assertTrue(item.saved);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void connectingToTheCacheDropsTheRecordOfAVanishedFile() {
        Rows.choose(screen, SONG_ROW, 12);
        host.run();
        controller.pause().stop();
        host.run();
        // Deletes the file while the activity is stopped. The assert fails if there was nothing to
        // delete.
        assertTrue(cachedFile().delete());

        // Restarting the activity connects it to the cache again, and this must clear the saved
        // flag of the missing file.
        controller.restart().resume();
        host.run();

        assertFalse(cache.getCacheItem(SONG).saved);
    }

    @Test
    public void connectingToTheCacheRestartsAQueuedDownload() {
        controller.pause().stop();
        host.run();
        // The song is marked QUEUED while the activity is stopped, and no download has been
        // requested.
        cache.setStatus(SONG, CacheItem.CacheState.QUEUED);

        controller.restart().resume();
        host.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(SONG).state);
        assertTrue(cachedFile().exists());
    }

    @Test
    public void downloadOfAStoredSongLeavesTheForeground() {
        Rows.choose(screen, SONG_ROW, 12);
        host.run();

        // Asking again to download a song that is already stored must end the foreground state.
        Rows.choose(screen, SONG_ROW, 12);
        host.run();

        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelOfASongThatIsNotDownloadingReportsNoError() {
        // The song is QUEUED and has never started downloading, so cancelling it must not turn it
        // into ERROR.
        cache.setStatus(SONG, CacheItem.CacheState.QUEUED);

        Rows.choose(screen, SONG_ROW, 13);
        host.run();

        assertNotEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(SONG).state);
    }
}
