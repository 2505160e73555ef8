/*
 * Checks, on each screen, the row items that set a track as ringtone, notification or alarm sound,
 * along with the share item and the share menu entry. Writing settings is allowed or refused
 * through the shadow AppOpsManager, and storage permission is granted through the shadow
 * application. This lets a test walk the confirm dialog, the settings result and the permission
 * request in order. A sound counts as set when the default Uri for its type can be opened and
 * yields the expected byte count.
 */
package com.zenneTix.molek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each screen's row items that set a track as a sound, and its share items.
 */
public class RingtoneTest extends ScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AndromoActivity screen;

    public RingtoneTest(ScreenCase c) {
        super(c);
    }

    @Before
    public void setUp() throws Exception {
        TestServer.start().serveTracks();
        host = new ServiceHost();
        screen = Robolectric.buildActivity(c.screen).setup().get();
        host.run();
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package. MODE_ERRORED is used for refusal.
     */
    private void allowWritingSettings(boolean allowed) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void ringtoneIsSetAfterTheSettingsAndStoragePermissionSteps() throws Exception {
        // Refused at first, so confirming the dialog must open the write-settings screen for a
        // result.
        allowWritingSettings(false);
        Rows.choose(screen, 0, 1);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Allowed before the result is delivered, so the flow goes on to request storage
        // permission.
        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Grants the permission and delivers the result by hand, because nothing answers the
        // request in the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();

        // The count must be 8044, the same value the notification and alarm test expects.
        assertEquals(8044, soundLength(RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * The length of the default sound of this type, read back through the media store.
     */
    private int soundLength(int type) throws IOException {
        // A null Uri fails the test before any stream is opened.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            int length = 0;
            // Counts one read() at a time until -1. The stream is closed by try-with-resources.
            while (in.read() != -1) {
                length++;
            }
            return length;
        }
    }

    /**
     * Allows both steps up front, so an item sets its sound with no dialog or request.
     */
    private void grantBoth() {
        allowWritingSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void notificationAndAlarmSoundsAreSet() throws Exception {
        grantBoth();

        // Both items are chosen before a single host.run().
        Rows.choose(screen, 0, 2);
        Rows.choose(screen, 0, 3);
        host.run();

        assertEquals(8044, soundLength(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(8044, soundLength(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefusedWithAToast() {
        grantBoth();

        // The alarm item on row 2 must be refused with a toast, and no alarm Uri may be stored.
        Rows.choose(screen, 2, 3);
        host.run();

        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingStorageRefusesAndNoTelephonyHidesTheRingtone() {
        grantBoth();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        Rows.choose(screen, 0, 2);

        // The toast is checked without host.run().
        assertEquals("The notification sound cannot be set without external storage", ShadowToast.getTextOfLatestToast());
        // With the phone type set to none, row 0's item 1 must be missing from the context menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Rows.contextItem(screen, 0, 1));
    }

    @Test
    public void shareSendsTheTrackAndItsUri() {
        Rows.choose(screen, 1, 4);

        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to", then the title and the URL, with no parentheses when the
        // item has no tags.
        assertEquals("Listening to Evening Song " + TestServer.BASE + "/audio/evening.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareMenuItemSendsWhatIsPlaying() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Rows.tap(screen, 0);
        host.run();

        // The toolbar's share entry shares the playing row 0, whose source shows as intro.wav.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));

        assertEquals("Listening to Intro intro.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
