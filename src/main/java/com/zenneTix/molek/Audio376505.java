/*
 * Shows one playlist of audio tracks and drives a bound AudioService to play it, with a seek bar,
 * play, pause, previous, next, shuffle and repeat controls. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers for player state, ringtone results and
 * playlist-manager results, and onStop undoes each of these. When the playlist is expandable it
 * comes from Audio376505_PlaylistManager through LOAD, EXPAND and SAVE intents whose results come
 * back as broadcasts; those replace `playlist` and hand it to the service. Otherwise it is built
 * directly from resource arrays. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the playlist and the service. A long-press menu on each track offers a track info
 * dialog, setting the track as a ringtone, notification or alarm sound after permission checks,
 * sharing, and cache download actions.
 */
package com.zenneTix.molek;

import android.Manifest;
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
import android.media.RingtoneManager;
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

/**
 * Acts as the click listener for the control buttons and as the adapter's item and long-press
 * listener; refreshPlaylistView passes this activity three times to the AudioListAdapter
 * constructor.
 */
public class Audio376505 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemLongClickListener {
    /**
     * getEventName lower-cases this tag and appends "_event".
     */
    private static final String AUDIO_EVENT_TAG = "Audio";

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about the "material"
     * theme.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are keys in the activity's own preferences,
     * written by savePlaybackState; LIST_INDEX is read back by refreshPlaylistView to restore the
     * list scroll.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";
    /**
     * Bundle key under which lastBadHtml is kept across recreation, so a live stream that gave
     * empty info is still skipped afterwards.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    /**
     * The keys from here down to STATUS_TEXT are saved-instance-state keys used by
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Stores refreshAnimating: an animation that was asked for before the refresh menu item
     * existed and must be started once onCreateOptionsMenu finds the item.
     */
    private static final String START_REFRESH_ANIM = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate number space
     * from the permission request codes, so the shared value 2 does not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // permission request codes
    private static final int REQUEST_SET_RINGTONE       = 1;
    private static final int REQUEST_SET_NOTIFICATION   = 2;
    private static final int REQUEST_SET_ALARM_SOUND    = 3;
    /**
     * Request code for startActivityForResult on the write-settings screen, handled in
     * onActivityResult; codes 1 to 3 are only used with requestPermissions and come back in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS     = 50;

    /**
     * -1 means not loaded yet; onCreate fills it from AppColors, and the share fallback text
     * passes it to AppColors.getBrandName.
     */
    int accentColor = -1;
    /**
     * Set by onToolbarSwatchReady when a swatch colour (not -1) arrives.
     */
    private int toolbarColor;

    /**
     * Sound type and track waiting on a permission or settings grant, kept so the result callbacks
     * know what to set; -1 means nothing is pending, and every result path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list. It can be swapped for the service's own instance in
     * audioConnection, or replaced by playlist-manager broadcasts, so identity comparisons with
     * the service's playlist depend on which one it currently holds.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    /**
     * ARGB defaults for the control icons and the shuffle/repeat indicators; applyToolbarColors
     * recomputes both from the theme or the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested turns true as soon as
     * bindService is called and stays true until onStop. onStart checks both so a bind still in
     * progress is not requested twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // track context menu
    private boolean ringtoneEnabled = true;
    /**
     * Toggles for the long-press menu entries and the actions allowed in onContextItemSelected;
     * the ringtone entry also needs telephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
     */
    private boolean shareMenuVisible = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Text last passed to setTrackTitle, even while the title view is missing. It is saved across
     * recreation and compared with the no_track string to decide whether a service update may
     * overwrite the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO, and filled from the trackInfo
     * fields in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * These fields hold what fillTrackInfo produced, so a dialog rebuilt after recreation shows
     * the same content and scroll position without loading again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The running info load; it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once the load completes.
     */
    LoadTask currentTask;
    /**
     * Uri of the last live stream whose info came back empty; isNewHtml compares against it so
     * that stream is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog is loading; non-null only while a load is pending. It is
     * saved in the bundle so that onCreate treats track info as active after recreation.
     */
    AudioItem pendingTrackItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Toggled on each blinker tick to alternate the visibility of the current-time view.
     */
    private boolean blinkState = false;
    private SeekBar seekBar;
    /**
     * From Playlist.isExpandable. When true the playlist goes through the playlist manager and is
     * saved in onStop; when false it is built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or after that item is removed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Cleared in onCreate; when true, the next service connection or playlist refresh plays track
     * 0. autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayFirst;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared on the next onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheCallback cacheCallback;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Created with the activity, so posted runnables run on the main thread; the info-loading
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 when none. The first
     * onServiceConnected or refreshPlaylistView that sees it plays it and resets it to -1, so a
     * reconnect does not play it again.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect they reconcile this activity's playlist with
     * the one the service already holds, then carry out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be the app's ServiceBinder; the null checks that follow
            // allow for reference.get() leaving audioService null.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // The UI is redrawn at once, because before the connection updatePlayerUi could only
            // show the no-track state.
            updatePlayerUi();

            // If the service is paused on this activity's playlist, the current time starts
            // blinking to show the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // When the service already has a non-empty playlist with the same identity, the
            // activity adopts the service's instance so both share the current index and state.
            // When the service's playlist is empty, ours is handed over. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // set our playlist to use the service's
                        playlist = servicePlaylist;
                        // Start position is reset and auto start turned off before any explicit
                        // play request below.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service playlist is empty - copy ours over
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // The launch index wins over autoPlayFirst, and both are cleared so a later
                // reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators follow the saved preferences, not the mode fields of whichever
            // playlist was just adopted.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the shared cache file is opened first,
     * then the per-activity cache file is merged into it and deleted, and only then does
     * CacheSyncTask reconcile the cache records against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio376505_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio376505.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the callback means nothing set through it reaches a cache service that has
            // gone away.
            cacheCallback = null;
        }
    };

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions; onReceive
     * only compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenneTix.molek.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenneTix.molek.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Audio376505_PlaylistManager, matched by action string.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced: true when the service has no playlist
                // or already holds the same playlist as the old one. Computing it after the swap
                // would compare against the new playlist instead.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist does not bring its own modes; the saved preferences override
                // whatever it carried.
                Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio376505_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // Synced with the service before the list is redrawn, so the current index
                    // already points at the service's track when the rows bind.
                    syncServicePlaylist(playlist);

                    // update list
                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // save so we see it in the list with the next launch
                    savePlaylist();

                    // When the service was idle or already on this playlist, it is given the new
                    // instance explicitly and started from position 0.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that gave nothing falls back to expanding from the resource arrays;
                // expandPlaylist asks for a save afterwards, so the next launch can load the saved
                // file.
                expandPlaylist();
            } else if ("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that the playlist is not saved again
                // here (the manager was told to save after expanding) and the player UI is not
                // redrawn.
                boolean autoPlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio376505_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);

                    // update list
                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh spinner never outlives
                // the expand request.
                stopRefreshAnimation();
            } else if ("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException for
                // any text that is not a PlaylistStatus name. Only ERROR_EXPANDING changes the UI,
                // by stopping the refresh spinner.
                String status = intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays some other playlist, so its position
            // and title do not leak into this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.zenneTix.molek.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenneTix.molek.extra.STATE");
                intent.getIntExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw, because Enum.valueOf rejects a null
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button is shown early and the time is reset to
                    // 0:00, so the controls do not show the previous track's position.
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
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused is the only state that starts the blinker; the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row's play-state indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenneTix.molek.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.zenneTix.molek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            } else if ("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zenneTix.molek.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, any other
                // text is blanked unless the title already shows no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zenneTix.molek.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenneTix.molek.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenneTix.molek.extra.ERROR_MESSAGE");
                // Error messages take the title slot; a missing message leaves the title as it
                // was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; stopTimeBlink leaves it
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Nothing happens while currentTimeView has not been looked up yet; otherwise the view is
     * restored to VISIBLE so a stop in mid-blink cannot leave the time hidden.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop until updatePlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00 instead of a
                // formatted -1.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the screen, restores saved dialog and refresh state, and chooses how the playlist is
     * obtained: it waits for a load already in progress, asks the manager to load or expand, or
     * builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376505_activity_title);

        // The controls are inflated from a ViewStub; a stub missing from the layout simply leaves
        // the controls out.
        ViewStub controlsView = findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id instead of replacing it with the stub's
            // inflated id.
            controlsView.setInflatedId(ViewStub.NO_ID);
            View controlsInflated = controlsView.inflate();
            if (controlsInflated == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; updatePlayPauseButtons also looks them up lazily if
        // they are still null.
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain R.id.recycler: several methods call recyclerView.getAdapter()
        // without checking recyclerView for null.
        recyclerView = findViewById(R.id.recycler);
        // Set whether changes in adapter content cannot change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Loaded only once per instance, since -1 marks it as not set.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        // true while track info is shown or being loaded
        boolean trackInfoActive;

        // trackInfoActive becomes true when track info was showing or a track-info load was
        // pending, even if showingTrackInfo itself was false.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            // Restored so a live stream that already gave empty info is not fetched again after
            // recreation.
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored title is pushed to the view at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can restart a refresh spinner interrupted by
            // recreation.
            refreshAnimating = savedInstanceState.getBoolean(START_REFRESH_ANIM);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }

        // used by services
        Intent intent = getIntent();
        if (intent != null) {
            // Index to play once the service connects or the list is refreshed; -1 when the extra
            // is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A load already running, for example across a rotation, is not started again; its
        // broadcast delivers the playlist. expandable and needRefreshAction are computed only on a
        // fresh start, since otherwise they came back from the bundle.
        if (Audio376505_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio376505_track_types,
                        R.array.Audio376505_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running keeps the refresh spinner going.
            if (Audio376505_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With no load running, the activity decides fresh whether the playlist goes through
            // the manager.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio376505_track_types,
                    R.array.Audio376505_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, 24 hours, for an ordinary launch; it is 0 while
                // track info was showing or a track-info load was pending.
                loadPlaylist(!showingTrackInfo && !trackInfoActive
                        ? 86400000L
                        : 0L);
            } else {
                // A fixed playlist is built straight from the four resource arrays, with assets
                // under the given folder and the modes taken from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio376505/playlist_843853_495624_376505";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio376505_track_files,
                        R.array.Audio376505_track_titles,
                        R.array.Audio376505_track_descriptions,
                        R.array.Audio376505_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                // Uses the class name as id, the same id expandPlaylist gives the playlist it
                // seeds.
                resourceBuilder.playlistId = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load Ad
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's colours until onToolbarSwatchReady supplies a
        // real one.
        applyToolbarColors(-1);
    }

    /**
     * Only the superclass runs here; all saved state is read back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending load is saved, so a missing key restores as null and no load is assumed.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_REFRESH_ANIM, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Runs on every showDialog. For the info dialog it pushes the trackInfo fields into the views;
     * for the progress dialog it starts the load that later opens the info dialog.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are pushed only while the dialog should be open and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // Each optional section (artist, album, year, stream status, description)
                    // shows its heading, divider and text only when the value is non-empty;
                    // fillTrackInfo sets artist, album and year to empty strings, so those
                    // sections are hidden for the items it fills.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the restore runs after the dialog's layout pass, when
                                // the ScrollView has content to scroll within; trackInfoScrollY is
                                // 0 for a fresh dialog and the saved offset after recreation.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Because onPrepareDialog also runs when the dialog is rebuilt after recreation, a
            // restored pendingTrackItem starts its load again here.
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local for the callbacks, which outlive this call.
                final AudioItem toLoad = pendingTrackItem;
                if (toLoad != null) {
                    // A live stream's page is fetched again only when its url differs from
                    // lastBadHtml. Otherwise the dialog opens with empty shoutcast info.
                    if (toLoad.trackType.isLive()) {
                        // isNewHtml returns false for a null uri, so such a stream goes straight
                        // to empty info.
                        if (isNewHtml(toLoad.uri)) {
                            pendingTrackItem = toLoad;
                            HtmlLoadTask htmlTask = new HtmlLoadTask(
                                    new LoadTask.LoadAdapter() {
                                        @Override
                                        public void onComplete(Object shoutcastInfo) {
                                            showTrackInfo(toLoad, (ShoutcastInfo) shoutcastInfo);
                                        }
                                    }
                            );
                            currentTask = htmlTask;
                            htmlTask.execute(new String[]{toLoad.uri});
                        } else {
                            showTrackInfo(toLoad, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = toLoad;
                    // A file's tags are not shown here: the dialog gives its title and description.
                    LoadTask.LoadAdapter cb = new LoadTask.LoadAdapter() {
                        @Override
                        public void onComplete(Object trackInfo) {
                            showTrackInfo(toLoad, ShoutcastInfo.empty());
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set: folder
                    // "Audio376505/playlist_843853_495624_376505" and uri "track.mp3" open
                    // "Audio376505/playlist_843853_495624_376505/track.mp3".
                    if (toLoad.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(cb);
                        currentTask = assetTask;
                        try {
                            String asset = toLoad.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                asset =
                                        playlist.folder
                                                + '/'
                                                + asset;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below still shows the dialog with the title
                            // and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                            // Leaves the switch so the remote task below is not started for an
                            // asset.
                            break;
                        } catch (IOException x) {
                            // Failure clears the pending state before posting, so a state save in
                            // between does not restore a load that will never finish.
                            x.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(toLoad, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            break;
                        }
                    }
                    // start loading data from internet
                    RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{toLoad.uri});
                } else {
                    // With nothing to load, the progress dialog is removed in a posted runnable
                    // instead of inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Builds the two dialogs once per showDialog/removeDialog cycle; their content is set in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the load and drops the pending item, and
                // removeDialog makes the next showDialog rebuild and prepare it again, which
                // starts a new load.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                return new android.support.v7.app.AlertDialog.Builder(Audio376505.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return AUDIO_EVENT_TAG.toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static helper, asking about the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each pause saves the list position and player state, so the scroll restore in
     * refreshPlaylistView sees the latest value.
     */
    @Override protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Writes three values to the activity's own preferences: the first fully visible row, the
     * playlist's player state name and its current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list; it is stored as 0 so the
        // later scrollToPosition gets a valid index.
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt(LIST_INDEX, position);

            if (playlist != null) {
                editor.putString(PLAYER_STATE, playlist.playerState.name());
                editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
            }

            // commit writes synchronously, so the values are on disk before the activity can be
            // stopped.
            editor.commit();
        }
    }

    /**
     * Only marks that a configuration change is retaining this instance; no extra object is
     * retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three local receivers for the visible lifetime; onStop
     * reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound in the same branch, so both services are rebound together
        // after onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bound with the START action and player type 0; AUTO_CREATE starts the service if it
            // is not running.
            Intent startIntent = new Intent("com.zenneTix.molek.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when null; onStop nulls them, so every start registers
        // fresh ones and none twice.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenneTix.molek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter.addAction("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter.addAction("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter.addAction("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter.addAction("com.zenneTix.molek.Audio376505.PlaylistManager.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, ifilter);
            }
        }
        // Draws the controls at once; before the service connects this shows the no-track state.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save already running in the manager is not duplicated.
        if (playlistExpandable && !Audio376505_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears bindRequested so onStart binds again, also when the bind has not
        // connected yet. The receivers registered in onStart are removed here in the same order.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Both views are looked up again after restart, which keeps stale references out of
        // setTrackTitle and the seek updates.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info load before the activity goes away, so its callback does not try to
     * show a dialog afterwards.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; on a grant the
     * pending track is set. A denial, an empty result or an unknown code sets nothing.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset after every result, granted or not, so a stale index cannot be reused by a later
        // grant.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the toolbar menu: share shown as an action or removed, refresh kept only when
     * needRefreshAction is true.
     */
    @Override public boolean onCreateOptionsMenu(Menu iconMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, iconMenu);
        if (shareMenuVisible) {
            MenuItem item = iconMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            iconMenu.removeItem(R.id.share);
        }

        // Creating the menu is when refreshMenuItem first exists, so a spinner requested earlier
        // starts here.
        if (needRefreshAction) {
            refreshMenuItem = iconMenu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            iconMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, iconMenu, false);
    }

    /**
     * Ticks the shuffle and repeat submenu entries from the saved modes each time the menu opens.
     */
    @Override public boolean onPrepareOptionsMenu(Menu iconMenu) {
        // shuffle mode
        MenuItem mi = iconMenu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleMenu = mi.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem selection = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }
        // repeat mode
        mi = iconMenu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu repeatMenu = mi.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Defaults to off, so OFF and any other mode tick the off entry.
                int option = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        option = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        option = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selection = repeatMenu.findItem(option);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(iconMenu);
    }

    /**
     * Menu actions: shuffle and repeat modes, go to current track, refresh, stop and share.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle entries leave handled false, so after the mode is applied the item still
            // goes to the superclass and its result is returned.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always shows the no_current_track message without checking playback.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Sends the service's stop action to the service's own class.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text uses the service's loaded track first: the listening_to text with the
                // title, then a space and the item's uri. Without a loaded track it falls back to
                // the playlist's current item, and then to the brand name.
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The brand-name text is used only when no title or uri was found.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getBrandName(this, accentColor));
                }

                Intent sendIntent;
                sendIntent = new Intent(Intent.ACTION_SEND);

                // set message text
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
                handled = true;
                break;
        }
        // Unhandled items go to the superclass, whose result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                // handled by super
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Coming back from another screen, an expandable playlist is refreshed according to the
     * manager's saved status.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            // EXPANDED triggers a new expand; SAVED reloads the saved file with the 24-hour
            // (86400000 ms) max age; any other status changes nothing.
            PlaylistStatus playlistStatus = Audio376505_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // load updated existing playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    // events

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyToolbarColors fall back to the toolbar theme's primary
        // colour.
        applyToolbarColors(textColor);
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes are ignored, so nothing plays and nothing is recorded.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track position;
     * onContextItemSelected reads both back. Nothing is added for a missing playlist or an invalid
     * position.
     */
    @Override
    public void populateTrackContextMenuItems(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info; it is offered only when the item exists.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setRingtone refuses a ringtone on
            // devices without a phone type.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in populateTrackContextMenuItems, using the item id as the
     * track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index and goes straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem selectedItem;
            switch (item.getGroupId()) {
                // Only the progress dialog is opened here; its onPrepareDialog step starts the
                // actual load.
                case 6: // track info
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLive();
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Play is the only action, together with download-and-play, that leaves the switch
                // by break and reaches the getEventName and title calls at the end.
                case 14:
                case 15: // play track
                    playTrack(trackIndex);
                    break;
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first; without it the
                        // user is sent to the settings screen, and onActivityResult resumes from
                        // there.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            showWriteSettingsDialog(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    return true;
                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            showWriteSettingsDialog(REQUEST_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    return true;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    return true;
                case 4: // share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getBrandName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);

                                // set message text
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                // Pause and stop go to the service only when it holds this playlist and the chosen
                // track is playable.
                case 16: // pause
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case 17: // stop
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // Rewinds to 0 in the service when it is on this playlist, otherwise only the
                // cached progress for that track's uri is reset; the list redraws only if
                // something changed.
                case 18: // rewind
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayable(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            // notify list change
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Download-and-play: the download is started with a PendingIntent that later sends
                // PLAY for this track to AudioService. Live streams and non-downloadable items are
                // skipped.
                case 11: // download and play
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct; equal codes on the same component would let the system
                            // reuse an earlier one.
                            int requestCode = IdGenerator.nextId();
                            Playlist p = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.zenneTix.molek.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_ID", p.playlistId);
                            }
                            playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio376505_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenneTix.molek.extra.TITLE", title);
                            }

                            // A pending LOAD intent for the saved playlist file goes along, so the
                            // play request can reload the playlist.
                            Intent loadPlaylistIntent = Audio376505_PlaylistManager
                                    .createLoadIntent(this, "Audio376505_playlist.json");
                            playIntent.putExtra(
                                    "com.zenneTix.molek.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadAndPlayIntent = new Intent(
                                            "com.zenneTix.molek.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadAndPlayIntent.putExtra(
                                            "com.zenneTix.molek.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadAndPlayIntent.putExtra(
                                            "com.zenneTix.molek.extra.AUTOPLAY",
                                            true);
                                    downloadAndPlayIntent.putExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadAndPlayIntent);
                                }
                                break;
                            }
                            // Reached only when getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Plain download: queued in the bound cache service, or sent as a DOWNLOAD intent
                // with AUTOPLAY false; live streams and non-downloadable items are skipped.
                case 12: // download
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.zenneTix.molek.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra(
                                        "com.zenneTix.molek.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: // delete
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.zenneTix.molek.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.zenneTix.molek.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only by the play and download-and-play groups.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * Audio376505_playlist.json; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.zenneTix.molek.Audio376505.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio376505_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the same folder, modes and id as a
        // resource-built one; the track data itself is passed as array resource ids.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio376505/playlist_843853_495624_376505";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        Audio376505_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376505_track_files);
        expandPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376505_track_titles);
        expandPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376505_track_descriptions);
        expandPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376505_track_types);
        expandPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376505_playlist.json");
        expandPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts at once; if the refresh item does not exist yet,
        // startRefreshAnimation defers it.
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis is passed
     * through unchanged (86400000 ms is 24 hours).
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.zenneTix.molek.Audio376505.PlaylistManager.action.LOAD", null, this,
                Audio376505_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376505_playlist.json");
        loadPlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    /**
     * The playlist itself travels through the manager's static current-playlist slot, set before
     * the service starts; the intent only names the file.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.zenneTix.molek.Audio376505.PlaylistManager.action.SAVE",
                null,
                this,
                Audio376505_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376505_playlist.json");
        Audio376505_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Binds `playlist` to the list: the adapter is created the first time and updated afterwards.
     * The scroll is restored from LIST_INDEX, then any pending auto-play runs.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376505));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.updatePlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Auto-play needs both a playlist and a connected service; otherwise the pending values
        // wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. A service paused on this same playlist keeps its track instead of
                // jumping.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, the method ends here.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // adopts the position and state of the service's playlist and hands the new playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds the very instance in use, the index is shared and
                // only the player state is copied. A service playing a different playlist is left
                // untouched and not given the new one.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item there is the
                    // service's current item; otherwise the current item is found in the new
                    // playlist by identity, then by uri. For example, a track at index 3 before an
                    // expand that now sits at 5 gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Makes `index` current and asks the service to play it. The index is set even without a
     * service, but playback starts only when the adapter has an item at that index and
     * audioService is set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // audioService can still be set after onServiceDisconnected; the service is then
            // rebound with the play intent, and the UI waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Clears the pending load first, so a state save from now on does not restore the progress
     * dialog. It then swaps the progress dialog for the info dialog on the main thread, because
     * load callbacks may run elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A freshly loaded dialog starts at the top; only a recreated one restores its
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose status page gave nothing is not fetched again.
                    if (item.trackType.isLive() && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Turns an item and optional stream info into the strings the info dialog shows.
     * ShoutcastInfo.empty() is compared by identity as the no-info marker.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The current song is appended after a blank line: title "Radio" and song "Tune" give
            // "Radio", two line separators, then "Tune".
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getCurrentSong()
                    : item.title;
            // Builds five lines: online or offline (status other than 0 is online), current and
            // unique listeners, peak listeners, max listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            // Without info, the dialog shows just the item title and no stream section.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A preference file shared by name with other code, separate from the activity-only file used
     * by savePlaybackState; the shuffle and repeat modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenneTix.molek.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored under "REPEAT_MODE" in the "com.zenneTix.molek.AudioActivity" preferences, with OFF
     * as the default. valueOf throws IllegalArgumentException if the stored text is not a
     * RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode toReturn = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            toReturn = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when getPrefs returned null; the fallback then takes the playlist's mode,
        // then the service's, then OFF.
        if (toReturn == null) {
            if (playlist != null) {
                toReturn = playlist.repeatMode;
            } else if (audioService != null) {
                toReturn = audioService.getRepeatMode();
            } else {
                toReturn = Playlist.RepeatMode.OFF;
            }
        }
        return toReturn;
    }

    /**
     * Same scheme as the repeat mode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default; valueOf throws IllegalArgumentException for a stored text that is not a ShuffleMode
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode toReturn = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            toReturn = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Reached only without preferences: playlist mode, then service mode, then SEQUENTIAL.
        if (toReturn == null) {
            if (playlist != null) {
                toReturn = playlist.shuffleMode;
            } else if (audioService != null) {
                toReturn = audioService.getShuffleMode();
            } else {
                toReturn = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return toReturn;
    }

    /**
     * Redraws every control from the service when it is on this playlist, and otherwise resets
     * them to the disabled no-track state.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and title are read only when a track is loaded; otherwise the
                // bar just goes to 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used when the view has not been looked up yet, or
                    // when the current title is missing or the no-track text, so a status or error
                    // text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    setTotalTimeText(pos != -1 ? formatTime(pos) : "0:00");

                    // The position poller is posted only while playing; it stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not our playlist or no service: everything resets, and the list redraws so no row
            // shows a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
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

    /**
     * Delegates to TimeFormat; the value uses the service's position and duration units.
     */
    private static String formatTime(int pos) {
        return TimeFormat.format(pos);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is found lazily and cached; a missing view leaves the call doing nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no-track
     * comparisons see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Handles the player buttons; play, pause and stop send service actions, while prev and next
     * work on the playlist directly when the service is elsewhere.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands over the current playlist and its current index, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, prev and next go through the service; otherwise
            // only the playlist's index moves and the list redraws, without playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio376505.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio376505.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state in a toast.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then one track, then all tracks, then OFF again: pressing in ONE_TRACK
            // gives ALL_TRACKS and the "repeating all songs" toast.
            String repeatText = null;
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    repeatText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    repeatText = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            applyRepeatMode(mode, repeatText);
        }
    }

    /**
     * Colours the controls: play, pause, prev, next and the time and title texts get iconColor;
     * the shuffle and repeat indicators get indicatorColor. updateShuffleIcon and updateRepeatIcon
     * later recolour the indicators by mode.
     */
    private void applyToolbarColors(int color) {
        // -1 takes the primary colour of the toolbar theme; if that attribute is unset, iconColor
        // keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }
        // indicatorColor starts as iconColor and becomes the toolbar theme's accent when the theme
        // resolves, with iconColor passed as the second argument.
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, toolbarTheme), iconColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Sets a system sound once external storage write permission is granted. Otherwise it asks for
     * permission, with a rationale dialog first when the platform says one should be shown. The
     * pending fields carry type and track to onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK keeps the pending values for the permission result; No and
                                // cancel clear them.
                                boolean dismiss = true;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dismiss = false;
                                        ActivityCompat.requestPermissions(Audio376505.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }
                                if (dismiss) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The sound type doubles as the permission request code, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We are good to continue
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * True only when a service is bound and holds a playlist with the same identity as ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Background reconciliation of the cache service's records with files on disk and with what
     * the service is playing. It reads the activity's fields from the worker thread; onPostExecute
     * redraws the list on the main thread if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio376505 activity;

        /**
         * Checks cancellation before each item, so onStop's cancel ends the loop early.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is not allowed, every saved file counts as missing.
                boolean allowCache = CacheSyncPolicy.isCacheAllowed();
                boolean allowDownload = CacheSyncPolicy.isDownloadAllowed();
                String uri;
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist, the current item is the empty item, so no track matches
                    // it and no row counts as current.
                    AudioItem current = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved record whose file is gone becomes unsaved; a DOWNLOADED
                                // record that is not saved becomes saved if its file exists, and
                                // NONE otherwise.
                                if (cacheItem.saved) {
                                    boolean isCacheMissing = !(allowCache && activity.isAudioCached(cacheItem.fileName));
                                    if (isCacheMissing) {
                                        activity.audioCacheService.setIsSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCacheMissing = !(allowCache && activity.isAudioCached(cacheItem.fileName));
                                        if (isCacheMissing) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setIsSaved(uri, true);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are enqueued again only when downloads are
                                // allowed and the item is downloadable and not live.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track on this playlist.
                                    boolean mustStop = !isPlaylistActive || !isCurrent;
                                    if (mustStop) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isPlaylistActive && isCurrent) {
                                // sync state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded states are reconciled;
                    // playing states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                // sync saved(downloaded) state
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean isCacheMissing = !(allowCache && activity.isAudioCached(cacheItem.fileName));
                                    if (isCacheMissing) {
                                        activity.audioCacheService.setIsSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache && activity.isAudioCached(cacheItem.fileName)) {
                                            activity.audioCacheService.setIsSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skipped after a cancel or when nothing changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // notify list change
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-empty file name whose path under the cache service exists on disk.
     */
    private boolean isAudioCached(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Pushes the repeat mode to the service and the playlist, redraws the icon, then saves it so
     * getSavedRepeatMode returns it from now on.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the shuffle mode on our playlist and the service's, shuffling each when switching on.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when it is a different instance, so a shared
            // instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the message in the single reused toast; empty text shows nothing.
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

    /**
     * True for a non-null url that differs from the last stream that gave empty info.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Sends the track to SetRingtoneService as the given sound type. It needs mounted external
     * storage and refuses live streams, and refuses a ringtone without telephony; each refusal
     * shows a toast.
     */
    private void setRingtone(int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(Audio376505.this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio376505.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The service gets the item, the playlist folder (for asset paths) and the
                    // sound type; its reply arrives as a RINGTONE_SET or ERROR broadcast.
                    Intent ringtoneIntent = new Intent(Audio376505.this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(Audio376505.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio376505.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio376505.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 no separate grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws, and the callers here
     * only pass those three.
     */
    private String getSoundName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Asks the user to open the system write-settings page for this package; the outcome returns
     * through onActivityResult with REQUEST_WRITE_SETTINGS, which reads the pending fields kept
     * here.
     */
    private void showWriteSettingsDialog(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean dismiss = true;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dismiss = false;
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenneTix.molek"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        if (dismiss) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` value.
     */
    private void showConfirmDialog(String msg,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Back from the write-settings page: if the grant now holds and a request is pending,
     * setRingtoneWithPermission runs again and goes on to the storage permission check.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * with no phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL shows the shuffle drawable in indicatorColor; SHUFFLE keeps the current drawable
     * and uses iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat drawable in indicatorColor, ONE_TRACK the repeat-one drawable in
     * iconColor, and ALL_TRACKS the repeat drawable whose final filter is iconColor with SRC_IN.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * When the refresh item exists, its action view is expanded now; otherwise the request is kept
     * in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // start once the refresh action is available
            refreshAnimating = true;
        }
    }

    /**
     * Also clears a deferred request, so a spinner asked for before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Builds share text: the title, then any of year, artist and genre in brackets, then the uri.
     * Title "Song" with year "1999" and genre "Rock" gives "Song (1999, Rock)" plus uri. An item
     * without a title uses its uri alone; a null item gives empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String year = item.year;
            String artist = item.artist;
            String genre = item.genre;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasGenre = genre != null && genre.length() > 0;
            nowPlayingText = item.title;
            // Bracket order is year, artist, genre, comma separated, with only the non-empty ones
            // included.
            if (hasYear || hasArtist || hasGenre) {
                nowPlayingText += " (";
                if (hasYear) {
                    nowPlayingText += year;
                    if (hasArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasGenre) {
                        nowPlayingText += ", " + genre;
                    }
                } else if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasGenre) {
                        nowPlayingText += ", " + genre;
                    }
                } else {
                    nowPlayingText += genre;
                }
                nowPlayingText += ")";
            }
            if (item.hasUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else if (item != null) {
            if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format, even when the text is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }
}
