/*
 * Runs on IntentService's worker thread, one intent at a time: onHandleIntent reads the item,
 * folder and type extras, opens the audio through openAudio, derives a file name and MIME type
 * from the item's uri, and stores the audio through the media store by one of two paths chosen by
 * platform level. Any IOException or RuntimeException along the way turns the reply into the error
 * broadcast. Either reply goes out through LocalBroadcastManager, so only receivers inside this
 * app hear it.
 */
package com.zenneTix.molek;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset under the playlist's folder, or the file the download cache holds) into the shared folder
 * of that kind through the media store and sets it as the default of that type. Answers with
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.zenneTix.molek.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.zenneTix.molek.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.zenneTix.molek.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.zenneTix.molek.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.zenneTix.molek.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as success; only the catch below switches it to the error action.
        String action = BROADCAST_RINGTONE_SET;
        try {
            InputStream in = openAudio(item, folder);
            // Takes the last path segment and drops any query, so "a/b/song.mp3?x=1" gives
            // "song.mp3".
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            int query = name.indexOf('?');
            name = query >= 0 ? name.substring(0, query) : name;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            // Any type other than ringtone or notification, alarm included, goes to the alarms
            // folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For each of the three RingtoneManager types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and takes the audio.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                // copy closes both the audio stream and the media store's output stream.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q the file is written into the public folder first, then registered with
                // the media store by its absolute path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
            // Reached only when one of the branches produced a non-null uri.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Failures are only logged here; the caller learns of them from the error broadcast.
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's audio: the asset under the playlist's folder, or the file the cache holds.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // An asset's uri is relative to the playlist's asset folder; a null or empty folder means
        // the assets root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
        }
        // Other tracks are read only from the download cache, never from the network, so an
        // uncached track fails with a message naming it.
        String file = AudioService.getCachedFile(item.uri);
        if (file == null) {
            throw new IOException(getString(R.string.error_track_not_cached, item.title));
        }
        return new FileInputStream(file);
    }

    /**
     * Takes ownership of both streams and closes out, then in, even when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
