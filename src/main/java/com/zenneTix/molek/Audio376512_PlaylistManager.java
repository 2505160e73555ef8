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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio376512_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of this service and outlives onDestroy within the
	 * process. It is replaced by a successful LOAD, a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/*
	 * These are the public actions a client can do.
	 */
	// Load stored playlist file and create a new playlist.
	public static final String ACTION_LOAD  = getActionPrefix() + "action.LOAD";
	// Expand current the playlist with the arrays passed as intent parameters
	public static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
	// Save the current expanded playlist to a file.
	public static final String ACTION_SAVE  = getActionPrefix() + "action.SAVE";
	// Try to cancel an existing request from LOAD, EXPAND or SAVE
	public static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";

	// An intent extra in LOAD and SAVE actions:
	// The name of the file from which to load or to which to save a playlist.
	public static final String EXTRA_FILENAME = "com.zenneTix.molek.PlaylistManager.extra.FILENAME";
	// An intent extra in LOAD actions - an optional max age of the playlist file, in millisecs.
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Intent extras in EXPAND action: the resource IDs of the string arrays of files,
	// titles, descriptions and track types used to expand the playlist.
	public static final String EXTRA_FILES_RES_ID =  "com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =  "com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// An intent extra in EXPAND: if true, save the expanded playlist to FILENAME
	// after expanding.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// These are the public broadcasts that this receiver can send to a client.
	// Loaded playlist is ready.
	public static final String BROADCAST_PLAYLIST_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	// Cannot load playlist.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	// Expanded playlist is ready.
	public static final String BROADCAST_PLAYLIST_EXPANDED  = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	// Playlist has been saved.
	public static final String BROADCAST_PLAYLIST_SAVED  = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	// Error
	public static final String BROADCAST_ERROR  = getActionPrefix() + "broadcast.ERROR";

	// If BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_ERROR there will be an extra with the
	// name of the current status.
	public static final String EXTRA_STATUS = "com.zenneTix.molek.PlaylistManager.extra.STATUS";
	// The ID of the loaded or expanded playlist when the playlist is ready.
	public static final String EXTRA_PLAYLIST_ID = "com.zenneTix.molek.PlaylistManager.extra.PLAYLIST_ID";

	// Set through setStatus() to write through to SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the PlaylistFile of the latest load or save. It is volatile because CANCEL and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled = false; // set to true if CANCEL is received
	private volatile Playlist.PlaylistExpander expander;

	public Audio376512_PlaylistManager() {
		super("Audio376512_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio376512_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 overrides the one-day default read in onHandleIntent, so a load started here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load and return a Playlist from the named file.
	 *  
	 * @param maxAgeMillisecs -- limit on how many milliseconds old the file can be;
	 *                           0 or less accepts any age.
	 * @return the loaded Playlist, or null if the file is missing, stale, unreadable
	 *         or loading was stopped
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long currentTimeMillisecs = System.currentTimeMillis();
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				playlistFile.load(this, filename );
				// Returns null without setting a status, so the status stays LOADING unless the
				// caller changes it.
				if (playlistFile.isFailed() || playlistFile.isCancelled()) return playlist;

				long fileAgeMillisecs = currentTimeMillisecs - playlistFile.timestamp;
				
				// don't accept the file if it's too old.
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs <0 || fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// read a Playlist from the playlistFile into the new Playlist
				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** 
	 * Return the current status of the Audio376512_PlaylistManager by reading back the 
	 * status from the shared preferences.
	 * 
	 * Return a default value of PlaylistStatus.UNKNOWN if no status is stored.
	 *  
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus statusOut = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.zenneTix.molek.Audio376512.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) { 
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, for example after a constant is renamed.
				statusOut = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusOut;
	}

	public static String getActionPrefix() {
		return "com.zenneTix.molek.Audio376512.PlaylistManager.";
	}
	
	// Allow caller to set the current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Save the playlist to the filename and broadcast error or success
	private void savePlaylist( Playlist playlist, String filename) {
		// Null or empty filename: no file is written, and the client gets BROADCAST_ERROR with
		// status ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if( playlistFile == null) return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent rspIntent = new Intent();
			rspIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
			rspIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(rspIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	// Write-through status to Shared Preferences
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first so that broadcastError reports this status. The preference copy
		// serves the static getters used by other components.
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.zenneTix.molek.Audio376512.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if (edit == null) return;
		edit.putString("STATUS", playlistStatus.name());
		// commit() blocks until the value is written.
		edit.commit();
	}

	private void broadcastError(String filename,String playlistId) {
		Intent rspIntent = new Intent();
		rspIntent.setAction(BROADCAST_ERROR);
		rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, which PlaylistStatus.valueOf can read back.
		rspIntent.putExtra(EXTRA_STATUS, status.name() );
		if (filename != null) 
			rspIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			rspIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(rspIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ( status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return ( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// playlistFile is shared by load and save, so the status decides which one is running.
		if (status != PlaylistStatus.SAVING && 
				playlistFile != null && (playlistFile.isRunning() || playlistFile.isStarted())) {
			playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED; // doesn't cancel a save!
		}
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Read the parameters of the intent and handle the requested action.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
			// from this point on.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					24 * 60 * 60 * 1000);// Default is everything up to one day stale is good enough.
			if (filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Report cancellation if a CANCEL arrived while loading.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) { 
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			if (playlist == null) {
				// Broadcast the intent with the filename, status, and no PLAYLIST_ID
				Intent rspIntent = new Intent();
				rspIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Only STALE, NOT_FOUND or ERROR_LOADING can reach here, each set by loadPlaylist.
				rspIntent.putExtra(EXTRA_STATUS, status.name()); // set in loadPlaylist()
				rspIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(rspIntent);
				return;
			}
			if (playlist != null) {
				// Broadcast the intent with the filename and playlistId.
				Intent rspIntent = new Intent();
				rspIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				rspIntent.putExtra(EXTRA_FILENAME, filename);
				rspIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.playlistId);
				broadcaster.sendBroadcast(rspIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			String playlistId = unexpandedPlaylist.playlistId; 

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel that arrived before this request skips building the expander.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				return;
			} else if (unexpandedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(
							unexpandedPlaylist.playlistId,
							unexpandedPlaylist.folder);
					if (expander!= null) {
						// Expand the unexpanded playlist
						final String[] newFiles = res.getStringArray(filesResId);
						final String[] newTitles = res.getStringArray(titlesResId);
						final String[] newDescriptions = res.getStringArray(descriptionsResId);
						final String[] newTrackTypes = res.getStringArray(trackTypesResId);
						// The expander starts from the current playlist's arrays before expand
						// receives the arrays read from resources.
						expander.files = unexpandedPlaylist.files;
						expander.titles = unexpandedPlaylist.titles;
						expander.descriptions = unexpandedPlaylist.descriptions;
						expander.trackTypes = unexpandedPlaylist.trackTypes;

						playlist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
					}
				}
			}
			// A cancel during build wins over a non-null result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast the intent with the playlistId.
				if (playlist!= null ) {
					Intent rspIntent = new Intent();
					rspIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					rspIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only after a successful expansion.
					currentPlaylist = playlist;
					rspIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.playlistId);
					broadcaster.sendBroadcast(rspIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			return; // handled in onStartCommand.
		}
		return;
	} // onHandleIntent()

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	        String action = intent.getAction();
	        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
	        // effect at once instead of waiting behind the request running in onHandleIntent.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// Nothing in this class sets cancelled back to false, so for the rest of this
	        	// instance every later LOAD and EXPAND reports a cancel.
	        	cancelled = true; // make sure no new ACTION_LOAD or ACTION_EXPAND starts.
	        	if (playlistFile != null) {
					playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
	        		expander.cancel();
	        	}
	            // stopSelf() leads to onDestroy, which also marks a running playlistFile cancelled and
	            // cancels the expander.
	            stopSelf(); // at least stop this service
	        }
	    }
	    // CANCEL is still queued; onHandleIntent returns for it without doing anything.
	    return super.onStartCommand(intent, flags, startId);
	}
}
