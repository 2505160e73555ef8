/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, with a separately bound AudioCacheService keeping a record of cached downloads.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, cancels the cache task, unbinds the services and unregisters the receivers. The
 * playlist is either built in onCreate from resource arrays or loaded and expanded in the
 * background by Audio376514_PlaylistManager. The manager replies with broadcasts that replace the
 * playlist field and hand it to the service. Service broadcasts drive the seek bar, time labels,
 * play and pause buttons and title. Menus start tracks, cycle shuffle and repeat modes kept in
 * shared preferences, show track info dialogs, manage cached downloads and set ringtones after
 * permission checks.
 */
package com.zenneTix.molek;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio376514 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {

	// Receiver for updates from the service
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is dropped unless the service holds this screen's playlist.
			// This stops a service playing another screen's playlist from driving these controls.
			// isPlayingCurrentPlaylist() tests only that the playlists match, not that audio is playing.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zenneTix.molek.broadcast.STATE_CHANGED".equals(action)) {
				// AudioService player state changed
				String stateString = intent.getStringExtra("com.zenneTix.molek.extra.STATE");
				intent.getIntExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that matches no PlaybackState
				// constant, and NullPointerException when the STATE extra is missing. The service
				// must therefore always send a valid state name with this action.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				// Set the button states
				switch (state) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);

						stopTimeBlink();

						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again here before being reset
						// to zero.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopTimeBlink();

						// The label is emptied when the player stops, except when it already shows
						// the no-track placeholder, which is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					// While a track is being prepared, the pause button is shown and the position
					// and time label restart from zero. The title comes from the service's
					// now-playing text if a service is bound.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					case Paused:
						// A paused player shows the play button and starts blinking the current
						// time. Playing, Stopped and Preparing all call stopTimeBlink instead.
						updatePlayPauseButtons(false);

						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the list's own play markers follow
				// the service. recyclerView is set in onCreate, which runs before onStart
				// registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}
			else if ("com.zenneTix.molek.broadcast.POSITION_CHANGED".equals(action)) {
				// AudioService seek position changed
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum that updatePlayerUi
					// sets from getDuration. One value feeds both the bar and the formatted label.
					int position = intent.getIntExtra("com.zenneTix.molek.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}

				return;
			}
			else if ("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zenneTix.molek.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track placeholder. A non-empty
				// text that arrives while the service is stopped becomes empty, unless the label
				// already shows the placeholder. This matches the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			else if ("com.zenneTix.molek.broadcast.TRACK_CHANGED".equals(action)) {
				// The current track was changed
				return;
			}
			else if ("com.zenneTix.molek.broadcast.ERROR".equals(action)) {
				// The service reported an error
				String message = intent.getStringExtra("com.zenneTix.molek.extra.ERROR_MESSAGE");

				// An error message replaces the track title. A null message leaves the title
				// unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zenneTix.molek.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.zenneTix.molek.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from Audio376514_PlaylistManager. A loaded or expanded playlist replaces the
	 * playlist field, a not-loaded reply starts an expansion, and an expansion error stops the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService must be worked out before the playlist field is replaced.
				// isSamePlaylist() is checked against the old playlist. Moving this below the assignment
				// would compare the service with the freshly loaded list.
				boolean updateService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						updateService = true;
					}
				}
				// Repeat and shuffle modes are read from shared preferences and copied onto the
				// incoming playlist, so the user's choice survives a reload from the saved file.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The loaded playlist is fetched from the manager through a static call.
				// savePlaylist and expandPlaylist pass playlists the other way with
				// setLoadedPlaylist. A null result leaves the current playlist and list untouched.
				Playlist newPlaylist = Audio376514_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist moves the new list's current index to the track the service is
					// playing. It also gives the list to the service, unless the service holds a
					// different playlist.
					mergePlaylist(playlist);

					refreshList();

					// The indicators are drawn from preferences. After the copy above, these hold
					// the same modes as the playlist.
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Put the playlist we are using back into the manager,
					// since we may have made modifications to it.
					savePlaylist();

					// updateService can only be true if audioService was non-null at the top of
					// this branch, so the calls below have a service.
					if (updateService) {
						// Put the new playlist in the service.
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}

					updatePlayerUi();

					// A paused player starts its time blink again after a reload, because
					// updatePlayerUi never starts the blinker itself.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (timeBlinker != null) {
								timeBlinker.start();
							}
						}
					}
				}

				return;
			}
			else if ("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports that no playlist was loaded, the list is rebuilt by
				// expansion, which also shows the refresh progress.
				expandPlaylist();
			}
			else if ("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as in the loaded branch, except that neither savePlaylist nor
				// updatePlayerUi is called. expandPlaylist already asks the manager to save after
				// expanding.
				boolean updateService = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						updateService = true;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio376514_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (updateService) {
						// Put the new playlist in the service.
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}
				}

				// This runs whether or not a playlist came back, so the refresh progress stops
				// once any expansion reply arrives.
				hideRefreshProgress();
				return;
			}
			else if ("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.ERROR".equals(action)) {
				// something failed.
				String status = intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws if the status string names no PlaylistStatus constant. Of the
					// listed statuses, only ERROR_EXPANDING changes the screen, by stopping the
					// refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance of this screen. It is only used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means unset. onCreate replaces it with the accent color, and it is passed to
	 * AppColors.getBrandName to build the default share text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, this holds a ringtone request across permission dialogs and
	 * the write-settings screen. The code is the menu group (1 ringtone, 2 notification, 3 alarm)
	 * and the index is the row. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed.
	 * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
	 */
	private boolean progressRunning;

	/**
	 * True when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
	 * refresh item.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. It is used once, either
	 * when the playback service connects or when refreshList runs with a bound service.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean configChangeRetained;
	private Toast toast = null;

	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Fills the track info fields from an item and its optional stream status, closes progress
	 * dialog 3 and shows info dialog 2. The task and pending item are cleared at once. The view
	 * work is posted to handler, which was created with the activity, so it runs on the main
	 * looper whichever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		currentLoadTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// ShoutcastInfo.empty() is compared by identity and means "no stream data", so
					// only the item's own title is used.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lineSeparator = System.getProperty("line.separator");
						// With a current song, the title becomes the item title, two platform line
						// separators, then the song. For example, "Radio" and "Song A" give
						// "Radio", a blank line, "Song A". With no song, the item title stands
						// alone.
						if (shoutcastInfo.getCurrentSong().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getCurrentSong();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Build the shoutcast info text.
						trackInfoShoutcast = getString((shoutcastInfo.status != 0)
								? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
											getString(R.string.metadata_current_listeners,
													shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
											getString(R.string.metadata_peak_listeners,
													shoutcastInfo.peakListeners) + lineSeparator +
											getString(R.string.metadata_max_listeners,
													shoutcastInfo.maxListeners) + lineSeparator +
											getString(R.string.metadata_bitrate,
													shoutcastInfo.bitrate);
					}

					// Stream results carry no artist, album or year. Emptying these fields makes
					// onPrepareDialog hide their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A newly built info dialog starts at the top. onSaveInstanceState stores the
					// live scroll position, so a recreated dialog returns to it.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// Creates the track info dialog.
					showDialog(2);

					// A stream whose status page gave nothing is not fetched again.
					if (item.trackType.isLive() && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Contents of info dialog 2. They are written by showTrackInfo or the local-track listener in
	 * onPrepareDialog, read when the dialog is prepared, and saved in the bundle so the dialog can
	 * be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Variables used for fetching and display TrackInfo.
	AudioItem pendingItem;
	/**
	 * The metadata task behind progress dialog 3. It is cancelled when that dialog is cancelled or
	 * the activity is destroyed.
	 */
	LoadTask currentLoadTask;
	/**
	 * Uri of the last stream whose status page gave nothing. volatile makes a write from any
	 * thread visible to the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null uri that differs from lastBadHtml. Only the most recent failing stream
	 * is skipped, so a failure on stream B lets stream A be fetched again.
	 */
	private boolean isNewHtml(String uriString) {
		return (uriString != null && !uriString.equals(lastBadHtml));
	}

	/**
	 * Builds a row's context menu. The menu group id says which action was chosen and the item id
	 * carries the row position; onContextItemSelected reads both back. Nothing is added for an
	 * invalid position.
	 */
	@Override
	public void populateTrackContextMenuItems(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return; // bad data
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Track Info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a cellular radio as judged by hasCellularRadio. Notification,
		// alarm and share entries depend only on their flags.
		if (ringtoneMenuEnabled && hasCellularRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Audio Service properties
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, which prevents binding twice during one
	 * start.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Broadcasts, playlist and cache service properties
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private CacheCallback pendingLoader;
	private PlaylistCacheTask playlistTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	// Controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Tints for the player controls. applyThemeColors recomputes both, and the shuffle and repeat
	 * updaters choose between them by mode.
	 */
	private int activeIndicatorColor = 0xdfffffff;
	private int inactiveIndicatorColor = 0xdfffffff;

	// Menu properties
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareOnActionBar = true;

	private boolean timeBlinkState = false;
	/**
	 * Each run flips the current-time label between visible and invisible, so how often it runs
	 * sets the blink rate. stopTimeBlink stops it and leaves the label visible.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((timeBlinkState) ? View.VISIBLE : View.INVISIBLE);

				timeBlinkState = !timeBlinkState;
			}
		}
	});

	/**
	 * Created along with the activity on the main thread, so runnables posted to it run where
	 * views may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and time label once, then reposts itself one second later while the
	 * service reports playing. The loop therefore ends by itself when playback pauses or stops. It
	 * does nothing once onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);

					// Convert position from seconds to min:sec format
					setCurrentTimeText(TimeFormat.format(position));
				}
				else {
					// -1 means the service has no position. The label falls back to 0:00.
					seekBar.setProgress(position);

					setCurrentTimeText("0:00");
				}

				// Stop updating it if we are not playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private int displayRotation = -1;

	// Brings the cache states of the playlist's tracks up to date.
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. doInBackground reads the activity's playlist
		 * and service fields from the worker thread, and the task reconciles the cache record of
		 * each track with the files on disk and with the player's current track.
		 */
		Audio376514 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean performUpdate = false;

			// Nothing is checked without both a playlist and a cache service. The two policy flags
			// are read once per run.
			if (playlist != null && activity.audioCacheService != null) {
				boolean allowCache = CacheSyncPolicy.isCacheAllowed();
				boolean allowAutoDownloadAndPlay = CacheSyncPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// isInPlaylist is tested together with isCurrentTrack below, so rows are never
					// treated as current when the service holds another playlist.
					boolean isInPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = (isInPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					// isCancelled is checked before every track, so the cancel in onStop ends the
					// walk between tracks.
					for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
						AudioItem item = activity.playlist.getItem(trackNum);

						if (item == null) {
							continue;
						}

						String location = item.uri;
						boolean isCurrentTrack = item.isSameTrack(serviceItem);

						if (activity.audioCacheService.isTracked(location)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);

							// Make sure the status is correct.
							if (cacheItem.saved) {
								// A saved entry stays saved only if caching is allowed and
								// its file exists in the cache folder. In every other case its
								// saved flag is cleared.
								if (!(allowCache && activity.isStoredLocally(cacheItem.fileName))) {
									activity.audioCacheService.setIsSaved(location, false);

									performUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download that is not yet marked saved becomes saved
								// when caching is allowed and its file exists. Otherwise it goes
								// back to NONE. Either way the list needs redrawing.
								if (allowCache && activity.isStoredLocally(cacheItem.fileName)) {
									// Keep it in the cache.
									activity.audioCacheService.setIsSaved(location, true);
								}
								else {
									// Remove it from the cache
									activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
								}

								performUpdate = true;
							}

							// Check its state for an auto action.
							CacheItem.CacheState state = cacheItem.state;

							// QUEUED tracks are sent to the download queue when the policy allows,
							// except live streams and items that cannot be downloaded. A PLAYING
							// or STREAMING mark on a track that is not the service's current track
							// in this playlist is reset to STOPPED.
							if (allowAutoDownloadAndPlay && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLive()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isInPlaylist || !isCurrentTrack)) {
								activity.audioCacheService.setStatus(location, CacheItem.CacheState.STOPPED);
								performUpdate = true;
							}
						}

						// This track must match the current track.
						if (isInPlaylist && isCurrentTrack) {
							// The current track's cache state follows the player: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused. A stopped player
							// leaves the state as it is.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(location, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(location, CacheItem.CacheState.PLAYING);
								}
								performUpdate = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(location, CacheItem.CacheState.PAUSED);
								performUpdate = true;
							}
						}
					}
				}
				else {
					// no audioService object. Don't know what items the user has played.
					int trackCount = activity.playlist.size();

					// Without a playback service, only the saved flag and the DOWNLOADED state are
					// reconciled, with the same rules as above. Play states are left as they are.
					for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
						AudioItem item = activity.playlist.getItem(trackNum);

						if (item == null) {
							continue;
						}

						String location = item.uri;

						if (activity.audioCacheService.isTracked(location)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);

							if (cacheItem.saved) {
								if (allowCache && activity.isStoredLocally(cacheItem.fileName)) {
									continue;
								}

								activity.audioCacheService.setIsSaved(location, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (allowCache && activity.isStoredLocally(cacheItem.fileName)) {
									activity.audioCacheService.setIsSaved(location, true);
								}
								else {
									// Remove it from the cache
									activity.audioCacheService.setStatus(location, CacheItem.CacheState.NONE);
								}
							}

							performUpdate = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			// The Boolean tells onPostExecute whether any cache record changed.
			return new Boolean(performUpdate);
		}

		@Override
		protected void onPostExecute(final Object object) {
			// onPostExecute runs on the main thread. The list is redrawn only if a record changed
			// and the task was not cancelled.
			Boolean performUpdate = (Boolean)object;
			if (!isCancelled() && performUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * When the playback service connects, the activity takes the service instance and redraws the
	 * controls. It then reconciles playlists: an empty service receives this screen's playlist,
	 * and a service that already holds the same playlist replaces this screen's copy, so both work
	 * on one object. Pending auto-play runs after that.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			// The service is read through the binder's reference and may come back null, so each
			// later step checks audioService.
			ServiceBinder binder = (ServiceBinder) service;
			// called when the connection is made.
			audioService = (AudioService) binder.reference.get();

			serviceBound = true;

			updatePlayerUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			}

			// First, see if we have loaded a playlist. If so, load it into the service.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A missing or empty service playlist is filled with this one, with the start
					// position at zero and auto start turned off.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}
					else {
						// Get the playlist from the service.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Taking the service's instance, and pointing the adapter at it, means
							// that the list and the player read and change the same playlist
							// object.
							playlist = servicePlaylist;

							audioService.startPosition = 0;
							audioService.setAutoStart(false);

							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.updatePlaylist(servicePlaylist);
							}
						}
					}

					// If we got an event to autoplay, do it.
					if (autoPlayTrack >= 0) {
						// The auto-play index is cleared after one use, so a later reconnection
						// does not restart the track.
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Set the shuffle and repeat indicators
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. audioService keeps its old reference until onDestroy
			// or the next connection.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it opens one cache file and calls mergeAndDelete with this
	 * screen's own file. A PlaylistCacheTask then starts. This is the only place the task is
	 * started, because it needs the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// called when the connection is made.
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheServiceBound = true;

			audioCacheService.openFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio376514_cache.dat");
			playlistTask = new PlaylistCacheTask();
			playlistTask.activity = Audio376514.this;
			playlistTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// pendingLoader is dropped along with the connection.
			pendingLoader = null;
		}
	};

	/**
	 * Returns the lower-cased type followed by "_event", which here is "audio_event".
	 */
	private static String buildEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio376514_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons and restores dialog, title and refresh state from
	 * the bundle. It then either asks the playlist manager for the playlist or builds the list
	 * directly from resource arrays. If the manager is already loading or expanding, no new
	 * request is made, and its broadcasts supply the playlist.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio376514_activity_title);

		// Inflate the ButtonBar.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);

			// inflate() replaces the stub with the controls layout. The stub is hidden if nothing
			// was inflated.
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set up the buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize tells the list that changes to its rows never change the list's own
		// size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppColors.getAccentColor(this);
		}

		// Restore the saved state
		boolean displayDialog = false;
		// A restored pendingItem means a metadata fetch was under way. displayDialog then makes
		// the playlist request below use a max age of zero.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");

			lastBadHtml = state.getString("LastBad7Html");

			pendingItem = state.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				displayDialog = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressRunning = state.getBoolean("StartProgressWhenActionReady");
			needRefresh = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent
		Intent intent = getIntent();
		if (intent != null) {
			// Check for the track index to play automatically
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A new load or a local build is started only when the manager has no request of its own
		// in flight.
		if (!Audio376514_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio376514_track_types, R.array.Audio376514_track_files);

			if (playlistExpandable) {
				// Playlist has not been loaded yet.
				needRefresh = true;

				// maxAge limits how old a saved playlist the manager may reuse. It is normally 24
				// × 60 × 60 × 1000 = 86,400,000 ms, one day, and 0 while a track info dialog is
				// being restored.
				long maxAge = (showingTrackInfo || displayDialog) ? 0L : 24 * 60 * 60 * 1000L;

				loadPlaylist(maxAge);
			}
			else {
				// Build the playlist from the resource data.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Non-expandable playlists are built here from four parallel resource arrays.
				// folder is joined to each track uri when onPrepareDialog reads asset metadata,
				// and playlistId is the class name, the same id expandPlaylist gives its
				// playlists.
				builder.folder = "Audio376514/playlist_843853_495624_376514";
				builder = builder.fromResources(this, R.array.Audio376514_track_files,
						R.array.Audio376514_track_titles, R.array.Audio376514_track_descriptions,
						R.array.Audio376514_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		}
		else {
			// Playlist data provided by the playlist manager
			if (state == null) {
				// A fresh start computes expandability here. A recreated activity has already
				// restored both flags from its bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio376514_track_types, R.array.Audio376514_track_files);
			}

			// While the manager expands, refresh progress is requested. Because the menu does not
			// exist yet, progressRunning records the request for onCreateOptionsMenu.
			if (Audio376514_PlaylistManager.isExpanding(this)) {
				// data is being fetched
				this.showRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup Ads
		AdManager.loadAd(
			this,
			findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme, since no
		// status bar color is known yet.
		applyThemeColors(-1);
	}

	/**
	 * Shows share as an action-bar item when shareOnActionBar is set and removes it otherwise. The
	 * refresh item is kept only when needRefresh is true, and its reference is stored so the
	 * progress helpers can expand and collapse it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOnActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		int refreshMenuItemId = R.id.refresh;

		if (needRefresh) {
			refreshMenuItem = menu.findItem(refreshMenuItemId);
			// A progress request made before the menu existed is carried out now that the item is
			// available.
			if (progressRunning) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(refreshMenuItemId);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each time the menu opens, this checks the submenu entries that match the stored modes. Any
	 * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Find the MenuItem that we should initialize.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				// Check mode
				Playlist.ShuffleMode mode = loadShuffleMode();

				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null) {
				// Check mode
				Playlist.RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;

				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem subItem = subMenu.findItem(id);

				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here go to the superclass. The shuffle cases leave handled false, so after
	 * setting the mode they also reach super. The repeat cases do the same when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as a service start intent carrying the service's own stop
					// action.
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}

				handled = true; // don't use default
				break;
			}
			case R.id.refresh: {
				// The list position is saved first, because refreshList scrolls back to it when
				// the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				handled = true; // don't use default
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.share: {
				String stringToShare = "";
				// The share text prefers the service's loaded track: its now-playing text inside
				// listening_to, followed by its uri. Without a loaded track, it falls back to the
				// playlist's current item, and then to the brand name.
				if (audioService != null && audioService.isTrackLoaded()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						stringToShare = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (stringToShare.length() > 0) {
							stringToShare += " ";
						}
						stringToShare += currentItem.uri;
					}
				}
				else if (playlist != null) {
					int position = playlist.getCurrentIndex();
					if (position != -1) {
						// Use the title and description to build a string.
						AudioItem currentItem = playlist.getCurrentItem();
						stringToShare = buildNowPlayingText(currentItem);
					}
				}

				if (stringToShare.length() == 0) {
					stringToShare = getString(R.string.listening_to, AppColors.getBrandName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);

				startActivity(shareIntent);

				handled = true; // don't use default
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true; // don't use default
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true; // don't use default
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true; // don't use default
				}
				break;
			}

			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Dialog 3 is the indeterminate progress shown while track metadata loads. Dialog 2 is the
	 * track info view. Dialog 3 is taken down with removeDialog, so each showing builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the task and clears pendingItem.
						// A recreated activity then has nothing to resume, because
						// onSaveInstanceState stores only a non-null pendingItem.
						if (currentLoadTask != null) {
							currentLoadTask.cancel(true);
							currentLoadTask = null;

							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				// Track info: inflate our custom layout
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				// Build the dialog
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing the info dialog clears showingTrackInfo. That flag is
								// saved in the bundle and checked before the dialog is filled.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * For dialog 2, fills each section from the trackInfo fields and hides the heading, divider
	 * and text of any empty section. For dialog 3, starts the metadata fetch for pendingItem: a
	 * status page fetch for streams, an asset read, or a remote read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		ScrollView scrollView = null;
		switch (id) {
			case 2: {
				// Show the updated track info.
				if (!showingTrackInfo) {
					return;
				}
				if (trackInfoView == null) {
					return;
				}

				TextView t = null;

				// Set the dialog title.
				t = trackInfoView.findViewById(R.id.title_text);
				if (t != null) {
					String trackName = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					t.setText(trackName);
				}

				View v1 = null;
				View v2 = null;

				// Artist
				v1 = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				t = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (t != null) {
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
				}

				// Album
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				t = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (t != null) {
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
				}

				// Year
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				t = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (t != null) {
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
				}

				// Shoutcast
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				t = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (t != null) {
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
				}

				// Description
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				t = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (t != null) {
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
					}
					else {
						// Without the description text view, the scroll restore is skipped.
						break;
					}

					// The scroll is posted so it runs after the dialog has laid out its content,
					// when there is height to scroll into.
					scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						final ScrollView fview = scrollView;
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								fview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (t != null) t.setVisibility(View.GONE);
				}

				break;
			}

			case 3: {
				// When dialog 3 is shown with no pending item, it is removed on the next pass of
				// the main loop rather than from inside its own prepare call.
				if (pendingItem == null) {
					// error - invalid pendingItem.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				else {
					final AudioItem item = pendingItem;

					if (item.trackType.isLive()) {
						// We have a stream.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							// A stream not recorded as failing has its status page fetched. The
							// result, which may be null or empty, goes to showTrackInfo, and that
							// method records any failure in lastBadHtml.
							HtmlLoadTask htmlTask = new HtmlLoadTask(new LoadTask.LoadAdapter() {
								@Override
								public void onComplete(Object result) {
									showTrackInfo(item, (ShoutcastInfo)result);
								}
							});
							currentLoadTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						}
						else {
							// Update the UI (handler called inside if needed)
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						// We have a local track
						pendingItem = item;

						// Local tracks use the task's tag data. A missing or empty title falls
						// back to the item title, and album, artist and year become empty strings
						// when no info came back.
						LoadTask.LoadAdapter displayListener = new LoadTask.LoadAdapter() {
							@Override
							public void onComplete(Object result) {
								TrackInfo info = (TrackInfo)result;

								currentLoadTask = null;
								pendingItem = null;

								removeDialog(3);

								trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : item.title;
								trackInfoAlbum = (info != null) ? info.album : "";
								trackInfoArtist = (info != null) ? info.artist : "";
								trackInfoYear = (info != null) ? info.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;

								trackInfoScrollY = 0;

								showingTrackInfo = true;

								showDialog(2);
							}
						};

						if (item.isAsset()) {
							AssetLoadTask assetTask = new AssetLoadTask(displayListener);
							currentLoadTask = assetTask;

							try {
								// Folder can be empty. Join is desirable.
								String folder = playlist.folder;
								String track = item.uri;
								// For example, folder "music" and track "a.mp3" give
								// "music/a.mp3". A null or empty folder leaves the track name
								// unchanged.
								String path = ((folder == null || folder.equals("")) ? track : folder + "/" + track);
								// openFd throws when the asset is missing or stored compressed.
								// The catch then shows the info dialog using only the item's own
								// data.
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException ioe) {
								ioe.printStackTrace();

								currentLoadTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							// Any track that is neither live nor an asset is read by
							// RemoteInfoTask from its uri.
							RemoteInfoTask fileTask = new RemoteInfoTask(displayListener);
							currentLoadTask = fileTask;

							fileTask.execute(new String[] { item.uri });
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMilliseconds. PlaylistManagerReceiver handles the reply.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
	    Intent intent = new Intent("com.zenneTix.molek.Audio376514.PlaylistManager.action.LOAD",
	            null, this, Audio376514_PlaylistManager.class);
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376514_playlist.json");
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

	    startService(intent);
	}

	/**
	 * Seeds the manager with a playlist that has no tracks but carries this screen's folder, id
	 * and modes. It then asks the manager to expand the four resource arrays into it and save the
	 * result. Refresh progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
	 */
	private void expandPlaylist() {
	    Intent intent = new Intent("com.zenneTix.molek.Audio376514.PlaylistManager.action.EXPAND",
	            null, getApplicationContext(), Audio376514_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.folder = "Audio376514/playlist_843853_495624_376514";
	    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
	    builder.shuffleMode = loadShuffleMode();
	    builder.repeatMode = loadRepeatMode();
	    builder.playlistId = getClass().getName();
	    Audio376514_PlaylistManager.setLoadedPlaylist(builder.build());

	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376514_track_files);
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376514_track_titles);
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376514_track_descriptions);
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376514_track_types);
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376514_playlist.json");
	    intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    startService(intent);

	    showRefreshProgress();
	}

	/**
	 * Builds the listening_to text from an item: the title, any album, artist and year in
	 * parentheses, then the uri. With no title, only the uri is used. For example, title "Song",
	 * artist "Band", year "1999" and uri "u" give "Song (Band, 1999) u".
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlayingText;
		if (currentItem != null) {
			String track = currentItem.title;
			if (track == null || track.length() == 0) {
				String stream = currentItem.uri;
				if (stream != null && stream.length() > 0) {
					nowPlayingText = currentItem.uri;
				}
				else {
					nowPlayingText = "";
				}
			}
			else {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (!hasAlbum && !hasArtist && !hasYear) {
					nowPlayingText = track;
				}
				else {
					nowPlayingText = track + " (";

					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (hasYear) {
							nowPlayingText += year;
						}
					}

					nowPlayingText += ")";
				}

				if (currentItem.hasUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			}
		}
		else {
			nowPlayingText = "";
		}

		// Show the artist, album and track title in the text.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise it records the request
	 * in progressRunning so onCreateOptionsMenu can carry it out later.
	 */
	private void showRefreshProgress() {
		boolean showProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}

		progressRunning = showProgress;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRunning = false;
	}

	/**
	 * Called when a row is chosen. Negative positions are ignored.
	 */
	@Override
	public void onTrackSelected(final int position) {
		if (position < 0) {
			return; // invalid position
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means there is no vibrant color. The music controls background follows a real swatch, and
	 * the indicator colors are recomputed in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) {
		// Set the selected item colors
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(statusBarColor);
	}

	/**
	 * The item id carries the row position and the group id the action, as set when the context
	 * menu was built. An id of -1 is not a row and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3. onPrepareDialog then starts the
		// fetch from pendingItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: // Ringtone
				if (ringtoneMenuEnabled) {
					// Ringtone-type actions first need WRITE_SETTINGS on Android 6 and later.
					// Without it, the settings page is offered, and onActivityResult resumes the
					// request on return.
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				return true;

			case 2: // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				return true;

			case 3: // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				return true;

			case 4: // Share
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String stringToShare = buildNowPlayingText(audioItem);

							if (stringToShare.length() == 0) {
								stringToShare = getString(R.string.listening_to, AppColors.getBrandName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			case 11: // Download to the cache, then play
				if (playlist != null) {
					final AudioItem newItem = playlist.getItem(position);
					if (newItem != null && newItem.isDownloadable() && !newItem.trackType.isLive()) {
						// Each PendingIntent gets a fresh request code, so neither matches and
						// replaces an earlier one with the same intent.
						int requestCode = IdGenerator.nextId();
						final Playlist currentPlaylist = playlist;
						final String title = newItem.title;

						// Create the intent to play, but do not start it, since we download to cache and then play.
						Intent playIntent = new Intent("com.zenneTix.molek.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}

						// Add the Playlist Manager prefix.
						playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_MANAGER_PREFIX", Audio376514_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zenneTix.molek.extra.TITLE", title);
						}

						// The load intent reads the saved file, which nothing else writes for a playlist built
						// from the arrays.
						savePlaylist();

						// Create an intent for the PlaylistManager to use to load our playlist when the process is killed.
						Intent playlistLoadIntent = Audio376514_PlaylistManager.createLoadIntent(this, "Audio376514_playlist.json");

						// The service receives a PendingIntent that reloads this playlist from its
						// saved file through the manager.
						playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.nextId(),
										playlistLoadIntent,
										0));

						// Create the pending intent to the AudioService.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								// With the cache service bound, the download starts directly with
								// the play intent attached. Otherwise the same request goes as a
								// DOWNLOAD start intent with autoplay set.
								audioCacheService.downloadFile(newItem.uri, false, true, playPendingIntent);
							}
							else {
								// Download it and start the player.
								Intent i = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.zenneTix.molek.extra.FROM_URI", newItem.uri);
								i.putExtra("com.zenneTix.molek.extra.AUTOPLAY", true);
								i.putExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(i);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Queue a download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
						}
						else {
							Intent i = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.zenneTix.molek.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.zenneTix.molek.extra.AUTOPLAY", false);

							startService(i);
						}
					}
				}
				break;

			case 13: // Cancel a download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15: // Play
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				// Pause and Stop act only when the service holds this playlist and the chosen row
				// is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Player is loaded with this track.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// Player is loaded with this track.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case 18: // Reset the playback position
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;

					// For the current track, the player seeks to zero and the stored progress is
					// zeroed. For any other row, only the stored progress is reset, which needs
					// the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						doRefresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						doRefresh = true;
					}

					if (doRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete from the cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent i = new Intent("com.zenneTix.molek.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.zenneTix.molek.extra.FROM_URI", audioItem.uri);

							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * A named preference file that holds REPEAT_MODE and PLAYLIST_MODE. Any activity opening the
	 * same name sees the same modes, unlike getPreferences, which refreshList and
	 * savePlaybackState use.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.zenneTix.molek.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored name matches no RepeatMode. When
		// prefs exist the result is never null, so the fallbacks below run only if getPrefs
		// returns null.
		Playlist.RepeatMode mode = ((prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, stores the mode
	 * with a synchronous commit and shows message as a toast when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Same lookup as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL. A stored
		// name that matches no constant makes valueOf throw.
		Playlist.ShuffleMode mode = ((prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Turning shuffle on shuffles this screen's playlist and the service's playlist. Turning it
	 * off only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled here only when it is a different object from
				// playlist, which was already shuffled above.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * When statusBarColor is -1, activeIndicatorColor comes from the toolbar theme's primary
	 * color; otherwise it is statusBarColor. inactiveIndicatorColor is the theme accent, with the
	 * active color as fallback. Play, pause, skip, title and time views take the active color,
	 * while shuffle and repeat start with the inactive one until their updaters run.
	 */
	private void applyThemeColors(int statusBarColor) {
		if (statusBarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeIndicatorColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, toolbarTheme));
			}
		}
		else {
			activeIndicatorColor = statusBarColor;
		}

		inactiveIndicatorColor = activeIndicatorColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIndicatorColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, toolbarTheme), activeIndicatorColor);
		}

		// Set the button colors.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIndicatorColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIndicatorColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIndicatorColor);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active. Every other mode sets the plain shuffle
	 * icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;

			switch (mode) {
				case SHUFFLE:
					color = activeIndicatorColor;
					break;

				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIndicatorColor;
					break;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. Of
	 * these, only OFF ends with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;

			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIndicatorColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIndicatorColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIndicatorColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return;
		}
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service. If the service holds this
	 * playlist, the bar is enabled, scaled to the track duration and ticks every second while
	 * playing. Otherwise everything resets to zero and the title shows the placeholder.
	 */
	private void updatePlayerUi() {
		// Looked up on every call, because onStop nulls seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					// Set the current progress
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the label only if the label view is unset, the
					// text was never set, or it still shows the placeholder. A title or error
					// message already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String positionString;

					if (position != -1) {
						seekBar.setProgress(position);

						// Convert position from seconds to min:sec format
						positionString = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}

					setCurrentTimeText(positionString);

					int duration = audioService.getDuration();
					String durationString;

					if (duration != -1) {
						durationString = TimeFormat.format(duration);
					}
					else {
						durationString = "0:00";
					}

					setTotalTimeText(durationString);

					// Start the progress updater
					if (audioService.isPlaying()) {
						// The first tick runs after 1000 ms, and progressUpdater keeps itself
						// going from there.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only when the service holds this playlist. The
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update the playButton button
				if (audioService.isPlaying()) {
					updatePlayPauseButtons(true);
				}
				else {
					updatePlayPauseButtons(false);
				}
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				// Update the playButton button
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * show means playing: the pause button is visible and the play button hidden. show is forced
	 * false unless the service holds this playlist, so playback of another playlist leaves the
	 * play button showing.
	 */
	private void updatePlayPauseButtons(boolean show) {
		if (show && isPlayingCurrentPlaylist()) {
			show = true;
		}
		else {
			show = false;
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText mirrors the label so other methods can test for the placeholder, and it is saved
	 * in the bundle.
	 */
	private void setTrackTitle(String text) {
		statusText = text; // Save for refresh while it is still null or "no track"

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Leaves the time label visible, since a blink may stop while the label is hidden. It does
	 * nothing until the label has been looked up.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise gives the existing adapter the new playlist.
	 * It then scrolls back to the saved row and, once a service is bound, runs any pending
	 * auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Set the list adapter.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio376514));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.updatePlaylist(playlist);
			}
		}

		// This is the activity's own preference file from getPreferences. It is not the
		// "com.zenneTix.molek.AudioActivity" file used for repeat and shuffle. listIndex is
		// written by savePlaybackState and defaults to the top row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastVisibleIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}

		// Start any pending auto-play
		if (autoPlayTrack >= 0) {
			boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// it never interrupts playback. autoPlayTrack is cleared in either case.
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrack(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrack(0);
			}
		}
		else {
			return;
		}

		autoPlayPending = false;
	}

	/**
	 * Playlists are compared with isSamePlaylist rather than object identity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A cache entry counts as stored only when its file name is non-empty and a file exists at the
	 * cache service's path for it.
	 */
	private boolean isStoredLocally(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Before Android 6 there is no WRITE_SETTINGS grant to check, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A device that returns no telephony service is treated as having a radio. Only
	 * PHONE_TYPE_NONE reports no radio.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case android.media.RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case android.media.RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current index, in the activity's own preferences. refreshList
	 * reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);

					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playerState;
						// name() needs a non-null playerState on the playlist.
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row and a non-live track,
	 * and shows a toast for the first check that fails. The work itself is passed to
	 * SetRingtoneService along with the item, the folder and the type.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!hasExternalStorage) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item != null) {
			if (!item.trackType.isLive()) {
				// Notification and alarm sounds are allowed on any device. Only TYPE_RINGTONE
				// needs a cellular radio.
				if (hasCellularRadio() || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Marks the row current, hands the playlist to the service and sends a play intent for that
	 * index. Nothing is sent without a service or when the adapter has no item at that position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", position);

			startService(i);

			// Clearing trackTitleView makes setTrackTitle look the view up again.
			trackTitleView = null;

			// Bind to the AudioService to get progress updates
			if (!serviceBound) {
				serviceBinding = true;
				// Binding with the same play intent reaches the same service. playbackConnection
				// then refreshes the controls.
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE if it is not yet granted, first
	 * through an explanation dialog when Android advises one. If the permission is already
	 * granted, it sets the sound right away and clears the pending request.
	 */
	private void requestRingtonePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		// Check whether the permission to save the ringtone file has been granted yet.
		boolean hasPermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The permission request code is the menu group, 1 to 3, which
								// onRequestPermissionsResult uses to pick the ringtone type.
								ActivityCompat.requestPermissions(Audio376514.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel the save
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the save
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

				return;
			}

			ActivityCompat.requestPermissions(
					this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else {
			switch (requestCode) {
				case 1:
					// pendingTrackIndex equals position here, since it was stored at the top of
					// this method.
					setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// We are done.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share handler, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Play sends the playlist's current index to the service. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
	 */
	@Override
	public void onClick(View v) { // handle button clicks
		if (v == null) {
			return;
		}

		Intent i;
		int id = v.getId();

		RecyclerView.Adapter adapter;

		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// With no playlist, index 0 is sent.
			int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
			i.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", position);
			i.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

			startService(i);

			buildEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			// Start it using an intent
			i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(i);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			// Start it using an intent
			i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(i);
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist. Otherwise they
			// move this list's current index and redraw the rows without starting playback.
			if (isPlayingCurrentPlaylist()) {
				i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.previous();
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = loadRepeatMode();

			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * On return from being stopped, an expandable playlist is refreshed according to the manager's
	 * last status. EXPANDED asks for a new expansion, and SAVED reloads the file if it is up to
	 * 86,400,000 ms (one day) old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio376514_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback and cache services once per start, registers the three receivers and
	 * redraws the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the type of player we will use.
		playerType = PodcastPreferences.getPlayerType(this);

		// The cache service is bound in the same branch, so it is also bound only when the
		// playback service is neither bound nor binding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.zenneTix.molek.audio.action.START",
					null, this, AudioService.class);

			startIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

			// Do async bind and start.
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Connect the intent filter for the service receiver to our broadcast manager
			IntentFilter filter = new IntentFilter("com.zenneTix.molek.broadcast.STATE_CHANGED");
			filter.addAction("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenneTix.molek.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenneTix.molek.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenneTix.molek.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Connect the intent filter for the ringtone receiver to our broadcast manager
			IntentFilter filter = new IntentFilter("com.zenneTix.molek.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenneTix.molek.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Connect the intent filter for the playlist manager receiver to our broadcast manager
			IntentFilter filter = new IntentFilter("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenneTix.molek.Audio376514.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves what onCreate reads back: the pending metadata item, the last failed stream, the info
	 * dialog fields and scroll, the refresh flags and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Scroll is read from the live view only while the dialog is showing.
					// Otherwise the key is absent and onCreate defaults it to 0.
					trackInfoScrollY = scrollView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressRunning);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * The list position is stored on every pause, so refreshList can scroll back to it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		configChangeRetained = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding, and cancels the
	 * cache task. It then unbinds both services, unregisters all three receivers and drops the
	 * cached views so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio376514_PlaylistManager.isSavingOrExpanding(this)) {
				// Put the current playlist in the playlist manager
				savePlaylist();
			}
		}

		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbind from the AudioService.
		if (serviceBound || serviceBinding) {
			// serviceBinding is cleared only here, also for a bind that has not connected yet.
			unbindService(playbackConnection);

			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Gives the playlist object to the manager through setLoadedPlaylist and asks it to write the
	 * JSON file. Only the file name travels in the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zenneTix.molek.Audio376514.PlaylistManager.action.SAVE",
				null, this, Audio376514_PlaylistManager.class);
		intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376514_playlist.json");

		Audio376514_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Cancels any metadata task still running and drops the service reference. The service
	 * bindings were already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}

		pendingItem = null;

		// Release the service reference
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Request codes 1 to 3 match the menu groups. A grant sets that sound for the stored row, and
	 * the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;

			case 2:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;

			case 3:
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setRingtoneFromItem(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
					}
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * 50 is the request code used when opening the write-settings page. If the grant is now in
	 * place, the storage-permission step follows; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows an explanation, then opens the system write-settings page for this package. The result
	 * comes back to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zenneTix.molek"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel the save
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancel the save
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Prepares a newly loaded playlist before it replaces the service's playlist. If the service
	 * holds a different object with the same playlist identity, the new list's current index is
	 * moved to the service's track. The service's playback state is copied over and the new list
	 * is handed to the service. A service holding a different playlist is left as it is.
	 */
	private void mergePlaylist(Playlist tempPlaylist) {
		if (audioService == null || tempPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.reset();

			if (!servicePlaylist.isSameInstance(playlist)) {
				// The service holds a different playlist: leave it alone.
				if (!servicePlaylist.isSamePlaylist(tempPlaylist)) {
					return;
				}

				// Find the track the service is playing in the new playlist.
				int index = servicePlaylist.getCurrentIndex();

				// A service index is kept only if its item is the track the service reports.
				// Otherwise the track is searched for in the new list, first as an item and then
				// by uri alone, and the index is -1 when the service has no current item.
				if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = tempPlaylist.indexOf(item);

						// Try matching by URI only.
						if (index == -1) {
							index = tempPlaylist.indexOfUri(item.uri);
						}
					}
					else {
						index = -1;
					}
				}

				// An index of -1, or one outside the list, leaves the new list's current index
				// unchanged.
				if (tempPlaylist.isValidIndex(index)) {
					// Switch to the current track.
					tempPlaylist.setCurrentIndex(index);
				}
			}

			// Use the service's play state as the new load's play state.
			tempPlaylist.playerState = audioService.getPlaybackState();
		}

		// The start position is reset whenever a playlist is handed over. Every other setPlaylist call
		// in this class does the same.
		audioService.setPlaylist(tempPlaylist);
		audioService.startPosition = 0;
	}
}
