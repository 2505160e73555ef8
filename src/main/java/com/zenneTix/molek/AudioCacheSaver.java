/*
 * Background worker that writes the cache map registered under a file name to that app-private
 * file as UTF-8 JSON, then sends a local SAVED or ERROR broadcast naming the file. Its write and
 * startInForeground helpers are also used by AudioCacheUpdater, so the file format and the
 * foreground notice are the same for both services. A name with no registered map is reported as
 * ERROR and nothing is written.
 */
package com.zenneTix.molek;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a file name into that app-private file, and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work so the notice is up before a slow write.
        startInForeground(this);
        String filename = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
        // Only maps registered with AudioCacheService can be saved; this service never reads the
        // file to find one.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.zenneTix.molek.AudioCacheSaver.broadcast.SAVED";
        try {
            if (map == null) {
                // Turned into an IOException so that a missing map and a failed write end up on
                // the same ERROR path.
                throw new IOException("No cache map is registered as " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.zenneTix.molek.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.zenneTix.molek.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file; a failure during the write can leave it empty or
        // partly written.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Unable to write " + filename, e);
        } finally {
            // The stream is closed on every path, including when toJson fails.
            out.close();
        }
    }

    /**
     * Services started with startForegroundService must show a notification at once.
     */
    static void startInForeground(Service service) {
        // Below API 26 the service runs without a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(service.getString(R.string.status_saving_cache))
                            .build());
        }
    }
}
