package com.zenneTix.molek;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zenneTix.molek.Playlist.PlaylistExpander;
import com.zenneTix.molek.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService which loads, expands and saves Playlists
 * when it is launched using an Intent.
 * 
 * On completion, the Service broadcasts an Intent indicating 
 * whether the operation was successful.
 * 
 * The actions of the Intents which the service uses start with the prefix 
 * returned by the getActionPrefix method, followed by the action name.
 * 
 * See also {@link android.app.IntentService}.
 */
public class Audio376505_PlaylistManager extends IntentService {
	
	/* Actions used to build Intents to start the Service */
    private static final String ACTION_LOAD = "com.zenneTix.molek.Audio376505.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenneTix.molek.Audio376505.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenneTix.molek.Audio376505.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenneTix.molek.Audio376505.PlaylistManager.action.CANCEL";

    /* Extras used to build Intents to start the Service */
    private static final String EXTRA_FILENAME = "com.zenneTix.molek.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zenneTix.molek.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.zenneTix.molek.PlaylistManager.extra.PLAYLIST_ID";
	
    /* Actions used to construct Intents to broadcast from the Service */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.ERROR";
	
	/* Flag set to indicate that the current Service has been cancelled prior to completion */
    private volatile boolean cancelled = false;
	
    /* Playlists used by the Service */
    private volatile PlaylistFile playlistStore;
    private volatile PlaylistExpander playlistExpander;
    private static Playlist currentPlaylist;
    
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Empty constructor needed for every Service of this type
	 */
	public Audio376505_PlaylistManager() {
		super("Audio376505_PlaylistManager");
	}
	
	/**
	 * Sets the specified Playlist to be the current Playlist
	 * 
	 * @param newPlaylist  the Playlist to set
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * Creates an Intent which can be used to
	 * start an IntentService to load a Playlist from the file 
	 * whose path is specified by filename
	 *   
	 * @param context  the Context from which the current instance of the 
	 * Service is started
	 * 
	 * @param filename  the path to the file whose contents are to be loaded
	 * 
	 * @return the Intent to start the Service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio376505_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // Setting to 0 ensures that the Playlist is never considered to be stale when loaded 
		return serviceIntent;
	}
	
	/**	 
	 * Loads a Playlist from the file whose filename is specified by filename, and 
	 * returns a reference to the loaded Playlist 
	 * (or a null Playlist if it couldn't be loaded)
	 * 
	 * @param filename  the full path to the file to be loaded
	 * 
	 * @param maxAgeMillis  the maximum age in milliseconds for which
	 * the Playlist is considered to be fresh
	 * 
	 * @return the Playlist which has been loaded from the Playlist file
	 *
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist pl = null;
		
		playlistStore = new PlaylistFile();
		if (playlistStore != null) {
			try {
				
				// The time is taken before the load so that the load's own duration doesn't count
				// toward the age. Example: a file stamped at 1,000 ms, with a load starting at
				// 5,000 and ending at 9,000, gives an elapsed time of 4,000 rather than 8,000.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				// Returns null with the status still LOADING. onHandleIntent turns a cancelled
				// store into CANCELLED_LOADING, and broadcasts a failed one as not loaded with
				// that LOADING status.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return pl;
				}
					
				// With the default age of 86,400,000 ms, a file stamped 10 hours ago (36,000,000
				// ms) is fresh and one stamped 25 hours ago (90,000,000 ms) is stale. A
				// maxAgeMillis of 0 or less disables the check.
				long elapsedTime = currentTime - playlistStore.timestamp;
			
				// A negative elapsed time also counts as stale
				if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
					// If the PlaylistFile is stale, no Playlist is returned
					setStatus(PlaylistStatus.STALE);
					return pl;
				} else {
					pl = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException nfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
		
	}	
	
	/**
	 * Gets a String representing an Intent action prefix for the service.
	 * 
	 * @return the String representing an Intent action prefix for the service
	 */
	public static String getActionPrefix() {
		// Shared by the action and broadcast constants. The extra keys use a different prefix, one
		// without "Audio376505".
		return "com.zenneTix.molek.Audio376505.PlaylistManager.";
	}
	
	/**
	 * Reads the last status of this Service from the shared Preferences
	 * 
	 * @param context  a wrapper for the Context from which this method is called
	 * 
	 * @return the stored PlaylistStatus, or UNKNOWN if none has been stored
	 * 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// The preference file name and the "STATUS" key must match those written in setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.zenneTix.molek.Audio376505.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// Stored values are enum constant names. Renaming or removing a PlaylistStatus
			// constant makes valueOf throw IllegalArgumentException for a value persisted earlier.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
		
	}	
	
	/**
	 * Gets an indication of whether this Service is currently in the process of loading a Playlist
	 * 
	 * @param context  a wrapper for the Context from which this method is called
	 * 
	 * @return an indication of whether this Service is currently in the process of loading a Playlist
	 * 
	 */
	static boolean isLoading(ContextWrapper context) {
		// Reflects the last persisted status, not whether a worker is actually running. A status
		// written earlier stays until the next setStatus.
		PlaylistStatus taskStatus = readStatus(context); 
		return (taskStatus == PlaylistStatus.LOADING || taskStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets an indication of whether this Service is currently in the process of saving a Playlist
	 * 
	 * @param context  a wrapper for the Context from which this method is called
	 * 
	 * @return an indication of whether this Service is currently in the process of saving a Playlist
	 * 
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus taskStatus = readStatus(context); 
		return (taskStatus == PlaylistStatus.SAVING || taskStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Gets an indication of whether this Service is currently in the process of expanding a Playlist
	 * 
	 * @param context  a wrapper for the Context from which this method is called
	 * 
	 * @return an indication of whether this Service is currently in the process of expanding a Playlist
	 * 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets a reference to the current Playlist for this Service.
	 * 
	 * The Playlist returned may be null if no Playlist currently exists.
	 * 
	 * @return  the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Creates the Service along with any necessary data.
	 */
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through broadcastManager, which is assigned only
		// here.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Destroys the Service and requests a stop of any associated tasks.
	 */
	@Override public void onDestroy() {
		// Cancelling any associated tasks
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isStarted() || playlistStore.isRunning())) {
			playlistStore.loadState = PlaylistFile.LoadState.CANCELLED;
		}
		
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
		}
        super.onDestroy();
	}
	
	/**
	 * Starts the Service, and cancels any running tasks associated with it 
	 * if the Intent carries the cancel action
	 * 
	 * @param intent the Intent to be used to start the Service
	 * 
	 * @param flags flags to be used to start the Service
	 *            
	 * @param startId the ID for the current task
	 * 
	 * @return the start mode returned by the IntentService
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, while onHandleIntent handles queued intents one
        // at a time on the worker thread. A CANCEL handled only there would wait until the running
        // load or expand had finished, so the flags are set here instead.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Read by the worker thread, hence volatile. Nothing in this class resets it, so
                // every later intent handled by this instance is also treated as cancelled.
                cancelled = true;
            	// Cancelling any associated tasks
	    		if (playlistStore != null) {
	    			playlistStore.loadState = PlaylistFile.LoadState.CANCELLED;
	    		}
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
				}
	    		// Stopping the Service once the cancellation has been carried out
	    		stopSelf();
            }
        }

		// The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Carries out a load, expand or save operation,
	 * depending upon the specified Intent.
	 * 
	 * @param intent the Intent to be used to commence the specified operation
	 *            
	 */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Applies only when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            	// createLoadIntent always sends 0.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                Playlist pl = null;

            	if (filename != null && !"".equals(filename)) {
                	pl = loadPlaylist(filename, maxAgeMillis);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

                // playlistExpander may still hold an expander from an earlier EXPAND intent
                // handled by this instance. If that one was cancelled, this load is reported as
                // cancelled too.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                    return;
                }
                if (pl != null) {
                	if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static current playlist is replaced before broadcasting, so
						// receivers calling getCurrentPlaylist get the newly loaded one.
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the store failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A snapshot of the static field, so a later setCurrentPlaylist call doesn't
            	// change the playlist being expanded.
            	Playlist original = currentPlaylist;
            	if (original == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist pl = null;
            	String playlistId = original.playlistId;
            	// A missing extra leaves the id at 0, and getStringArray(0) throws
            	// Resources.NotFoundException, so all four ids are required.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	boolean saveAfterExpanding = false;
            	// Only attempt to save afterwards if the filename isn't empty
            	if (!"".equals(filename)) {
            		// A null filename also reaches this line. savePlaylist then rejects it with
            		// ERROR_SAVING.
            		saveAfterExpanding = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	}
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, original.playlistId);
            		return;
            	} else {
					Resources rs = this.getResources();
					if (rs != null) {
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// from the main thread.
						playlistExpander = new Playlist.PlaylistExpander(original.playlistId, original.folder);
						if (playlistExpander != null) { 
							String[] filenames = rs.getStringArray(filesResId);
							String[] titles = rs.getStringArray(titlesResId);
							String[] descriptions = rs.getStringArray(descriptionsResId);
							String[] trackTypes = rs.getStringArray(trackTypesResId);
							
							PlaylistExpander expander = playlistExpander;
							// The constructor takes only the id and name, so the remaining
							// metadata is copied from the original before expanding.
							expander.description = original.description;
							expander.category = original.category;
							expander.creator = original.creator;
							expander.icon = original.icon;
							
							pl = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
            	}
		        // A cancellation during expansion discards the result, even if the expansion
		        // completed.
		        if (playlistExpander != null && playlistExpander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
                	return;
		        }
            	if (pl != null) {
            	setStatus(PlaylistStatus.EXPANDED);
	                AudioService.onPlaylistExpanded(pl);
                	if (pl != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
						broadcastManager.sendBroadcast(broadcastIntent);
                	}
                	// The save runs after the EXPANDED broadcast, so listeners see EXPANDED first,
                	// then SAVED or ERROR.
                	if (saveAfterExpanding) {
                		savePlaylist(pl, filename);
                		return;
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
                	return;
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist is when this intent is handled. A null playlist
            	// ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	return;
			} else if (ACTION_CANCEL.equals(action)) {
				// We've performed the cancellation in onStartCommand()
				// so there's no need to do anything in onHandleIntent(intent)
			}
        }
    }

	/**
	 * Saves the specified Playlist to the specified file 
	 * 
	 * @param playlist the Playlist to be saved to file
	 * 
	 * @param filename location of the file in which the Playlist is to be saved
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	// Needed on the expand path, where the status is still EXPANDED when this line is reached.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Replaces playlistStore, so a CANCEL arriving now targets this save's store. onDestroy
    	// skips it while the status is SAVING.
    	playlistStore = new PlaylistFile(playlist);
    	if (playlistStore == null) {
    		// Unable to carry out the save
    		return;
    	}
    	
    	try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
	    	Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);

    	} catch (IOException ioe) {
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * Sets the status of the current Service to the specified value 
	 * by updating the Service's internal status field and
	 * that of the shared Preferences
	 * 
	 * @param newStatus  the new PlaylistStatus
	 * 
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		// The field feeds EXTRA_STATUS in broadcasts. The preference copy is what readStatus and
		// the static is* checks see.
		status = newStatus; 
		
		SharedPreferences prefs = getSharedPreferences("com.zenneTix.molek.Audio376505.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the persisted status is already in place when
				// any broadcast that follows is received.
				edit.commit();
			}
		}
		
	}
	
	/**
	 * Broadcasts a message indicating that an error has occurred, 
	 * along with appropriate data
	 * 
	 * @param filename  the filename to be used for the operation which led 
	 * to the error message being broadcast, if there is one
	 * 
	 * @param playlistId  the identifier for the relevant Playlist, if there is one
	 * 
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Every caller calls setStatus first, so this carries the specific error or cancellation
		// status.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
