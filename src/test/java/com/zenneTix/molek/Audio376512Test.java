/*
 * Checks what Audio376512 does on its own, using Robolectric. Each test starts the tracks server
 * and makes every media source report a 60000 ms duration with no preparation delay. It then
 * builds the activity, runs the ServiceHost once and takes the AudioService from it. Tag tests
 * first register values on ShadowMediaMetadataRetriever under the source key, then open a row's
 * info dialog and compare its joined fields. Every action goes through the Rows helpers, and
 * host.run() is called after it, before anything is asserted.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Where Audio376512 differs from the other screens: its track info shows a file's tags and has
 * its own error handler, its share text carries the tags, its autoplay waits for a started
 * service and its row items act on the current track only.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio376512Test {
    /**
     * URL of row 1's track. It is the metadata key in the tag tests and appears at the end of the
     * expected share text.
     */
    private static final String SONG = TestServer.BASE + "/audio/evening.mp3";

    private ServiceHost host;
    private ActivityController<Audio376512> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        TestServer.start().serveTracks();
        // MediaInfo takes a duration and a preparation delay, so every source is one minute long
        // and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost();
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // the host is run.
        controller = Robolectric.buildActivity(Audio376512.class).setup();
        host.run();
        // Taken once here and checked again in the autoplay test, after the first activity has
        // been destroyed.
        service = host.get(AudioService.class);
    }

    /**
     * Artist, album and year are the same for every source and only the title changes, so the two
     * rows' dialogs differ in their first field alone.
     */
    private static void addTags(String source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    /**
     * Joins the four fields with " / ", giving for example "Intro Tone / The Band / Nights /
     * 1999".
     */
    private static String tags(Dialog dialog) {
        return Rows.field(dialog, R.id.title_text) + " / " + Rows.field(dialog, R.id.artist_text) + " / "
                + Rows.field(dialog, R.id.album_text) + " / " + Rows.field(dialog, R.id.year_text);
    }

    @Test
    public void trackInfoShowsTheTagsOfAssetsAndRemoteFiles() {
        // Robolectric knows an asset by the name this transform gives its file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "intro.wav");
        // The asset's tags are keyed by the transformed descriptor name, and the remote file's
        // tags by its URL string.
        addTags("intro.wav", "Intro Tone");
        addTags(SONG, "Evening (Live)");

        Dialog asset = Rows.trackInfo(controller.get(), host, 0);
        assertEquals("Intro Tone / The Band / Nights / 1999", tags(asset));
        // Robolectric prepares a managed dialog only when it creates it.
        controller.get().removeDialog(2);

        // Row 1's dialog is created again after the removal, so it shows the remote file's tags
        // rather than the asset's.
        assertEquals("Evening (Live) / The Band / Nights / 1999", tags(Rows.trackInfo(controller.get(), host, 1)));
    }

    @Test
    public void fileWhoseTagsCannotBeReadShowsItsTitleAndDescription() {
        // Every read of this source throws. The dialog must then fall back to the item's own title
        // and description and leave the artist null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG), new IllegalArgumentException("unreadable"));

        Dialog dialog = Rows.trackInfo(controller.get(), host, 1);

        assertEquals("Evening Song", Rows.field(dialog, R.id.title_text));
        assertEquals(null, Rows.field(dialog, R.id.artist_text));
        assertEquals("A song to download", Rows.field(dialog, R.id.description_text));
    }

    @Test
    public void shareTextCarriesTheTracksTags() {
        // No metadata is registered here. The share text is taken from the fields set directly on
        // row 1's item.
        AudioItem song = Rows.item(controller.get(), 1);
        song.artist = "The Band";
        song.album = "Nights";
        song.year = "1999";

        Rows.choose(controller.get(), 1, 4);

        // The title comes first, then artist, album and year in parentheses, then the URL.
        assertEquals("Listening to Evening Song (The Band, Nights, 1999) " + SONG,
                shadowOf(controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysWhenTheServiceIsStarted() {
        // Row 0 plays, and then the first activity is destroyed. This leaves the service already
        // started before the second launch.
        Rows.tap(controller.get(), 0);
        host.run();
        controller.pause().stop().destroy();
        host.run();

        // The AutoPlayTrack value 1 selects the Evening Song row, and both the service and the new
        // screen's title line must show it.
        Intent autoPlay = new Intent(RuntimeEnvironment.getApplication(), Audio376512.class).putExtra("AutoPlayTrack", 1);
        Audio376512 screen = Robolectric.buildActivity(Audio376512.class, autoPlay).setup().get();
        host.run();

        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals("Evening Song", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void rewindOnAnotherRowLeavesThePlayingTrackWhereItIs() {
        Rows.tap(controller.get(), 0);
        host.run();
        // Moves the main looper's clock forward 2.5 s, so the playing row 0 reaches about 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.run();

        // The item is chosen on row 1, not on the playing row, so the position must stay within
        // 100 ms of 2500.
        Rows.choose(controller.get(), 1, 18);
        host.run();

        assertEquals(2500, service.getPosition(), 100);
    }
}
