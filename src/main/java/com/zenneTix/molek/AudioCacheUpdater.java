/*
 * Background worker that records a finished download in a cache map the running cache service does
 * not own: the map registered under the given file name, else the one read from that file, else a
 * new empty map when the file does not exist. It sets the record's path, saved flag and DOWNLOADED
 * state, then writes the whole map back to the file. The broadcast it sends back carries every
 * extra of the request, so the receiver learns the key and path without a lookup.
 */
package com.zenneTix.molek;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache map that is not the cache service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one in that file. Answers with SAVED or ERROR,
 * carrying the download's extras with KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this);
        String filename = intent.getStringExtra("com.zenneTix.molek.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenneTix.molek.extra.KEY");
        String path = intent.getStringExtra("com.zenneTix.molek.extra.PATH");
        String action = "com.zenneTix.molek.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Read errors other than a missing file go to the outer catch and end as ERROR
                    // without writing anything.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path comes first: setPath deletes the key's earlier file, and only then is the
            // record marked saved and downloaded, so listeners see a complete record.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Writes even a map that is registered in memory, so the file matches it after this
            // call.
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.zenneTix.molek.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including KEY, PATH and the file name.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
