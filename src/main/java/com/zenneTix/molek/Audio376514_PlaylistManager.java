/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file and
 * check its age. Expand intents add tracks from string-array resources to the currently loaded
 * playlist and may save the result. Save intents write the loaded playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so other components
 * can poll it through readStatus and the is... helpers. Results go out as local broadcasts, and a
 * cancel intent is seen in onStartCommand on the main thread, which flags the running store or
 * expander while the worker thread is busy.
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

/**
 * One static loadedPlaylist is shared by every instance. The volatile fields are written on the
 * worker thread and read by onStartCommand and onDestroy on the main thread.
 */
public class Audio376514_PlaylistManager extends IntentService {
    // Name of the shared preferences that hold the manager's status
    private static final String PREFS_NAME = "com.zenneTix.molek.Audio376514.PlaylistManager";

    // User-triggered actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix()
            + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, separate from getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.zenneTix.molek.PlaylistManager."
            + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenneTix.molek.PlaylistManager."
            + "extra.PLAYLIST_ID";
    /**
     * Private, so outside callers can set it only through createLoadIntent, which passes 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenneTix.molek.PlaylistManager."
            + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenneTix.molek.PlaylistManager."
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenneTix.molek.PlaylistManager."
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.zenneTix.molek.PlaylistManager."
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenneTix.molek.PlaylistManager."
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenneTix.molek.PlaylistManager."
            + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.zenneTix.molek.PlaylistManager."
            + "extra.STATUS";

    // To maintain a single loaded Playlist regardless of how the manager is
    // called.
    private static Playlist loadedPlaylist;

    /**
     * Replaced on each load or save; onStartCommand and onDestroy mark it cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set when a cancel request arrives
    private volatile boolean cancelRequested = false;

    private LocalBroadcastManager broadcastManager;

    public Audio376514_PlaylistManager() {
	super("Audio376514_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMillis > 0; an intent without this extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent result = new Intent(ACTION_LOAD, null, context,
		Audio376514_PlaylistManager.class);
	result.putExtra(EXTRA_FILENAME, filename);
	result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return result;
    }

    /**
     * Loads a playlist from the given file.
     * 
     * @param filename
     * @param maxAgeMillis
     * @return New Playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist result = null;
	store = new Playlist.PlaylistFile();
	if (store != null) {
	    try {
		// Taken before loading, so the time the load itself takes does not count toward the file's
		// age.
		long sysMillis = System.currentTimeMillis();
		store.load(this, filename);
		// On cancel or failure the result stays null and the status is left as the caller set it,
		// which is LOADING when called from onHandleIntent.
		if ((store.isCancelled()) || (store.isFailed())) {
		    // Load was cancelled or did not complete
		} else {
		    long theFileAge = sysMillis - store.timestamp;
		    // Example: maxAgeMillis 86400000 and a file stamped 90000000 ms ago gives STALE and a
		    // null result; a timestamp in the future makes the age negative and is also STALE.
		    if ((maxAgeMillis > 0)
			    && ((theFileAge < 0) || (theFileAge > maxAgeMillis))) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			// AudioService is told about the playlist before onHandleIntent sends the loaded
			// broadcast.
			result = store.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		    }
		}
	    } catch (FileNotFoundException fnfe) {
		// FileNotFoundException is a subclass of IOException, so this catch must come first to
		// give NOT_FOUND rather than ERROR_LOADING.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioex) {
		ioex.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return result;
    }

    /**
     * Get the status of the manager, as stored in its shared preferences.
     * This does not tell you anything about a Playlist object you may have
     * loaded within your app.
     * 
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	// Returns UNKNOWN when no status was ever committed; otherwise the stored name goes through
	// valueOf, so it must match a PlaylistStatus constant.
	PlaylistStatus result = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPrefs = context.getSharedPreferences(
		PREFS_NAME, 0);
	if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
	    result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
		    PlaylistStatus.UNKNOWN.name()));
	}
	return result;
    }

    public static String getActionPrefix() {
	return "com.zenneTix.molek.Audio376514.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist thePlaylist) {
	loadedPlaylist = thePlaylist;
    }

    /**
     * Saves a playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist aPlaylist, String theFilename) {
	boolean saveIsOK = true;
	// A null playlist, a null filename or an empty filename skips the save and ends in
	// ERROR_SAVING with an error broadcast.
	if ((aPlaylist == null) || (theFilename == null)
		|| ("".equals(theFilename))) {
	    saveIsOK = false;
	}
	if (saveIsOK) {
	    // We have a playlist to save.
	    setStatus(PlaylistStatus.SAVING);
	    store = new Playlist.PlaylistFile(aPlaylist);
	    if (store != null) {
		try {
		    store.save(this, theFilename);
		    // SAVED is set only after store.save returns without an IOException; the success
		    // broadcast then carries the filename.
		    setStatus(PlaylistStatus.SAVED);
		    Intent saveSucceeded = new Intent();
		    saveSucceeded.setAction(BROADCAST_PLAYLIST_SAVED);
		    saveSucceeded.addCategory(Intent.CATEGORY_DEFAULT);
		    saveSucceeded.putExtra(EXTRA_FILENAME, theFilename);
		    broadcastManager.sendBroadcast(saveSucceeded);
		} catch (IOException ioex) {
		    ioex.printStackTrace();
		    saveIsOK = false;
		}
	    }
	}
	// Reached both for bad input and for an IOException during save.
	if (saveIsOK == false) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(theFilename, null);
	}
    }

    private void setStatus(PlaylistStatus theStatus) {
	status = theStatus;
	SharedPreferences sharedPrefs = getSharedPreferences(
		PREFS_NAME, 0);
	if (sharedPrefs != null) {
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    if (editor != null) {
		editor.putString("STATUS", theStatus.name());
		// commit writes synchronously, so a readStatus call made right after sees the new value.
		editor.commit();
	    }
	}
    }

    // Put fail status into Intent and broadcast it.
    private void broadcastError(String theFilename, String thePlaylistId) {
	Intent broadcast = new Intent();
	broadcast.setAction(BROADCAST_ERROR);
	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	// Reads the status field, so callers set the failure status before calling this.
	broadcast.putExtra(EXTRA_STATUS, status.name());
	if (theFilename != null)
	    broadcast.putExtra(EXTRA_FILENAME, theFilename);
	if (thePlaylistId != null)
	    broadcast.putExtra(EXTRA_PLAYLIST_ID, thePlaylistId);
	broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return Playlist currently loaded. Because it's static, only one playlist
     *            can be loaded at a time, by any instance of this manager.
     */
    static Playlist getLoadedPlaylist() {
	return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
	boolean result = false;
	result = (readStatus(context) == PlaylistStatus.EXPANDING);
	return result;
    }

    /**
     * These helpers read shared preferences rather than the field, so they report the last
     * committed status from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	boolean result = false;
	PlaylistStatus testStatus = readStatus(context);
	if ((testStatus == PlaylistStatus.LOADING)
		|| (testStatus == PlaylistStatus.EXPANDING))
	    result = true;
	return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	boolean result = false;
	PlaylistStatus testStatus = readStatus(context);
	if ((testStatus == PlaylistStatus.SAVING)
		|| (testStatus == PlaylistStatus.EXPANDING))
	    result = true;
	return result;
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left alone; only a store that has started or is running is marked
	// cancelled.
	if (status != PlaylistStatus.SAVING) {
	    if ((store != null) && ((store.isStarted()) || (store.isRunning()))) {
		store.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
	    }
	}
	if (expander != null) {
	    if ((expander.isStarted()) || (expander.isRunning())) {
		expander.cancel();
	    }
	}
	super.onDestroy();
    }

    // Called on a worker thread.
    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		// Loads the specified playlist.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			1000 * 60 * 60 * 24);
		// 86400000 is 24 hours in milliseconds (1000 * 60 * 60 * 24)
		if ((filename != null) && ("".equals(filename) == false)) {
		    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		    // Don't notify if loading was cancelled
		    boolean notifyUser = (!((cancelRequested)
			    || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander
			    .isCancelled()))));
		    // notifyUser is false when onStartCommand flagged a cancel or the store or expander
		    // reports cancelled; the result is then CANCELLED_LOADING instead of a loaded or
		    // not-loaded broadcast.
		    if (notifyUser) {
			if (playlist != null) {
			    if (playlist != null) {
				Intent playlistLoaded = new Intent();
				playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoaded
					.addCategory(Intent.CATEGORY_DEFAULT);
				// loadedPlaylist is replaced only on a successful load; a stale or failed load
				// leaves the previous playlist in place.
				loadedPlaylist = playlist;
				playlistLoaded.putExtra(EXTRA_FILENAME, filename);
				playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,
					playlist.playlistId);
				broadcastManager.sendBroadcast(playlistLoaded);
			    }
			} else {
			    Intent playlistNotLoaded = new Intent();
			    playlistNotLoaded
				    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    playlistNotLoaded
				    .addCategory(Intent.CATEGORY_DEFAULT);
			    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
			    // the store failed or was cancelled without an exception.
			    playlistNotLoaded.putExtra(EXTRA_STATUS,
				    status.name());
			    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(playlistNotLoaded);
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		} else {
		    // Reached when the filename extra is null or empty.
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		// Expands the current playlist and optionally saves it.
		// If the current playlist is not loaded it is not expanded.
		setStatus(PlaylistStatus.EXPANDING);
		// Expansion works on whatever playlist the last load, expand or setLoadedPlaylist left
		// here; with none, the outer else reports ERROR_EXPANDING.
		Playlist currentPlaylist = loadedPlaylist;
		Playlist expandedPlaylist = null;
		if (currentPlaylist != null) {
		    String currentPlaylistId = currentPlaylist.playlistId;
		    // Get extras:
		    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    // The four resource id extras default to 0, which is not a valid resource id, so
		    // callers must supply each of them for getStringArray to succeed.
		    int titlesResId = intent
			    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResId = intent.getIntExtra(
			    EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResId = intent.getIntExtra(
			    EXTRA_TRACK_TYPES_RES_ID, 0);
		    String expandedPlaylistFilename = intent
			    .getStringExtra(EXTRA_FILENAME);
		    // A missing filename gives null, which is not equal to "", so it passes this test;
		    // savePlaylist then reports ERROR_SAVING for it.
		    boolean saveAfterExpanding = ((!"".equals(expandedPlaylistFilename)) && (intent
			    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
		    // A cancel flagged before expansion starts returns before any expander is made.
		    if (cancelRequested) {
			// do not expand
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.playlistId);
			return;
		    } else if (currentPlaylist != null) {
			// We have a current playlist to expand.
			Resources resources = getResources();
			if (resources != null) {
			    // We have a resources object.
			    expander = new Playlist.PlaylistExpander(
				    currentPlaylist.playlistId,
				    currentPlaylist.folder);
			    if (expander != null) {
				// We have a playlist-expander.
				String[] files = resources
					.getStringArray(filesResId);
				String[] titles = resources
					.getStringArray(titlesResId);
				String[] descriptions = resources
					.getStringArray(descriptionsResId);
				String[] trackTypes = resources
					.getStringArray(trackTypesResId);
				// Inherit settings:
				expander.description = currentPlaylist.description;
				expander.creator = currentPlaylist.creator;
				expander.location = currentPlaylist.location;
				expander.info = currentPlaylist.info;
				// Adds the tracks from the resource arrays
				expandedPlaylist = expander.expand(files, titles,
					descriptions, trackTypes).build();
			    }
			}
		    }
		    // Cancellation is checked first, so a cancel during expand is reported even if a
		    // playlist was built.
		    if ((expander != null) && (expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylistId);
		    } else if (expandedPlaylist != null) {
			// We have succeeded!
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
			    Intent playlistExpanded = new Intent();
			    playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			    // The expanded playlist replaces the loaded one before the broadcast, so receivers
			    // calling getLoadedPlaylist see it.
			    loadedPlaylist = expandedPlaylist;
			    playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
				    expandedPlaylist.playlistId);
			    broadcastManager.sendBroadcast(playlistExpanded);
			}
			// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED status is
			// overwritten.
			if (saveAfterExpanding) {
			    savePlaylist(expandedPlaylist,
				    expandedPlaylistFilename);
			    // status and broadcast updated by savePlaylist
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, currentPlaylistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// Saves the current playlist.
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Saves the static loadedPlaylist; with none loaded, savePlaylist reports ERROR_SAVING.
		savePlaylist(loadedPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand
	    }
	}
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued for the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// A cancel request stops the current task and the service.
	boolean cancelTask = false;
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
		cancelTask = true;
	    }
	}
	if (cancelTask) {
	    // The volatile flag and the CANCELLED state are seen by the worker thread's checks in
	    // onHandleIntent and loadPlaylist.
	    cancelRequested = true;
	    if (store != null) {
		store.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
	    }
	    if (expander != null) {
		expander.cancel();
	    }
	    stopSelf(); // stops this service
	}
	// The cancel intent is still passed on, so it is queued and later reaches onHandleIntent,
	// which does nothing for it.
	return super.onStartCommand(intent, flags, startId);
    }
}
