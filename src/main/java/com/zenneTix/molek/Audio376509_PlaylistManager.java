/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a playlist file and checks its age, EXPAND builds a playlist from four
 * string-array resources and can then save it, and SAVE writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so static
 * helpers such as isLoading can read it from other components. The loaded or expanded playlist is
 * kept in a static field shared by the whole process, and CANCEL is acted on in onStartCommand so
 * it can reach work that is already running.
 */
package com.zenneTix.molek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio376509_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set by setStatus, read by broadcastError and onDestroy, so a failing status must
     * be set before an error broadcast is sent. It is volatile because onDestroy and
     * onStartCommand run on the main thread while intents are handled on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced on each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The file object and expander in use are kept in fields so that onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared in this instance, so any later LOAD or EXPAND
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio376509_PlaylistManager() {
        super("Audio376509_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return "com.zenneTix.molek.Audio376509.PlaylistManager.";
    }

    /**
     * Returns an Intent to be used for loading the current playlist
     *
     * @param filename Name of the playlist file.
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
        // this intent is used however old it is.
        Intent intent = new Intent("com.zenneTix.molek.Audio376509.PlaylistManager.action.LOAD", null, context, Audio376509_PlaylistManager.class);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load current playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
        // status then tells which; if load marks the file cancelled or failed without throwing,
        // the status stays LOADING as onHandleIntent set it.
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus error;

            try {
                // The time is taken before reading, so a slow read does not add to the file's
                // computed age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with timestamp 90000 ms before now and a max age of 60000, the
                    // age is 90000 and the file is STALE. A negative age, meaning a timestamp in
                    // the future, is also STALE.
                    if ((age < 0 || age > maxAgeMillisecs) && maxAgeMillisecs > 0) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    result = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent stores it
                    // in currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }

                return result;
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read failures, which get ERROR_LOADING
                // and a printed stack trace.
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(error);
        }

        return result;
    }

    /**
     * Save playlist to file specified by filename
     *
     * @param playlist Playlist to be saved. If null, an error is broadcast.
     * @param filename If null or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Both failure paths go through broadcastError, which adds the filename only when it is
        // not null, so a null name gives an error broadcast with no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls isSaving
            // gets false.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the status in the field and, by enum name under the key STATUS, in private shared
     * preferences; commit writes synchronously, so readStatus sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persisted so that other components can read the status
        SharedPreferences settings = getSharedPreferences("com.zenneTix.molek.Audio376509.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status by name and gives UNKNOWN when nothing has been stored yet; a stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.zenneTix.molek.Audio376509.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, so during an expansion isLoading and isSaving are both
     * true, and only isExpanding tells that case apart.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String expandPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, which is why every caller sets the failing status
        // before calling this.
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", filename);

        if (expandPlaylistId != null)
            intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.PLAYLIST_ID", expandPlaylistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Obtains the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast sent by this class goes through this manager, so it must be set here
        // before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning()))
            playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Determines what action to perform based on Action parameter.
     *
     * @param intent Contains action to be performed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ("com.zenneTix.molek.Audio376509.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 86400000 ms, which is one day.
            long maxAgeMillisecs = intent.getLongExtra("com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty name fails with ERROR_LOADING before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading and before the result is examined, so a cancel that arrived
            // during the read takes precedence over both the loaded and the not-loaded outcomes.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) { // cancel trumps all
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the file reported a failure without an exception.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
                // this playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.zenneTix.molek.Audio376509.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands currentPlaylist, so a LOAD or setCurrentPlaylist must have supplied one
            // first; otherwise ERROR_EXPANDING is broadcast with no playlist id.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept before expanding so that the error broadcasts can name the playlist that
            // failed.
            String failedExpandPlaylistId = playlist.playlistId;

            // The four resource ids default to 0, which names no resource, so getStringArray
            // throws Resources.NotFoundException unless the caller supplies each one.
            int filesId = intent.getIntExtra("com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String filename = intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off but a missing one does not: with the flag set and
            // no filename, savePlaylist receives null and broadcasts ERROR_SAVING after a
            // successful expansion.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.playlistId);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {

                    expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                    if (expander != null) {

                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);

                        // The playlist's description, creator, icon and language are copied onto
                        // the expander before building, so the expanded playlist keeps them.
                        expander.description = playlist.description;
                        expander.creator = playlist.creator;
                        expander.icon = playlist.icon;
                        expander.language = playlist.language;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled expander takes precedence over any result; a null result, including the
            // case where no Resources were available, becomes ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, failedExpandPlaylistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before currentPlaylist changes and before
                // PLAYLIST_EXPANDED is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, failedExpandPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;

                broadcastIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Runs after the expanded broadcast, so the status then moves from EXPANDED to SAVING
            // and on to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
        } else if ("com.zenneTix.molek.Audio376509.PlaylistManager.action.SAVE".equals(action)) {
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING; on the success
            // path savePlaylist sets SAVING again.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME"));
        } else if ("com.zenneTix.molek.Audio376509.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Handles cancellation here because onHandleIntent processes intents one at a time
     *
     * @param intent  Intent
     * @param flags   int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // a load or expansion that is already running on the worker thread instead of waiting
        // behind it.
        if (intent != null && "com.zenneTix.molek.Audio376509.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (playlistFile != null)
                playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // onDestroy, which follows the stop, cancels again whatever is still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
