/*
 * Background worker that reads a cache map stored as JSON in an app-private file and registers it
 * with AudioCacheService under that file name. It reports the outcome as a local broadcast with
 * the default category. A missing file is kept apart from other read errors, and the request's
 * MERGE_AND_DELETE flag is echoed back unchanged so the receiver can decide what to do with the
 * loaded map.
 */
package com.zenneTix.molek;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from an app-private file, registers it under the file's name and answers
 * with LOADED, FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE extra goes back with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
        // Starts as LOADED and is only replaced by a catch, so success is the path with no
        // exception.
        String action = "com.zenneTix.molek.AudioCacheLoader.broadcast.LOADED";
        try {
            // Registration happens only when reading succeeds; a failed read leaves any map
            // already registered under the name untouched.
            AudioCacheService.registerCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.zenneTix.molek.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.zenneTix.molek.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.zenneTix.molek.extra.FILENAME", filename);
        result.putExtra("com.zenneTix.molek.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zenneTix.molek.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        try {
            // openFileInput throws FileNotFoundException for a missing file; it passes through
            // unwrapped, which lets callers treat an absent file differently.
            return AudioCacheMap.fromJson(new JSONObject(Playlist.readText(context.openFileInput(filename))));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }
}
