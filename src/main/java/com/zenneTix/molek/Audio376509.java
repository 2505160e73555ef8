/*
 * Shows a list of audio tracks with a playback control bar and per-track context actions, driving
 * playback through a bound AudioService and track caching through a bound AudioCacheService. The
 * playlist is either built in onCreate from resource arrays or, when expandable, loaded or
 * expanded by the Audio376509_PlaylistManager service, whose results come back as local broadcasts
 * to PlaylistManagerReceiver and are swapped into the playback service. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so most
 * fields are valid only between the two. Track details go through a progress dialog whose
 * preparation starts a loader that ends in showTrackInfo. Shuffle and repeat modes persist in
 * SharedPreferences.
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
 * Acts as the click listener for the control bar buttons and as the adapter's row-click and
 * long-press listener; the long-press side fills each row's context menu, whose group ids
 * onContextItemSelected later dispatches on.
 */
public class Audio376509 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {
    //---------------------------------------------------------------------------------------------

    static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Ids for dialogs managed through showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch;
     * DIALOG_TRACK_INFO shows the collected fields once the fetch ends, is cancelled or fails.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Preferences file for the shuffle and repeat modes, stored as enum constant names under the
     * two keys below and read back with valueOf, so a stored value must match a current constant
     * name or the read throws IllegalArgumentException.
     */
    private static final String PREFS_NAME = "com.zenneTix.molek.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean ENABLE_HORIZONTAL = true;

    /**
     * Milliseconds between progressUpdater runs; with 1000 the seek bar and elapsed time advance
     * once a second while the service reports that it is playing.
     */
    private static final int REFRESH_INTERVAL = 1000;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    //---------------------------------------------------------------------------------------------

    private LocalBroadcastManager broadcastManager;

    //---------------------------------------------------------------------------------------------

    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog, copied from its scroll view in onSaveInstanceState
     * only while the dialog shows, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. These fields are filled by showTrackInfo or by the cancel
     * and error paths in onPrepareDialog, read when the dialog is prepared, and kept in the saved
     * state so a recreated dialog shows the same text. Every path in this class that fills them,
     * apart from restoring saved state, sets artist, album and year to empty, so those sections
     * stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog reads it to start the loader, and it is cleared when the
     * result, a cancel or an error arrives. It is saved as a parcelable, and a restored value can
     * make onCreate load the playlist with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Running detail loader, or null; the progress dialog's cancel listener and onDestroy cancel
     * it through this reference.
     */
    LoadTask trackInfoTask;
    /**
     * Uri of the last live stream whose status fetch gave no info. isNewHtml compares against it,
     * so the same stream skips the fetch and shows its dialog straight away; it survives
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    //---------------------------------------------------------------------------------------------

    int themeColor = -1;
    /**
     * Background color applied to the control bar once the toolbar swatch supplies a text color
     * other than -1.
     */
    private int toolbarColor;
    private boolean retaining;
    /**
     * Set when startRefreshSpinner runs before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found, and stopRefreshSpinner clears it. It is kept in
     * the saved state.
     */
    private boolean progressWhenReady;

    //---------------------------------------------------------------------------------------------

    protected RecyclerView recycler;
    /**
     * Used to read the first fully visible row when saving, and to scroll back to the saved row in
     * refreshList.
     */
    protected LinearLayoutManager layoutManager;

    //---------------------------------------------------------------------------------------------

    private MenuItem refreshMenuItem;

    //---------------------------------------------------------------------------------------------

    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds the chosen row and action (1 ringtone, 2
     * notification, 3 alarm) while the user passes through the permission prompts or the system
     * write-settings screen. Both are -1 when nothing is pending, and every cancel, denial or
     * completion path puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;

    /**
     * Initial values that applyThemeColors replaces in onCreate. primaryColor tints the transport
     * buttons, the times and the title and marks an active shuffle or repeat mode; secondaryColor
     * marks them as off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onCreate loads through the manager, whether onStop saves and whether
     * onRestart reloads; it is kept in the saved state.
     */
    private boolean playlistExpandable;

    //---------------------------------------------------------------------------------------------

    private boolean serviceConnected = false;
    /**
     * serviceBinding is set as soon as bindService is called and serviceConnected once the
     * connection arrives. onStart binds only when both are false, so a second onStart does not
     * bind twice, and onStop unbinds when either is set, which also covers a bind still pending.
     */
    private boolean serviceBinding = false;

    //---------------------------------------------------------------------------------------------

    private AudioService audioService;

    /**
     * Switches for the context menu actions: each gates both adding its item in
     * populateTrackContextMenuItems and acting on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the per-row share action; shareInToolbar keeps the toolbar share item
     * always shown instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareInToolbar = true;

    /**
     * Next visibility the blink runnable applies to the elapsed time; it flips on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Local broadcast receivers and the cache sync task. The receivers are registered in onStart
     * only when null and are unregistered and nulled in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and kept in
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * A Handler built with no arguments binds to the Looper of the thread creating the activity,
     * the main thread, so loader callbacks post their dialog and field updates through it to run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily in updatePlayButtons and onCreate.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The first of
     * onServiceConnected or refreshList that runs with both a playlist and a service consumes it
     * and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Cache service reference set on connection; several actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Cached title view. playTrack and onStop set it to null, which makes the next
     * setTrackTitleText look it up again and makes refreshPlaybackUi replace the title with the
     * service's now-playing text.
     */
    private TextView titleView;
    /**
     * Last text handed to setTrackTitleText, kept even when the view is missing. Comparisons with
     * the no_track string decide whether a title may be overwritten or cleared; it is saved and
     * restored across recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    //---------------------------------------------------------------------------------------------

    private Playlist playlist;

    private ActionTask actionTask;

    private boolean autoPlayPending;

    /**
     * Looked up again on each refreshPlaybackUi and set to null in onStop, which stops
     * progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;

    /**
     * True while the track info dialog is open; its OK and cancel listeners clear it.
     * onPrepareDialog fills the dialog only when it is true, and a restored true value can make
     * onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * On connection this refreshes the controls, restarts blinking for a paused track of this
     * playlist, reconciles the activity's playlist with the service's and then plays a requested
     * auto-play track; the order matters because playTrack hands the reconciled playlist to the
     * service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is taken from its reference
            // field.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceConnected = true;

            refreshPlaybackUi();

            // blink the elapsed time while paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                blinkController.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this playlist without auto-start and at position
                // 0, so it stays idle until a track is picked.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so its current index and state follow what is playing,
                    // and the adapter is given that instance too. A different playlist in the
                    // service is left alone and keeps playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                }

                // The auto-play index is consumed here and reset to -1 so a later reconnection
                // does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the saved modes read from preferences, not the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value and is set to null only
            // in onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * When the cache service connects, this opens its shared data file, merges and removes a
     * per-activity cache file, and then starts CacheSyncTask, which reads both the playlist and
     * the services, to bring cached track states in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio376509_cache.dat");
            // A new task is created on every connection; onStop cancels it through cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio376509.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            actionTask = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible; started while playback
     * is paused and stopped by resetBlinking, which also leaves the view visible.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and elapsed time, then reposts itself after
     * REFRESH_INTERVAL only while the service is playing, so it ends by itself on pause or stop,
     * or when onStop nulls the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known; the elapsed time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setElapsedTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        }
    };

    //---------------------------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text: the title with any artist, album and year in parentheses,
        // followed by the uri when the item has one, or the uri alone when the title is empty. For
        // title Intro with only year 2001 it gives Intro (2001); with artist A and album B it
        // gives Intro (A, B). The result is passed to the listening_to format string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with a comma and a space in the order artist, album, year, and
                // the parentheses appear only when at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // The uri follows the title after one space.
                if (item.hasUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                // With no title the uri alone is used; a null item, or one with neither title nor
                // uri, gives empty text inside the format string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    //---------------------------------------------------------------------------------------------

    private void setSoundWithPermission(int requestCode, int audioItemIndex) {
        // Records the action and row, then checks WRITE_EXTERNAL_STORAGE. Without it, the user
        // either sees an explanation first or gets the system prompt directly, and
        // onRequestPermissionsResult finishes the work under the same request code. With it, the
        // sound is set at once. Request codes 1, 2 and 3 are the context menu group ids for
        // ringtone, notification and alarm.
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioItemIndex;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation dialog comes first and its OK button asks again; the negative button or
            // a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio376509.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code sets nothing but
            // still clears the pending values.
            switch (requestCode) {
                case 1:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //---------------------------------------------------------------------------------------------

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the playlist manager service to read the saved playlist file, passing an age limit
        // in milliseconds (onCreate and onRestart pass 86400000, one day, or 0). The answer comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
        // receiver expand the playlist from the resource arrays.
        Intent intent = new Intent("com.zenneTix.molek.Audio376509.PlaylistManager.action.LOAD", null, this,
                Audio376509_PlaylistManager.class);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376509_playlist.json");

        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    //---------------------------------------------------------------------------------------------

    private void showChoiceDialog(String message, final DialogInterface.OnClickListener chosen, final DialogInterface.OnCancelListener cancelled) {
        // The same listener serves both buttons and tells them apart by its which argument; the
        // cancel listener covers back presses and touches outside the dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, chosen)
                .setNegativeButton(android.R.string.cancel, chosen)
                .setOnCancelListener(cancelled);
        builder.create().show();
    }

    //---------------------------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the running task and pending item right away, then posts the dialog work to the
        // handler so it runs on the main thread whichever thread the loader calls from. The
        // progress dialog is removed before the info dialog is shown.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;

                    // Null and the instance returned by ShoutcastInfo.empty(), compared by
                    // identity, both count as no stream info; only with real info are the status
                    // lines filled.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a current song, it goes below the item title
                        // after a blank line: title, two line separators, then the song.
                        if (info.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator +
                                    info.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status picks the online text. The block has one line each for
                        // the status, current with unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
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

    //---------------------------------------------------------------------------------------------

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the plain shuffle icon and tints it secondaryColor; SHUFFLE keeps the
        // current drawable and tints it primaryColor. Nothing happens when the layout has no
        // shuffle button.
        final ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Applies the mode to the activity's playlist and to the service's playlist, reshuffling
        // each when the mode is SHUFFLE, then updates the icon, stores the mode name and shows the
        // toast if one is given. Menu callers pass null and so change the mode without a toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it is a different object from the
                // activity's list, since that list was already shuffled above and shuffling the
                // same object again would reorder it a second time.
                if (playlist == null ? true : !serviceList.isSameInstance(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes the change synchronously on the calling thread.
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
        // primaryColor and ALL_TRACKS the plain icon in primaryColor; for those three the tint
        // applied after the switch is the one that stays.
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;

            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Sets the mode on the service first and on the activity's playlist, then updates the
        // icon, stores the mode name and shows the toast when one is given. The repeat button
        // passes a toast; the options menu passes null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getModePrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playback is on and the service is playing this
        // activity's playlist; otherwise the play button shows. One button is VISIBLE and the
        // other GONE.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    //---------------------------------------------------------------------------------------------

    private boolean isNewHtml(String uri) {
        // True for a non-null uri that differs from the last stream whose status fetch gave
        // nothing; false means the fetch is skipped.
        return uri != null && !(uri.equals(lastBadHtml));
    }

    //---------------------------------------------------------------------------------------------

    private void requestWriteSettingsPermission(int requestCode, int audioItemIndex) {
        // On API 23 and later, changing system sounds needs the write-settings grant, which only
        // the system settings screen can give. After an explanation, OK opens that screen for this
        // package with request code 50, and onActivityResult resumes from the stored action and
        // row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = audioItemIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            goToSettings.setData(Uri.parse("package:com.zenneTix.molek"));
                            startActivityForResult(goToSettings, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    //---------------------------------------------------------------------------------------------

    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created once and then given new text with
        // setText.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private void applyThemeColors(int suggestedColor) {
        // With -1, primaryColor comes from the primary color of the toolbar theme attribute, when
        // that attribute is set; otherwise the given color is used. secondaryColor starts equal to
        // primaryColor and is replaced by the toolbar theme's accent, with primaryColor passed as
        // the second argument. The two colors are then applied to the play, pause, previous and
        // next buttons, the title, both time labels and the shuffle and repeat indicators.
        if (suggestedColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, themeId));
            }
        } else {
            primaryColor = suggestedColor;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, themeId), primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void setItemAsSound(int audioItemIndex, int soundType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the track is not live and, for ringtones, that the device has telephony; each failed
        // check shows a long toast. When all pass, SetRingtoneService receives the item, the
        // playlist folder and the RingtoneManager type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(audioItemIndex) ? playlist.getItem(audioItemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenneTix.molek.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),  Toast.LENGTH_LONG).show();
        }
    }

    //---------------------------------------------------------------------------------------------

    private void setTotalTimeText(String text) {
        // Looks up the total-time view on first use; when the layout has none the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //---------------------------------------------------------------------------------------------

    private void playTrack(int index) {
        // Moves the activity's playlist to the index, takes the item from the adapter, hands the
        // playlist to the service without auto-start and sends a play intent carrying the index.
        // Without a service or an adapter item at that index, only the playlist's current index
        // moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                // The intent's action and target class come from the connected service, so the
                // start request reaches that same service.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", index);
                startService(playIntent);

                titleView = null;

                // If the connection is not up, binding again lets onServiceConnected refresh the
                // controls; otherwise the controls are refreshed now.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private void setElapsedTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //---------------------------------------------------------------------------------------------

    private static String getEventName() {
        // Returns audio_event, the lower-cased type name with an _event suffix.
        return "Audio".toLowerCase() + "_event";
    }

    //---------------------------------------------------------------------------------------------

    private String getSoundTypeName(int soundType) {
        // Returns the display name for one of the three RingtoneManager types used here; any other
        // value throws IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    //---------------------------------------------------------------------------------------------

    private void setTrackTitleText(String text) {
        // Stores the text in statusText first, so it is kept for comparisons and the saved state
        // even when the title view is not found.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout when the base activity asks for its content view.
        setContentView(R.layout.audio_main);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int suggestedTextColor, int actionButtonColor) {
        // -1 means the swatch gave no text color, and the control bar keeps its background. The
        // action button color is always passed on; applyThemeColors treats -1 as taking colors
        // from the toolbar theme.
        if (suggestedTextColor != -1) {
            toolbarColor = suggestedTextColor;

            LinearLayout controlsView = findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionButtonColor);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //---------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // Starts expansion of the playlist: a new playlist with this activity's folder, saved
        // modes and id becomes the manager's current playlist, then the manager receives the
        // resource array ids for files, titles, descriptions and track types and is told to save
        // after expanding. The refresh spinner runs until the PLAYLIST_EXPANDED broadcast or an
        // ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.zenneTix.molek.Audio376509.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio376509_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio376509/playlist_843853_495624_376509";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id here and in onCreate, so both ways of building
        // the list give the same id.
        builder.playlistId = getClass().getName();
        Audio376509_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376509_track_files);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376509_track_titles);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio376509_track_descriptions);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio376509_track_types);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376509_playlist.json");
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    //---------------------------------------------------------------------------------------------

    private void refreshList() {
        // Creates the adapter on the first call and afterwards passes the current playlist to it,
        // scrolls to the row saved by savePlaybackState, and then acts on a pending auto-play. A
        // recycler that is not set yet makes this a no-op.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio376509));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recycler.getAdapter();
            if (listAdapter != null) {
                listAdapter.updatePlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int currentListIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // An auto-play track starts only when the service is preparing, or is paused on a
            // different playlist; in every case the request is cleared. Example: autoPlayTrack 3
            // with the service paused on another playlist plays row 3; with the service playing,
            // nothing starts and the index is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private SharedPreferences getModePrefs() {
        // Private preferences shared by the shuffle and repeat getters and setters.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //---------------------------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored repeat mode, defaulting to OFF when none is stored. The fallbacks to
        // the playlist, then the service, then OFF apply only when no preferences object is
        // returned.
        SharedPreferences prefs = getModePrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    //---------------------------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode with SEQUENTIAL as the default; the stored name must be a
        // ShuffleMode constant or valueOf throws.
        SharedPreferences prefs = getModePrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    //---------------------------------------------------------------------------------------------

    private void savePlaybackState() {
        // Stores, in this activity's own preferences, the first fully visible row (0 when none is,
        // since -1 comes back then) and, when a playlist exists, its player state name and current
        // index. refreshList reads listIndex back to restore the scroll position. Nothing is saved
        // before the layout manager exists.
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == -1) {
                currentListIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private boolean isPlayingCurrentPlaylist() {
        // True only when both service and playlist exist and the service holds the same playlist;
        // most controls, and every AudioServiceReceiver update, depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //---------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant writing settings at
        // install, so this returns true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    //---------------------------------------------------------------------------------------------

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE marks a
        // device without a phone radio, which hides and refuses the ringtone action.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //---------------------------------------------------------------------------------------------

    private void startRefreshSpinner() {
        // Shows progress by expanding the refresh item's action view; before onCreateOptionsMenu
        // has found the item, it records the request in progressWhenReady instead.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    //---------------------------------------------------------------------------------------------

    private void stopRefreshSpinner() {
        // Collapses the refresh item's action view if there is one, and drops any deferred
        // request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    //---------------------------------------------------------------------------------------------

    private void refreshPlaybackUi() {
        // Rebuilds the control bar from the service. When the service plays this playlist, the
        // seek bar is enabled, given the duration as maximum when a track is loaded, set to the
        // position, and progressUpdater is scheduled while playing; a drag listener is installed
        // each time. Otherwise everything resets to zero times, the no_track title, stopped
        // blinking and redrawn rows.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced with the service's now-playing text only when no title
                    // view is cached, no text has been set, or the title reads no_track, so an
                    // error or status text shown earlier stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; changes made by code, such as progressUpdater's, are ignored.
                        // The elapsed time follows the drag even when no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    private void savePlaylist() {
        // Saves through the manager: the activity's playlist becomes the manager's current
        // playlist before the SAVE intent with the file name is sent.
        Intent intent = new Intent("com.zenneTix.molek.Audio376509.PlaylistManager.action.SAVE", null, this,
                Audio376509_PlaylistManager.class);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376509_playlist.json");
        Audio376509_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //---------------------------------------------------------------------------------------------

    private void resetBlinking() {
        // Stops blinking only once the elapsed-time view is known, and leaves the view visible so
        // it does not stay hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------
    // AudioListAdapter.OnItemClickListener interface
    //---------------------------------------------------------------------------------------------

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //---------------------------------------------------------------------------------------------
    // AudioListAdapter.OnItemLongClickListener interface
    //---------------------------------------------------------------------------------------------

    @Override
    public final void populateTrackContextMenuItems(ContextMenu menu, int position){
        // Item ids carry the row position and group ids the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share. Nothing is added for an invalid row, and the ringtone
        // entry also needs telephony. A row whose item is null gets a generic header and no
        // track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used when reporting this screen to analytics.
        return getString(R.string.Audio376509_activity_title);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen, decided by the shared helper with the material key.
        return activityHelper.isReachable(this, "material");
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant is now present and an action is pending, work continues with the storage
        // permission step; if the grant is still missing, the pending action is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }  else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // Control bar clicks. Play hands the playlist to the service and starts its current track
        // (0 without a playlist); pause and stop send service intents. Previous and next go
        // through the service when it plays this playlist, otherwise they only move the playlist's
        // current row and redraw the list. Shuffle toggles and repeat cycles the saved modes.
        if (view != null) {
            int id = view.getId();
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
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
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
                }
                return;
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id selects the action; an id of -1 and
        // unknown groups go to the superclass. Groups 1 to 4 and 6 match
        // populateTrackContextMenuItems; groups 11 to 19 handle streaming, downloading, playback
        // and cached files for the row.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;

            switch (item.getGroupId()) {
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            // The fetch is not started here: showing the progress dialog leads to
                            // onPrepareDialog, which starts the loader for pendingItem.
                            pendingItem = audioItem; // for dialog onCreate & onPrepare
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Setting a sound needs two grants: on API 23 and later the system write-settings
                // grant first, then the storage permission inside setSoundWithPermission. The
                // group id doubles as the request code.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case 2: // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case 3: // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case 4: // share
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // When no text results, a listening_to message naming the brand
                                // for the theme color is shared instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getBrandName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 11: // stream
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Streaming a downloadable, non-live track: a play intent for AudioService
                        // with the row index, playlist id, manager prefix and title is wrapped in
                        // a PendingIntent and handed to the cache download, directly when the
                        // cache service is bound, or through a DOWNLOAD intent with AUTOPLAY set
                        // otherwise.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // separate, since intents that differ only in their extras would
                            // otherwise match an existing PendingIntent and reuse it.
                            int requestCode = IdGenerator.nextId();
                            Playlist expectedPlaylist = playlist;
                            String expectedTitle = audioItem.title;
                            Intent playIntent = new Intent("com.zenneTix.molek.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
                            if (expectedPlaylist != null) {
                                playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_ID", expectedPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_MANAGER_PREFIX", Audio376509_PlaylistManager.getPackagePrefix());
                            if (expectedTitle != null && !expectedTitle.isEmpty()) {
                                playIntent.putExtra("com.zenneTix.molek.extra.TITLE", expectedTitle);
                            }
                            // The play request carries an intent for loading the saved playlist,
                            // along with the playlist id and the title. The load intent reads the saved
                            // file, which nothing else writes for a playlist built from the arrays.
                            savePlaylist();
                            Intent loadIntent = Audio376509_PlaylistManager.createLoadIntent(this, "Audio376509_playlist.json");
                            // The load intent goes in its own PendingIntent with another fresh
                            // request code, so the play intent carries a way to rebuild the
                            // playlist from the saved file.
                            playIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenneTix.molek.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenneTix.molek.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Without a PendingIntent nothing is started and the analytics
                                // calls are skipped.
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Queues a download without autoplay, directly on the bound cache service
                        // or through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenneTix.molek.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zenneTix.molek.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13: // stop downloading
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14: // play
                // Groups 14 and 15 both play the row.
                case 15: // play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // pause player
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so a long-press on another row leaves playback alone.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17: // stop player
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case 18: // clear progress
                    // For the row that is playing, seeks to 0 and also resets the stored progress
                    // when the cache service is bound; for any other row only the stored progress
                    // is reset, which needs the cache service. The list is redrawn only when one
                    // of these happened.
                    boolean done = false;
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            done = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            done = true;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19: // delete downloaded file
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.zenneTix.molek.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenneTix.molek.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar and wires its buttons, sets up the list, restores dialog and
        // title state, reads the auto-play request, then obtains the playlist from the manager or
        // from the resource arrays. Theme colors are applied last, once the controls exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio376509_activity_title);

        // The stub is replaced by the music_controls layout; if inflate returns null the stub is
        // hidden instead.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getAccentColor(this);
        }

        // Records whether a track info fetch was under way when the state was saved.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy, an expandable playlist is loaded from its saved file, with
        // age limit 0 if track info was open or being fetched and one day (86400000 ms) otherwise;
        // a fixed playlist is built straight from the resource arrays with the saved modes and
        // shown.
        if (!Audio376509_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio376509_track_types, R.array.Audio376509_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio376509/playlist_843853_495624_376509";
                builder = builder.fromResources(
                        this,
                        R.array.Audio376509_track_files,
                        R.array.Audio376509_track_titles,
                        R.array.Audio376509_track_descriptions,
                        R.array.Audio376509_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so nothing new is started: a fresh start only works
            // out the flags, the spinner shows if expansion is running, and the result arrives
            // through the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio376509_track_types, R.array.Audio376509_track_files);
            }
            if (Audio376509_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady passes its
        // own.
        applyThemeColors(-1);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; OK and
        // cancel both clear showingTrackInfo. The progress dialog's cancel stops a running loader,
        // forgets the item and removes the dialog so the next show builds a new one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item stays in the toolbar with its icon when shareInToolbar is set and is
        // removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
        // spinner requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancels a running detail loader and drops the pending item and the service reference
        // before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll and track state and starts expansion. Share builds text from
        // the service's loaded track, its now-playing title in listening_to followed by the item
        // uri, or else from the playlist's current item, with the brand text as a last resort.
        // Repeat items need a playlist; stop goes to the service.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The service title is skipped when empty or when it reads no_track; the uri
                    // is then shared alone if there is one.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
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
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getBrandName(this, themeColor));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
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

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Saves the scroll row and playlist state each time the screen leaves the foreground, so
        // refreshList can scroll back later.
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(final int id, final Dialog d) {
        // For the info dialog, fills each section and hides its heading, divider and text when the
        // value is empty. For the progress dialog, starts the loader for pendingItem: live streams
        // fetch their status page unless it failed before, assets open a descriptor from the app's
        // assets, and other files use a remote loader; every outcome ends in the info dialog.
        super.onPrepareDialog(id, d);

        if (id == DIALOG_TRACK_INFO) {
            // Skips filling when the dialog is not meant to be showing or its view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            View artistView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistView != null) {
                    artistView.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumView = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumView != null) {
                    albumView.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearView = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearView != null) {
                    yearView.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A stream already known to give no info skips the fetch and shows the dialog
                    // with empty info.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        LoadTask.LoadAdapter adapter = new LoadTask.LoadAdapter() {
                            @Override
                            public final void onComplete(Object info) {
                                trackInfoTask = null;
                                showTrackInfo(item, (ShoutcastInfo) info);
                            }

                            @Override
                            public final void onCancelled() {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String lineSeparator = System.getProperty("line.separator");
                                            trackInfoTitle = item.title + lineSeparator;
                                            trackInfoShoutcast = getString(R.string.metadata_cancelled);
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            isNewHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        };

                        HtmlLoadTask task = new HtmlLoadTask(adapter);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // A file's tags are not shown here: the dialog gives its title and description.
                    LoadTask.LoadAdapter adapter = new LoadTask.LoadAdapter() {
                        @Override
                        public final void onComplete(Object info) {
                            trackInfoTask = null;
                            // The loaded object is ignored; empty info keeps the status section
                            // hidden.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        @Override
                        public final void onCancelled() {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String lineSeparator = System.getProperty("line.separator");
                                        trackInfoTitle = item.title + lineSeparator;
                                        trackInfoShoutcast = getString(R.string.metadata_cancelled);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened from the playlist folder: folder, a slash and the item
                    // uri, or the uri alone when the folder is null or empty. For folder
                    // Audio376509/playlist_843853_495624_376509 and uri x.mp3 the path is
                    // Audio376509/playlist_843853_495624_376509/x.mp3.
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(adapter);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch below then shows the dialog with the error
                            // message.
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String lineSeparator = System.getProperty("line.separator");
                                        trackInfoTitle = item.title + lineSeparator;
                                        trackInfoShoutcast = getString(R.string.metadata_error);
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(adapter);
                        trackInfoTask = task;

                        task.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // no pending item: close the progress dialog
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed; posting lets that happen after the dialog has been shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items in the shuffle and repeat submenus to match the saved modes each
        // time the menu opens.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int id;

                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setSoundWithPermission; a grant sets the stored row
        // as ringtone, notification or alarm sound. A denial, or an empty result as the framework
        // gives for an interrupted request, does nothing. The pending values are cleared for every
        // code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        // Returning to the screen with an expandable playlist resumes ads and reloads by the
        // manager's last status: EXPANDED expands again, SAVED loads the file with a one-day age
        // limit, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audio376509_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending item, the last failed stream, the dialog text and flags, the spinner
        // and menu flags, and the title. The scroll offset is read from the dialog only while it
        // shows; otherwise no offset is written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // track scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Reads the player type, binds the playback and cache services when no binding exists,
        // registers the three local receivers and refreshes the controls. onStop undoes each of
        // these.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE lets the bind create the service when it is not already running.
            Intent playIntent = new Intent("com.zenneTix.molek.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // with the default category.
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.broadcast.STATE_CHANGED");
            filter.addAction("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenneTix.molek.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenneTix.molek.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenneTix.molek.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenneTix.molek.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager results for this activity's playlist: loaded, not loaded, saved, expanded
            // and error.
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running, cancels cache sync,
        // unbinds both services, unregisters the receivers and drops view references. Nulling
        // seekBar ends progressUpdater's rescheduling, and nulling titleView makes the next
        // refresh reset the title.
        super.onStop();

        if (playlistExpandable) {
            if (! Audio376509_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected || serviceBinding) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekBar = null;
        stopRefreshSpinner();
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    //---------------------------------------------------------------------------------------------
    //                                       service intents
    //---------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are acted on only while the service plays this playlist; others are
            // ignored.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenneTix.molek.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // for any other value, null included.
                String state = intent.getStringExtra("com.zenneTix.molek.extra.STATE");
                intent.getIntExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing rebuilds the control bar and stops blinking; Paused starts it;
                    // Stopped zeroes the seek bar and time and clears the title unless it already
                    // shows no_track; Preparing shows the now-playing text and zeroes the
                    // position. Every state change then redraws the rows.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        updatePlayButtons(false);
                        resetBlinking();
                        if (statusText == null ? false : !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenneTix.molek.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is ignored while the seek bar is not
                    // available.
                    int position = intent.getIntExtra("com.zenneTix.molek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setElapsedTimeText(TimeFormat.format(position));
                }
            } else if ("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenneTix.molek.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a non-empty text
                // becomes an empty title, unless no_track is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if ("com.zenneTix.molek.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it.
                String error = intent.getStringExtra("com.zenneTix.molek.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services through it on its background thread.
         */
        Audio376509 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Walks the playlist on a background thread and brings each tracked cache record in
            // line with the files on disk, the keep and download policy and, when the playback
            // service is known, the current playing state. It returns whether any record changed,
            // so onPostExecute redraws the list only then. A cancel stops the loop between items.
            AudioCacheService service = activity.audioCacheService;
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && service != null) {
                // canKeep decides whether saved files may stay marked saved; canDownload decides
                // whether queued items are sent to download.
                boolean canKeep = CacheSyncPolicy.isCacheAllowed();
                boolean canDownload = CacheSyncPolicy.isDownloadAllowed();
                AudioService playbackService = activity.audioService;
                if (playbackService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(playbackService.getPlaylist());
                    // When the service plays another playlist, the empty item is used as the
                    // current item, so no row matches it.
                    AudioItem currentItem = samePlaylist ? playbackService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String testUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (service.isTracked(testUri)) {
                                CacheItem info = service.getCacheItem(testUri);
                                // A record marked saved loses that mark when keeping is not
                                // allowed, its file name is null or empty, or the file no longer
                                // exists.
                                if (info.saved) {
                                    if (!canKeep ||
                                        service == null ||
                                        info.fileName == null ||
                                        info.fileName.length() == 0 ||
                                        !new File(service.getCachePath(info.fileName)).exists()) {

                                        service.setIsSaved(testUri, false);
                                        changed = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canKeep &&
                                        service != null &&
                                        info.fileName != null &&
                                        info.fileName.length() > 0 &&
                                        new File(service.getCachePath(info.fileName)).exists()) {

                                        service.setIsSaved(testUri, true);
                                    } else {
                                        service.setStatus(testUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // maybe initiate or stop download related to network policy
                                CacheItem.CacheState state = info.state;
                                // Uses the state read before the updates above. Queued
                                // downloadable, non-live tracks are enqueued again when
                                // downloading is allowed; records still marked playing or
                                // streaming that are not the current track of this playlist become
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        service.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        service.setStatus(testUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it.
                            if (samePlaylist && isCurrentItem) {
                                if (playbackService.isPlaying()) {
                                    service.setStatus(testUri, playbackService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (playbackService.isPaused()) {
                                    service.setStatus(testUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run, and unchanged records
                    // skip the change flag through continue.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String testUri = item.uri;
                            if (service.isTracked(testUri)) {
                                CacheItem info = service.getCacheItem(testUri);
                                if (info.saved) {
                                    if (!canKeep ||
                                        service == null ||
                                        info.fileName == null ||
                                        info.fileName.length() == 0 ||
                                        !new File(service.getCachePath(info.fileName)).exists()) {

                                        service.setIsSaved(testUri, false);
                                    } else {
                                        continue; // don't set changed (false)
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canKeep &&
                                        service != null &&
                                        info.fileName != null &&
                                        info.fileName.length() > 0 &&
                                        new File(service.getCachePath(info.fileName)).exists()) {

                                        service.setIsSaved(testUri, true);
                                    } else {
                                        service.setStatus(testUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue; // don't set changed (false)
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when something changed, the task was not cancelled, and the list still
            // exists.
            boolean changed = result.booleanValue();
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //---------------------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenneTix.molek.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenneTix.molek.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles manager results. A loaded or expanded playlist replaces the activity's one,
            // takes the saved modes, is swapped into the service and redrawn; a loaded one is also
            // saved again and the controls refreshed. A missing saved file triggers expansion.
            // Expansion results and ERROR_EXPANDING stop the spinner.
            String action = intent.getAction();
            if ("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it tells whether the service had
                // no playlist or held the previous version of this one; only then is the service
                // pointed at the new list below.
                boolean samePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio376509_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSwap(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // blink the elapsed time while paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinkController.start();
                    }
                }
            } else if ("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio376509_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSwap(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.zenneTix.molek.Audio376509.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /*
         * set preferred playlist as current on service without breaking any playing track
         */
        private void applyPlaylistSwap(Playlist preferred) {
            // Acts only when the service exists. If the service holds a list that is neither this
            // activity's object nor the same playlist, it returns and leaves the service alone.
            // For another object of the same playlist, the playing track's row is found in the new
            // list, from the service's current index when it still points at the playing item,
            // else by searching by item and then by uri, and applied when valid. The playback
            // state is copied over and the service receives the new list at position 0.
            if (audioService != null && preferred != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.reset();
                    // Callers assign the new list to playlist before calling, so the same object
                    // means the service already plays from it and no index mapping is needed.
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        if (!servicePlaylist.isSamePlaylist(preferred)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // look up the playing track again if the service's index doesn't point at it
                        if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = preferred.indexOf(item);
                                if (index == -1) {
                                    index = preferred.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (preferred.isValidIndex(index)) {
                            preferred.setCurrentIndex(index);
                        }
                    }
                    preferred.playerState = audioService.getPlaybackState();
                }
                // A service without a playlist also receives the new one here.
                audioService.setPlaylist(preferred);
                audioService.startPosition = 0;
            }
        }
    }
}
