/*
 * Keeps one active AudioCacheMap of per-URL cache entries and moves work to helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), which it starts with
 * intents. It learns their results only from their local broadcasts, updates the map from them and
 * sends its own AudioCache broadcasts to the app. A static registry links cache file names to
 * maps, so a map can be handed to another service by name and reused when that file is opened
 * again. Downloads raise activeCount and hold a foreground notification; each finish, cancel or
 * error lowers it, and reaching zero saves the map if it changed and leaves the foreground.
 * onCreate must run first, because it sets up the broadcast manager and the receivers that all of
 * this depends on.
 */
package com.zenneTix.molek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in a ServiceBinder typed by ActionTask, so bound clients reach the
 * overrides below (enqueueDownload, setStatus, setIsSaved, setProgress) as well as the public
 * methods.
 */
public class AudioCacheService extends Service implements ActionTask {
    /**
     * Name of the file being saved, or "" when no save is running. startSaving will not start a
     * second save under the same name, and the saver receiver reacts only to results that carry
     * this name, clearing it on each of them.
     */
    private String savingFileName;
    /**
     * Name of the file being loaded, or "" when no load is running. loadFile will not start a
     * second load of the same name, and loader results for other names are not treated as the
     * current load.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * The map in use. switchCache and the merge-and-delete path replace it, and onDestroy sets it
     * to null, so every accessor below checks for null first.
     */
    AudioCacheMap cache;
    /**
     * Name of the file that backs cache, and "" until the first openFile. SAVE_CACHE and
     * LOAD_CACHE fall back to it, and it is tagged onto downloader intents so completion
     * broadcasts can be matched to this map.
     */
    private String currentFileName = "";
    /**
     * A load that waits for the running save; each saver outcome starts it with loadFile and then
     * clears it.
     */
    private String pendingFileName = "";


    /**
     * Taken from saveStartTime once the saver confirms the save, not from the time the save
     * finished.
     */
    private long lastSaveTime;
    /**
     * Stamped by each status broadcast and after each load or merge; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long saveStartTime;

    private StatusListener listener;

    /**
     * Obtained in onCreate. The callbacks built in the constructor send through it, so they must
     * not fire before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URLs queued or downloading. It is created on first use and set back to null when it empties,
     * so every reader checks for null.
     */
    private Set<String> pendingUrls;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads that hold the foreground notification. downloadFile adds one for each URL that is
     * not already pending, and each finish, cancel or error lowers it. It is clamped at zero, and
     * zero stops the foreground.
     */
    private int activeCount;

    /**
     * Shared by every instance and keyed by cache file name. The ConcurrentHashMap is created on
     * first registration, and because it cannot hold null values, a null map removes the entry
     * instead.
     */
    private static Map<String, AudioCacheMap> caches;



    /**
     * The callbacks are built here and not in onCreate so that the map made in the constructor
     * already gets deleteCallback. They are stored in fields that are declared further down
     * without initializers, so the values set here are kept.
     */
    public AudioCacheService(){
        deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDelete(final String key, final String path, final boolean success) {
                // A successful delete broadcasts DELETED with the key and path. A failure
                // broadcasts ERROR with the formatted unable_to_delete_file message for that path.
                if(success){
                    broadcastDeleted(key, path);
                }else{
                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        cache = new AudioCacheMap(deleteCallback);
        // Each status change first stamps lastChangeTime, which is what makes isChanged true. It
        // then broadcasts STATUS_CHANGE with the state's enum name and the key, and forwards the
        // change to listener if one is set.
        statusBroadcaster = new StatusListener() {
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.zenneTix.molek.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenneTix.molek.extra.STATUS", status.name());
                intent.putExtra("com.zenneTix.molek.extra.FILE", key);
                
                broadcastManager.sendBroadcast(intent);
                if(listener != null){
                    listener.onStatusChanged(key, status);
                }
            }
        };
    }

    /**
     * Assigned in the constructor even though they are declared here; the map only gets the
     * broadcaster once onCreate attaches it.
     */
    private StatusListener statusBroadcaster;
    private AudioCacheMap.DeleteCallback deleteCallback;

    /**
     * Empty or null names are ignored. A null map removes the name's entry, and a non-null map
     * replaces whatever was registered under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap){
        if(filename != null && filename.length() > 0){
            if(caches == null){
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null){
                if(cacheMap != null){
                    caches.put(filename, cacheMap);
                }else{
                    caches.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename){
        if(filename != null && filename.length() > 0 && caches != null){
            return caches.get(filename);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<ActionTask>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again
     * after all of them unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used in getNotificationBuilder, or the download notification has no channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", 
                    getString(R.string.audio_manager_notification_channel), 
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance and silent: hidden on the lock screen, with no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);            
        }

        
        // Replaces a missing map, or the AudioCacheMap.EMPTY instance, with a real one, so status
        // updates have a map to land on.
        if(cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(deleteCallback);
        }
        // Attaching the broadcaster here is what turns every later setStatus on the map into a
        // STATUS_CHANGE broadcast.
        cache.statusListener = statusBroadcaster;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field, so it is never registered twice.
        if(downloaderReceiver == null){
            // Downloader events: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR, all
            // handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zenneTix.molek.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zenneTix.molek.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zenneTix.molek.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zenneTix.molek.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }            
        }
        
        // Saver events SAVED, CANCELLED and ERROR; registering also resets savingFileName to "",
        // meaning no save is in progress.
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenneTix.molek.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenneTix.molek.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Loader events LOADED, FILE_NOT_FOUND, CANCELLED and ERROR; loadingFileName starts as "".
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenneTix.molek.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenneTix.molek.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenneTix.molek.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        
        // Updater events report downloads that were applied to a map other than the current one.
        if(updaterReceiver == null){
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenneTix.molek.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenneTix.molek.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no helper result arrives while the map is being
     * detached. Then any unsaved change is saved, and only after that is the map dropped.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must come before cache is cleared, because startSaving registers the map under
        // currentFileName and needs the reference to hand it over.
        saveIfChanged();
        // Clearing both callbacks stops a map that is still in the static registry from calling
        // back into this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects an intent with a non-null action, and dispatches on it. START_NOT_STICKY means
     * Android does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.zenneTix.molek.AudioCache.action.START")) {
            // go on
        } else if (action.equals("com.zenneTix.molek.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean save = true;
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the last
            // confirmed save began.
            if (intent.getBooleanExtra("com.zenneTix.molek.extra.ONLY_IF_CHANGED", false)) {
                save = isChanged();
            }
            if (save) {
                saveCache(filename);
            }
        } else if (action.equals("com.zenneTix.molek.AudioCache.action.LOAD_CACHE")) {
            String filename =  intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
            // The same fallback as for saving; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.zenneTix.molek.AudioCache.action.SET_ITEM")) {
            // not used            
        } else if (action.equals("com.zenneTix.molek.AudioCache.action.DOWNLOAD")) {
            // A download request carries the URL, an overwrite flag, an autoplay flag and an
            // optional PendingIntent that is sent once the file is stored.
            String url = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenneTix.molek.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenneTix.molek.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenneTix.molek.AudioCache.action.DELETE")) {
            // Deletes the cached file for the URL. The boolean result of deleteCachedFile is not
            // used for intents.
            String url = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The map stays in use and in the registry after saving, so it can keep changing while the
     * saver runs.
     */
    private void saveCache(final String filename){
        // Does not remove the cache after saving
        startSaving(filename, cache);
    }

    /**
     * Needs a non-empty name and a map, and does nothing while a save under the same name is
     * running. For example, saving "a" while savingFileName is "a" does nothing. Saving "b"
     * instead replaces savingFileName, so a later SAVED for "a" is ignored by the saver receiver.
     * The map is registered first, because the saver only receives the name.
     */
    private void startSaving(final String filename, AudioCacheMap saveMap) {
        if(filename != null && filename.length() > 0) {
            if(saveMap != null && (savingFileName == null || !savingFileName.equals(filename))){
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, saveMap);
                saverIntent.putExtra("com.zenneTix.molek.extra.FILENAME", filename);
                savingFileName = filename;
                // isChanged is measured from this start time, so changes made during the save
                // count as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);                            
            }
        }            
    }
    /**
     * Makes the map registered under filename the active one. If no map is registered there, a
     * fresh map is registered and a load of the file starts. Otherwise the registered map takes
     * over this service's callbacks and, when loadFile is true, first absorbs the statuses of the
     * map in use. Both branches set currentFileName.
     */
    private void switchCache(final String filename, final boolean loadFile){
        AudioCacheMap newMap = getCacheMap(filename);
        // The fresh map gets the callbacks before it is registered and loaded, so statuses set by
        // the load are broadcast.
        if(newMap == null){
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusBroadcaster;
            registerCacheMap(filename, cache);
            loadFile(filename);
        } else{
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusBroadcaster;
            // Merging happens only on request and only between two distinct maps; merging a map
            // into itself is skipped.
            if(loadFile) {
                if (cache != null && newMap != cache) {
                    // preserve statuses
                    newMap.mergeFrom(cache);
                }
            }
            cache = newMap;
        }
        currentFileName = filename;
    }
    /**
     * Requires a non-null filename; an empty one is ignored. Opening the current file again does
     * nothing. With another file open, the current map is registered and saved, then the new
     * file's map is switched in without merging. With no file open yet but a map present, the new
     * file's map absorbs the statuses gathered so far. With no map at all, it switches without
     * merging.
     */
    public final void openFile(final String filename){
        if(filename.length() > 0){
            if(cache != null){
                if(filename.equals(currentFileName)){
                    // already set
                    return;
                }
                // The current map is registered before it is saved, so it can still be found under
                // its old name after the switch.
                if(currentFileName != null && currentFileName.length() > 0) {
                    // save current cache before opening another one
                    registerCacheMap(currentFileName, cache);
                    saveCache(currentFileName);
                }else{
                    // this is the first file to load:
                    // preserve all current changes (merge)
                    switchCache(filename, true);
                    return;
                }
            }
            // Reached when a previous file was saved or when there is no map; statuses are not
            // carried over.
            switchCache(filename, false);
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless a load of the same name is already running. The
     * result arrives later as a loader broadcast handled in AudioCacheLoaderReceiver. If the name
     * was the pending load, that pending entry is cleared.
     */
    final void loadFile(final String filename){
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.zenneTix.molek.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if(filename.equals(pendingFileName)){
                pendingFileName = "";
            }
        }
    }
    /**
     * The broadcasts below all go through the local broadcast manager with CATEGORY_DEFAULT, so
     * only receivers inside this app get them.
     */
    final void broadcastLoaded(final String filename){
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenneTix.molek.extra.FILENAME", filename);
            
        broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(final String filename){
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenneTix.molek.extra.FILENAME", filename);
            
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String key, final String path){
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenneTix.molek.extra.FROM_URI", key);
        intent.putExtra("com.zenneTix.molek.extra.TO_PATH", path);
            
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String from, final String to){
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenneTix.molek.extra.FROM_URI", from);
        intent.putExtra("com.zenneTix.molek.extra.TO_PATH", to);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra, for failures that are not tied to a key.
     */
    final void broadcastError(){
        broadcastError("");
    }
    final void broadcastError(final String key){
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenneTix.molek.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, this also sets ERROR_MESSAGE.
     */
    final void broadcastErrorFor(final String key, final String message){
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenneTix.molek.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zenneTix.molek.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Stores a persistent "notfound_" + key flag in the private preferences file
     * "AudioCacheService", and mergeAndDelete checks it before trying again. apply() writes the
     * flag asynchronously. Null or empty keys are ignored.
     */
    private static void markNotFound(final Context context, final String key){
        if(key != null && key.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each of these queries returns a default (false or "") when there is no map, such as after
     * onDestroy.
     */
    public final boolean isTracked(final String key){
        boolean val = false;
        if(cache != null){
            val = cache.contains(key);
        }
        return val;
    }
    public final boolean isCached(final String key){
        boolean val = false;
        if(cache != null){
            val = cache.isCached(key);
        }
        return val;
    }
    public final String getCachePath(final String key){
        String val = "";
        if(cache != null){
            val = cache.getPath(key);
        }
        return val;
    }
    /**
     * Requires a non-null key; an empty key is ignored. It starts a loader with MERGE_AND_DELETE
     * for another cache file, unless that file is the current one or has been flagged by
     * markNotFound. The merge itself happens when the loader's LOADED broadcast reaches
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(final String key){
        if(key.length() > 0){
            boolean markedNotFound = false;
            final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null){
                markedNotFound = prefs.getBoolean("notfound_" + key, false);
            }
            // try to merge caches before deleting
            if (!markedNotFound && !key.equals(currentFileName)) {
                final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.zenneTix.molek.extra.FILENAME", key);
                loaderIntent.putExtra("com.zenneTix.molek.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }
    /**
     * Saves under currentFileName, so nothing is saved while no file has been opened, because
     * startSaving rejects the empty name.
     */
    private void saveIfChanged(){
        if(isChanged()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * The map counts as changed when a status changed after the last confirmed save started. For
     * example, a change at 1000 ms and a save started at 1200 ms gives false until the next change.
     */
    private boolean isChanged(){
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Built once and reused. Text and progress set on it for one notification carry into the next
     * build unless they are set again, which is why downloadFile clears the text.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet is a compact set; duplicates are not stored twice, so a URL counts once however
     * often it is added.
     */
    private void addPending(String url){
        if(pendingUrls == null){
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }
    
    /**
     * A null URL or a missing set both count as not pending.
     */
    final boolean isPending(String url){
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * A queue request from a bound client: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean enqueueDownload(String url) {
        return downloadFile(url, false, false, null);
    }
    /**
     * This returns true if the URL is already pending, if it is already cached with the file on
     * disk, or if a download was queued. It returns false for an empty URL, a null cache, or when
     * NetworkPolicy refuses. activeCount rises and the service goes to the foreground for every
     * call not already pending, before those checks run, and both are released again when no
     * download was queued.
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;
        // A URL that is already pending reports success without touching activeCount or the
        // notification.
        if(isPending(url)){
            started = true;
        }else {
            // The service enters the foreground before any check, so it is in the foreground
            // before work can start; the block at the end undoes this when nothing was queued.
            Notification foregroundNotification = getNotificationBuilder().setContentText("").build();
            activeCount++;
            startForeground(R.id.audio_download_notification, 
                    foregroundNotification);
            if (cache != null && url != null && url.length() > 0) {
                boolean alreadyCached = false;
                // overwrite skips this check. A URL whose entry counts as cached but whose file is
                // gone also falls through to a fresh download.
                if (!overwrite && cache.isCached(url)) {
                    final String filename = cache.getPath(url);
                    if (new File(filename).exists()) {
                        // already cached
                        cache.setStatus(url, CacheItem.CacheState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.zenneTix.molek.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zenneTix.molek.extra.FROM_URI", url);
                        intent.putExtra("com.zenneTix.molek.extra.TO_PATH", filename);

                        broadcastManager.sendBroadcast(intent);
                        alreadyCached = true;
                        started = true;
                    }
                }
                // No download is queued when NetworkPolicy.isAllowed() returns false, and the
                // service releases the foreground again below.
                if (!alreadyCached && NetworkPolicy.isAllowed()) {
                    cache.setStatus(url, CacheItem.CacheState.QUEUED);

                    // The return value of mkdirs is not checked; a directory that already exists
                    // is fine here.
                    File directory = new File(cache.getDirectory());
                    directory.mkdirs();
                    // A new target path is assigned to the URL and then read back from the map for
                    // the intent, so the downloader writes where the map points.
                    final String toPath = cache.newPath(url);
                    cache.setPath(url, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.zenneTix.molek.extra.FROM_URI", url);
                    intent.putExtra("com.zenneTix.molek.extra.TO_PATH", cache.getPath(url));
                    intent.putExtra("com.zenneTix.molek.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zenneTix.molek.extra.AUTOPLAY", autoplay);
                    // Tagging the current file name lets the receivers tell whether a later result
                    // belongs to the map in use or has to go to AudioCacheUpdater.
                    intent.putExtra("com.zenneTix.molek.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.zenneTix.molek.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        intent.putExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The overwrite argument only controls the cached-copy check above; the
                    // downloader is always given false.
                    intent.putExtra("com.zenneTix.molek.extra.OVERWRITE", false);
                    // Responses typed text/html are listed as unacceptable for an audio download.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.zenneTix.molek.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(intent);
                    // The URL is marked pending only after the downloader has been started; the
                    // receivers remove it again on its outcome.
                    addPending(url);
                    started = true;
                }
            }
            // Releases the count taken above when nothing is pending. For example, an already
            // cached file leaves the URL not pending, so activeCount goes from 1 to 0 and the
            // foreground stops, while the call still returns true.
            if (!isPending(url)) {
                activeCount--;
                if (activeCount <= 0) {
                    activeCount = 0;
                    stopForeground(true);
                }
            }
        }
        return started;
    }
    /**
     * Asks the downloader to cancel, but only for QUEUED or DOWNLOADING entries. activeCount and
     * pendingUrls change later, when the CANCELLED broadcast arrives, not here.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState mediaStatus = cache.getStatus(url);
            if (
                mediaStatus == CacheItem.CacheState.QUEUED ||
                mediaStatus == CacheItem.CacheState.DOWNLOADING
            ){
                Intent intent = new Intent("com.zenneTix.molek.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenneTix.molek.extra.FROM_URI", url);
                intent.putExtra("com.zenneTix.molek.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenneTix.molek.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the key is cached and NetworkPolicy allows it, even when the path is empty
     * or the file is already gone. The delete runs asynchronously in FileDeleteTask; on success
     * the entry is marked unsaved and READY and DELETED is broadcast, and on failure ERROR is
     * broadcast.
     */
    public final boolean deleteCachedFile(final String key) {
        // Does nothing if the cache is not configured
        boolean started = false;
        if(cache != null && key != null && key.length() > 0) {
            if(NetworkPolicy.isAllowed()) {
                if (cache.isCached(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The callback reads the cache field when it runs, not the map that
                            // was in use when the delete started.
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(final boolean success) {
                                    if (success) {
                                        cache.setSaved(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // already deleted
                            cache.setSaved(key, false);
                            // A file that is already missing gets the same reset, but no DELETED
                            // broadcast.
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    started = true;
                }
            }
        }
        
        return started;
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(final String key){
        if(cache != null){
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * The ActionTask setters below do nothing when there is no map; with one, status changes are
     * broadcast through statusBroadcaster.
     */
    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if(cache != null){
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setIsSaved(String key, boolean saved) {
        if(cache != null){
            cache.setSaved(key, saved);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(cache != null){
            cache.setProgress(key, progress);
        }
    }

    /**
     * Handles saver results only for the file named in savingFileName; any other name is ignored.
     * Each of the three outcomes clears savingFileName and then starts the pending load, if one
     * waits.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenneTix.molek.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                if(savedFileName != null && savedFileName.equals(savingFileName)){
                    // isChanged compares against the time the save started, so a change made while
                    // it ran is saved the next time.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zenneTix.molek.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zenneTix.molek.extra.FILENAME", savedFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0){
                        // loading after saving current cache
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }            
            } else if("com.zenneTix.molek.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                if(cancelledFileName != null && cancelledFileName.equals(savingFileName)){
                    broadcastCancelled(cancelledFileName);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0){
                        // loading after saving current cache
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }            
            } else if("com.zenneTix.molek.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String erroneousFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                if(erroneousFileName != null && erroneousFileName.equals(savingFileName)){
                    // The saver error is reported without a file key.
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0){
                        // loading after saving current cache
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }            
            }
        }
    }
    /**
     * Handles loader results. A normal load activates the loaded map only if it is still for the
     * current file. A merge-and-delete load folds the other file's map into the current one and
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenneTix.molek.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                if(loadedFileName != null && loadedFileName.length() > 0) {
                    // MERGE_AND_DELETE is echoed back by the loader when mergeAndDelete started
                    // it, and selects the branch.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zenneTix.molek.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete){
                        boolean deletionScheduled = false;
                        // This branch acts only when a map is registered under the loaded name;
                        // otherwise nothing is deleted and no broadcast is sent.
                        if (loadedFileName != null && loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {
                            // try to load cache map - it has cached statuses
                            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(loadedFileName);
                            if(loadedMap != null) {
                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusBroadcaster;
                                
                                if(loadedMap != cache && cache != null){
                                    // preserve statuses
                                    loadedMap.mergeFrom(cache);
                                }

                                // The loaded map, now holding the current statuses as well,
                                // becomes the active map and is registered under the current
                                // file's name.
                                cache = loadedMap;
                                // add the current cache map to static list
                                registerCacheMap(currentFileName, cache);

                                // delete file
                                final File fileStream = getFileStreamPath(loadedFileName);
                                final String path = fileStream.getAbsolutePath();
                                if(fileStream.exists()){
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, loadedFileName); // will block merge and delete on next attempts

                                // The old name is dropped from the registry, so that file is no
                                // longer reachable by name; its entries live on in the current
                                // map.
                                if(loadedFileName != null && loadedFileName.length() > 0 && caches != null){
                                    caches.remove(loadedFileName);                                
                                }
                                deletionScheduled = true;
                            }
                        }
                        if(deletionScheduled){
                            // Marking a change makes the next saveIfChanged write the merged map
                            // under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                    }else {
                        // A load for a file that is no longer current is ignored, since openFile
                        // has moved on.
                        if (loadedFileName.equals(currentFileName)) {
                            // this is the current cache map - load it now
                            switchCache(loadedFileName, true);

                            if (loadedFileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Stamping the change time marks the loaded map as differing from the
                            // last save, so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                            loadingFileName = "";
                        }
                    }
                }            
            } else if("com.zenneTix.molek.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                // Only a cancel for the load being tracked is reported and clears loadingFileName.
                if(cancelledFileName != null && cancelledFileName.equals(loadingFileName)){
                    broadcastCancelled(cancelledFileName);
                    loadingFileName = "";
                }
            } else if("com.zenneTix.molek.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String missingFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.zenneTix.molek.extra.MERGE_AND_DELETE", false);
                // For merge-and-delete, a missing file is flagged so later mergeAndDelete calls
                // skip it; for a normal load, it is reported as an error.
                if(mergeAndDelete){
                    markNotFound(AudioCacheService.this, missingFileName); // will block merge and delete on future attempts
                }else {
                    if (missingFileName != null && missingFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if("com.zenneTix.molek.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String erroneousFileName = intent.getStringExtra("com.zenneTix.molek.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.zenneTix.molek.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete are not reported and do not set the flag, so a
                // later mergeAndDelete can try again.
                if(!mergeAndDelete) {
                    if (erroneousFileName != null && erroneousFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results, which come back for downloads that finished while tagged
     * with a different cache file. An outcome for a URL still pending here releases its share of
     * activeCount in the same way as a downloader outcome.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenneTix.molek.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.zenneTix.molek.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.zenneTix.molek.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired here for downloads delegated to the
                    // updater; a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only a URL that is still pending lowers activeCount, so a result for a URL
                    // this service never counted leaves the count unchanged.
                    final boolean wasActive = isPending(from);
                    if (wasActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is broadcast whether or not the URL was pending here.
                        broadcastDownloaded(from, to);
                    }
                }
            } else if ("com.zenneTix.molek.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error results only release the pending state and count; they send no
                // broadcast of their own.
                String from = intent.getStringExtra("com.zenneTix.molek.extra.KEY");
                if (from != null && from.length() > 0) {
                    final boolean wasActive = isPending(from);

                    if (wasActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zenneTix.molek.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.KEY");
                if (from != null && from.length() > 0) {
                    final boolean wasActive = isPending(from);

                    if (wasActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles downloader progress and outcomes. A result is applied to the map in use when it is
     * tagged with currentFileName or when the map already contains its URL; otherwise only a
     * DOWNLOADED result is passed to AudioCacheUpdater. The receiver expects cache to be non-null
     * while it is registered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String downloaderCacheFileName = intent.getStringExtra("com.zenneTix.molek.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so untagged results are accepted only by the contains
            // check below.
            boolean isCurrentCacheMap = (downloaderCacheFileName != null && downloaderCacheFileName.equals(currentFileName));

            if ("com.zenneTix.molek.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
                if(from != null && from.length() > 0) {
                    if (isCurrentCacheMap || cache.contains(from)) {
                        final String to = intent.getStringExtra("com.zenneTix.molek.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URL pending here also covers downloads this instance did not
                        // queue itself, so their later outcome lowers activeCount.
                        addPending(from);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.zenneTix.molek.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.zenneTix.molek.extra.FROM_URI", from);
                        downloadingIntent.putExtra("com.zenneTix.molek.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.zenneTix.molek.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean wasActive = false;

                    if (isCurrentCacheMap || cache.contains(from)) {
                        final String toPath = intent.getStringExtra("com.zenneTix.molek.extra.TO_PATH");
                        // The entry is marked saved, then set to DOWNLOADED; the status change is
                        // broadcast and stamps lastChangeTime.
                        cache.setSaved(from, true);
                        cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.zenneTix.molek.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }catch(PendingIntent.CanceledException ex){
                                }
                            }
                        }
                        // Checked before the URL leaves pendingUrls. A result tagged with the
                        // current file counts as active even when it is not in the set.
                        wasActive = (isCurrentCacheMap || isPending(from));

                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, toPath);
                        // When the last active download finishes, any changes are saved before the
                        // foreground stops.
                        if (wasActive) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    
                    // When the result is tagged with another file name, it is passed to
                    // AudioCacheUpdater. This can happen in addition to the update above when the
                    // map in use also holds the URL.
                    if(!isCurrentCacheMap){
                        // try to update another cache map
                        final String toPath = intent.getStringExtra("com.zenneTix.molek.extra.TO_PATH");
                        if(downloaderCacheFileName != null && downloaderCacheFileName.length() > 0 &&
                                from != null && from.length() > 0 &&
                                toPath != null && toPath.length() > 0
                                ){
                            // delegate to updater service
                            Intent updateIntent = new Intent("com.zenneTix.molek.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All of the downloader's extras, such as autoplay, are copied
                                // first, and then the file name, key and path are set explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.zenneTix.molek.extra.AUDIO_CACHE_FILENAME", downloaderCacheFileName);
                            updateIntent.putExtra("com.zenneTix.molek.extra.KEY", from);
                            updateIntent.putExtra("com.zenneTix.molek.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);                            
                        }
                    }
                }

            } else if ("com.zenneTix.molek.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCacheMap || cache.contains(from)) {
                        // The byte counts are cast to int for setProgress. A total of 0, the
                        // default when the extra is missing, makes the bar empty.
                        long progressBytes = intent.getLongExtra("com.zenneTix.molek.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.zenneTix.molek.extra.TOTAL_BYTES", 0);
                        final String filename = intent.getStringExtra("com.zenneTix.molek.extra.TO_PATH");
                        String name = "";
                        if(filename != null) {
                            // Shows only the file name. For example, "/x/y/song.mp3" gives
                            // "song.mp3". A backslash is tried when there is no slash, and with
                            // neither, the whole string is used.
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            name = (pos < 0) ? filename : filename.substring(pos + 1);
                        }
                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.zenneTix.molek.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentCacheMap || cache.contains(from)) {
                        // The entry is set to CANCELLED, which broadcasts a status change; no
                        // separate cancel broadcast is sent.
                        cache.setStatus(from, CacheItem.CacheState.CANCELLED);

                        // The same active test as for DOWNLOADED, but taken before the set is
                        // changed.
                        if (isCurrentCacheMap || isPending(from)) {                            
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }                    
                    }
                }
            } else if ("com.zenneTix.molek.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.zenneTix.molek.extra.FROM_URI");
                if (from != null && from.length() > 0){
                    if (isCurrentCacheMap || cache.contains(from)) {

                        // The entry is set to ERROR, and an error broadcast follows, with or
                        // without the downloader's message.
                        cache.setStatus(from, CacheItem.CacheState.ERROR);

                        final String errorMessage = intent.getStringExtra("com.zenneTix.molek.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                        // An error releases the URL and its share of activeCount just as a finish
                        // does, saving when the count reaches zero.
                        if (isCurrentCacheMap || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }
}
