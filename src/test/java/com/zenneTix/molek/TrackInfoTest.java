/*
 * Checks, for every screen, what the track info entry of a row's context menu shows for an asset,
 * a remote file and a live stream. It also covers unreadable tags, an asset that cannot be opened,
 * cancelling the progress dialog and recreating the activity. setUp resets the shared server to
 * the sample tracks and builds a ServiceHost before the activity, so its binds and executor are
 * ready. It then starts the screen and runs the host until the startup work is done. Each test
 * opens the dialog through Rows and reads its fields, which are null while hidden.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

/**
 * The row item "Track info" of each screen opens a progress dialog, then the track's details.
 */
public class TrackInfoTest extends ScreenTest {
    private TestServer server;
    private ServiceHost host;
    private ActivityController<? extends AndromoActivity> controller;

    public TrackInfoTest(ScreenCase c) {
        super(c);
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start().serveTracks();
        host = new ServiceHost();
        // setup takes the activity through create, start and resume. host.run then finishes the
        // service and background work that the screen started before any row is read.
        controller = Robolectric.buildActivity(c.screen).setup();
        host.run();
    }

    @Test
    public void liveStreamShowsItsServersStatus() {
        // The assertions show how this line is read: 12 listeners, 40 peak, 100 max, 9 unique and
        // 128 kbps. Everything after the sixth comma, commas included, becomes the song title,
        // without the surrounding HTML tags.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Night Song, Part 2</body></html>");

        Dialog dialog = Rows.trackInfo(controller.get(), host, 2);

        // The song title follows the track title after a blank line.
        assertEquals("Live Radio\n\nNight Song, Part 2", Rows.field(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Rows.field(dialog, R.id.shoutcast_text));
        assertEquals("The station's live stream", Rows.field(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamWhoseServerGivesNoStatusShowsNoStatusLines() {
        // Nothing is served at /7.html here, so the server answers 404, and the status text and
        // its heading both stay hidden.
        Dialog dialog = Rows.trackInfo(controller.get(), host, 2);

        assertEquals("Live Radio", Rows.field(dialog, R.id.title_text));
        assertEquals(null, Rows.field(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void assetShowsTitleAndDescription() {
        Dialog dialog = Rows.trackInfo(controller.get(), host, 0);

        assertEquals("Intro", Rows.field(dialog, R.id.title_text));
        assertEquals("A short tone that ships with the app", Rows.field(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileShowsTitleAndDescription() {
        Dialog dialog = Rows.trackInfo(controller.get(), host, 1);

        assertEquals("Evening Song", Rows.field(dialog, R.id.title_text));
        assertEquals("A song to download", Rows.field(dialog, R.id.description_text));
        assertEquals(null, Rows.field(dialog, R.id.artist_text));
    }

    @Test
    public void remoteFileWhoseTagsCannotBeReadShowsTitleAndDescription() {
        // The exception is tied to the item's uri with an empty header map, so it fires only when
        // the screen sets exactly that data source.
        String uri = Rows.item(controller.get(), 1).uri;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("no such file"));

        Dialog dialog = Rows.trackInfo(controller.get(), host, 1);

        assertEquals("Evening Song", Rows.field(dialog, R.id.title_text));
        assertEquals("A song to download", Rows.field(dialog, R.id.description_text));
        // The progress dialog is removed; Robolectric's removeDialog forgets it without dismissing it.
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void assetThatCannotBeOpenedStillShowsItsDetails() {
        // Changes the adapter's item in place, so the load that the menu starts tries to open
        // missing.wav.
        Rows.item(controller.get(), 0).uri = "missing.wav";

        Dialog dialog = Rows.trackInfo(controller.get(), host, 0);

        // Only the case marked notingFailedLoads expects the title followed by a line separator
        // and a note. The other cases show the bare title.
        if (c.notesFailedLoads) {
            assertEquals("Intro" + System.lineSeparator(), Rows.field(dialog, R.id.title_text));
            assertEquals("The details could not be read", Rows.field(dialog, R.id.shoutcast_text));
        } else {
            assertEquals("Intro", Rows.field(dialog, R.id.title_text));
        }
        assertEquals("A short tone that ships with the app", Rows.field(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() {
        server.serve("/7.html", "text/html", "12,1,40,100,9,128,Night Song");
        // Without host.run the load stays pending, so the latest dialog is still the showing
        // progress dialog.
        Rows.choose(controller.get(), 2, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // cancel, unlike dismiss, also runs the dialog's cancel listener, which is the path under
        // test.
        progress.cancel();
        host.run();

        assertFalse(progress.isShowing());
        if (c.notesFailedLoads) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
            assertEquals("Live Radio" + System.lineSeparator(), Rows.field(dialog, R.id.title_text));
            assertEquals("Loading the details was cancelled", Rows.field(dialog, R.id.shoutcast_text));
        } else {
            // Without the note, no info dialog appears and the screen's showingTrackInfo flag,
            // read by reflection, is false.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertFalse((Boolean) ReflectionHelpers.getField(controller.get(), "showingTrackInfo"));
        }
    }

    /**
     * Robolectric neither keeps nor brings back a screen's managed dialogs, so the test shows the
     * restored screen's info dialog as Android would after the rotation.
     */
    @Test
    public void dialogShowsTheSameFieldsAfterARotation() {
        server.serve("/7.html", "text/html", "12,1,40,100,9,128,Night Song");
        Dialog before = Rows.trackInfo(controller.get(), host, 2);
        String shoutcast = Rows.field(before, R.id.shoutcast_text);

        // recreate destroys the activity and builds a new one from its saved state, as a rotation
        // does.
        controller.recreate();
        host.run();
        AndromoActivity rotated = controller.get();
        // The flag still being set after recreation shows that the info dialog's state was saved.
        assertTrue((Boolean) ReflectionHelpers.getField(rotated, "showingTrackInfo"));
        rotated.showDialog(2);

        Dialog after = ShadowDialog.getLatestDialog();
        // after != before shows that a new dialog was built rather than the old one kept.
        assertTrue(after != before && after.isShowing());
        assertEquals("Live Radio\n\nNight Song", Rows.field(after, R.id.title_text));
        assertEquals(shoutcast, Rows.field(after, R.id.shoutcast_text));
        assertEquals("The station's live stream", Rows.field(after, R.id.description_text));
    }

    /**
     * Android prepares the restored progress dialog before the screen's playlist is back.
     */
    @Test
    public void rotationWhileAnAssetsInfoLoadsShowsItsInfo() {
        // No host.run yet: the asset's load is still pending when the activity is recreated.
        Rows.choose(controller.get(), 0, 6);

        controller.recreate();
        // The progress dialog is restored before host.run; the load then finishes, and its info
        // dialog becomes the latest dialog.
        controller.get().showDialog(3);
        host.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertEquals("Intro", Rows.field(dialog, R.id.title_text));
    }
}
