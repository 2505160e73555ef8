/*
 * Checks what Audio376514 does on its own, using Robolectric. setUp starts the tracks server,
 * gives every media source a 60000 ms duration, launches the activity and runs the ServiceHost
 * once. Tag tests register values on ShadowMediaMetadataRetriever under the key the retriever will
 * look up: a transformed name for an asset, a DataSource for a URL. They then open the row's info
 * dialog. Other tests edit an AudioItem or the cache service's stored progress and check what a
 * single chosen row item changes.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

/**
 * What Audio376514 shows otherwise than the other screens: its list comes from its arrays, its
 * file tracks' info gives their tags, its share text names album, artist and year, and its row
 * items act on the player only for the current track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376514Test {
    private static final String SONG = TestServer.BASE + "/audio/evening.mp3";

    private ServiceHost host;
    private Audio376514 screen;

    @Before
    public void setUp() throws Exception {
        TestServer.start().serveTracks();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost();
        screen = Robolectric.buildActivity(Audio376514.class).setup().get();
        host.run();
    }

    @Test
    public void buildsItsListWithoutTheManagerAndOffersNoRefresh() {
        // The toolbar has no refresh item and the manager's stored status is UNKNOWN, so the list
        // did not come through the playlist manager.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals(PlaylistStatus.UNKNOWN, Audio376514_PlaylistManager.readStatus(screen));
    }

    /**
     * An asset is read through a file descriptor; the test names every descriptor alike.
     */
    @Test
    public void assetTrackInfoShowsItsTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only the artist is registered, so the title field keeps the item's own title "Intro".
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

        Dialog dialog = Rows.trackInfo(screen, host, 0);
        assertEquals("Intro", Rows.field(dialog, R.id.title_text));
        assertEquals("Tone Maker", Rows.field(dialog, R.id.artist_text));
    }

    @Test
    public void remoteFileTrackInfoShowsItsTags() {
        // The key is the URL with an empty header map. The description field is not a tag and
        // still shows the item's own text.
        DataSource song = DataSource.toDataSource(SONG, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening Song (Live)");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = Rows.trackInfo(screen, host, 1);
        assertEquals("Evening Song (Live)", Rows.field(dialog, R.id.title_text));
        assertEquals("The Band", Rows.field(dialog, R.id.artist_text));
        assertEquals("Evenings", Rows.field(dialog, R.id.album_text));
        assertEquals("1999", Rows.field(dialog, R.id.year_text));
        assertEquals("A song to download", Rows.field(dialog, R.id.description_text));
    }

    @Test
    public void shareTextNamesAlbumArtistAndYear() {
        // Setting fields on row 1's item is all the share text needs. Here the parentheses list
        // album before artist.
        AudioItem song = Rows.item(screen, 1);
        song.album = "Evenings";
        song.artist = "The Band";
        song.year = "1999";

        Rows.choose(screen, 1, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Evening Song (Evenings, The Band, 1999) " + SONG,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rewindOnAnotherRowResetsOnlyItsStoredPosition() {
        // Row 0 plays for 2.5 s. Meanwhile the cache holds a stored position of 30000 ms for row
        // 1's song.
        Rows.tap(screen, 0);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.run();
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.setProgress(SONG, 30000);

        // The item on row 1 must zero only that song's stored progress. The player stays within
        // 100 ms of 2500 and the time label still reads 0:02.
        Rows.choose(screen, 1, 18);
        host.run();

        assertEquals(0, cache.getCacheItem(SONG).progress);
        assertEquals(2500, host.get(AudioService.class).getPosition(), 100);
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }
}
