/*
 * Holds one CacheItem per key, kept in insertion order, and maps each record's stored file name to
 * a path under a fixed folder in external storage. Record updates take the map's lock. File
 * deletion and listener calls happen after the lock is released, so callbacks can call back into
 * the map. The maps can be written to and rebuilt from JSON with toJson and fromJson.
 */
package com.zenneTix.molek;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, one CacheItem per url, and where their files lie. Used from the
 * main thread and from worker threads.
 */
public class AudioCacheMap {

    /**
     * Told when the map removed a file it no longer uses.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** the map that stands for no cache; it gets no listeners */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen by the thread that changes a status.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * Guarded by this; item() relies on its callers holding the lock.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Takes over the records of another map that say more than this one's: those this map lacks
     * and those whose state is known there.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Works on copies, so this map never shares CacheItem objects with the other one.
        for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // The other map's record wins when this map has none or when its state is anything but
            // NONE; a NONE record there never overwrites a record here.
            if (mine == null || entry.getValue().state != CacheItem.CacheState.NONE) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the url's file has been stored.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Needs both the saved flag and a non-empty file name; a record whose download started but
        // never finished is not cached.
        return item != null && item.saved && item.fileName.length() > 0;
    }

    /**
     * The path of a url's file, or of a file name in the cache directory; "" for a url that has no
     * file.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // With no record, a key without '/' is taken as a bare file name: "a.mp3" gives the cache
        // folder plus "/a.mp3", while a url key gives "".
        String name = item != null ? item.fileName : key != null && key.indexOf('/') < 0 ? key : "";
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Records where a url's file lies. A file the url had before is deleted.
     */
    public void setPath(String key, String path) {
        String old;
        synchronized (this) {
            // Read under the same lock as the write, so the old path belongs to the same record
            // being replaced.
            old = getPath(key);
            // Only the last path segment is kept, so a path from another folder is stored as if it
            // were in the cache folder.
            item(key).fileName = new File(path).getName();
        }
        // Deletion happens outside the lock. Setting the same path again keeps the file, and a
        // path whose file is already gone triggers no callback.
        if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
            boolean success = new File(old).delete();
            // Read once into a local so a concurrent change to the field cannot null it between
            // the check and the call.
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(key, old, success);
            }
        }
    }

    /**
     * A new path in the cache directory for a url's file, named after the url.
     */
    public String newPath(String url) {
        // The prefix is the current time in base 36, so two downloads of the same url get
        // different names unless they start in the same millisecond.
        String name = Long.toString(System.currentTimeMillis(), 36) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        // A fixed folder under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenneTix.molek/cache/audio").getPath();
    }

    /**
     * The status listener hears of every change, outside the map's lock.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // The record is created when missing, so a status set for an unknown key adds it.
            item(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // A key without a record reads as NONE instead of null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * A copy of the url's record, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing it never affects the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Creates and inserts a blank record on first use; not synchronized itself, so it may only be
     * called while holding this map's lock, or on a map no other thread sees yet, as in fromJson.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    synchronized JSONObject toJson() throws JSONException {
        // Each key maps to an object with saved, state (the enum name), fileName and progress;
        // fromJson reads back exactly these fields.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("saved", item.saved)
                    .put("state", item.state.name())
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // The rebuilt map has no delete callback and no listener; whoever registers it must attach
        // them.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.saved = record.getBoolean("saved");
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader.read turns
            // into an IOException.
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.fileName = record.getString("fileName");
            item.progress = record.getInt("progress");
        }
        return map;
    }
}
