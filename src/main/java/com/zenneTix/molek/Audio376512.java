/*
 * Runs an audio playlist screen that shows a playlist in a RecyclerView and controls a bound
 * AudioService by starting it with play, pause, stop, next and previous action intents. Playback
 * news comes back as local broadcasts, which AudioServiceReceiver turns into updates of the
 * buttons, seek bar, times and title. PlaylistManagerReceiver adopts playlists that
 * Audio376512_PlaylistManager has loaded or expanded and hands them to the service. A second
 * binding, to AudioCacheService, runs CacheSyncTask to reconcile each track's cache entry with the
 * files on disk and with what is playing. Context menu actions set sounds after permission
 * prompts, share tracks, manage downloads and open a track info dialog; onStart binds and
 * registers everything, and onStop undoes it.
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
 * Serves as the click listener for the control strip buttons and as both row listeners of
 * AudioListAdapter, which is why refreshPlaylistView passes this activity to the adapter three
 * times.
 */
public class Audio376512 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemLongClickListener
{
    /**
     * Each receiver is non-null only while it is registered. onStart creates and registers it when
     * the field is null, and onStop unregisters it and sets the field back to null, so a second
     * onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A negative position is ignored. Any other index goes to playTrack, which itself returns
     * without playing when the adapter has no item at that index or no service is bound yet.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getPlaybackEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the track position and its
     * group id names the action, and onContextItemSelected reads both back. Group
     * TRACK_CONTEXT_MENU (6) opens track info, 1 to 3 set ringtone, notification or alarm sound,
     * and 4 shares. With no playlist or an invalid position the menu stays empty.
     */
    @Override
    public void populateTrackContextMenuItems(ContextMenu menu, int position) {
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);

        // The track-info entry needs a real item. A null item still gets the remaining entries,
        // under the generic menu title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. isPhoneCapable answers true when no
        // TelephonyManager is available, so such devices still get the entry.
        if (showRingtoneOption && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every broadcast is dropped unless the
     * service's playlist is the one shown here, so playback of some other playlist never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state arrives as a PlaybackState constant name in a string extra. valueOf throws
            // if the extra is missing or is not one of those names.
            if ("com.zenneTix.molek.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenneTix.molek.extra.STATE");
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Playing reloads duration, position, title and the seek listener through
                    // updateServiceState, shows the Pause button and stops the blinking time
                    // display.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        showProgressControls();
                        break;
                    // Paused shows Play and starts progressTicker, which blinks the current time;
                    // showProgressControls stops it again when playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text, shows Pause, and resets the
                    // seek bar and current time to zero for the track about to load.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true); // show Pause button when preparing for playback
                        showProgressControls(); // blink the current time

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and time, shows Play and stops the blinking.
                    case Stopped:
                        // We might not be created yet
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showProgressControls();

                        // The title is cleared only when it does not already show the no-track
                        // text, so that placeholder stays in place after a stop.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so each row can reflect the new
                // playback state.
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.zenneTix.molek.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar, whose maximum comes from
                // the service's getDuration; a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenneTix.molek.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zenneTix.molek.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string. A non-empty text is
                // replaced by an empty title when the service is stopped and the title is not
                // already the placeholder, matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setTrackTitleText(nowPlaying);
            }
            else if ("com.zenneTix.molek.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.zenneTix.molek.extra.ERROR_MESSAGE");

                // A missing error message leaves the title as it was; otherwise the error text
                // replaces it.
                if (err != null) {
                    setTrackTitleText(err);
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
     * Reacts to the playlist manager service. A loaded or expanded playlist replaces this screen's
     * playlist, a saved playlist that could not be loaded triggers an expansion, and an expansion
     * error stops the refresh action view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing;
            Playlist currentPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;

            if ("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is computed before playlist is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no list at all or
                // already holds that old list, and false without a bound service.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    playing = serviceList == null || serviceList.isSamePlaylist(playlist); // if no playlist set, set it
                }
                else {
                    playing = false;
                }

                // The saved repeat and shuffle modes are applied to whatever the manager loaded,
                // so the user's last choice wins over the modes stored in the playlist file.
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                currentPlaylist = Audio376512_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService carries the service's current track and playback
                    // state over into the new playlist before it is shown.
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // savePlaylist writes the adopted playlist, with the preference modes now
                    // applied, back through the manager under the same file name.
                    savePlaylist();

                    // audioService is non-null here whenever playing is true, because playing is
                    // false when no service is bound.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateServiceState();

                    if (audioService != null) {
                        // A track that was paused before the reload gets its blinking time back,
                        // since updateServiceState does not start the ticker itself.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (progressTicker != null) {
                                    progressTicker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the playlist the same way as PLAYLIST_LOADED, but without saving, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // updateServiceState. The refresh action view is stopped even when no playlist
                // came back.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    playing = serviceList == null || serviceList.isSamePlaylist(playlist); // if no playlist set, set it
                }
                else {
                    playing = false;
                }

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();
                currentPlaylist = Audio376512_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING changes anything
                // here, stopping the refresh action view that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.zenneTix.molek.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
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

    // Keeps the current track and playback state when the service already holds this playlist
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Does nothing without a bound service or a playlist. When the service holds no playlist
        // yet, the new one is handed over unchanged.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.reset();

            // If the service's list is this screen's own playlist object, the index is already
            // shared and only the player state is copied. Otherwise the two must describe the same
            // playlist; if not, the method returns and the service keeps its own list.
            if (!servicePlaylist.isSameInstance(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex(); // preserve current index

                // The service's index is trusted only when the item at it is what the service is
                // actually playing. Otherwise the playing item is searched in the new list, first
                // with indexOf and then by URI. Example: the service is at index 3, but its
                // current item's URI sits at 5 in the new list, so index becomes 5.
                if (index == -1 ||
                        !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();

                    if (current != null) {
                        index = newPlaylist.indexOf(current);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1, or one outside the new list, leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // Copying the service's playback state into the new list lets savePlaybackState store
            // the state the service is really in.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // Every setPlaylist in this class is followed by startPosition = 0, so keep the two together.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * Asks Audio376512_PlaylistManager to load the saved playlist file; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis goes along as the maximum age extra:
     * onCreate and onRestart pass 86400000 ms, one day, and onCreate passes 0 while a track info
     * dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent =
                new Intent("com.zenneTix.molek.Audio376512.PlaylistManager.action.LOAD",
                           null,
                           this,
                           Audio376512_PlaylistManager.class);

        loadIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376512_playlist.json");
        loadIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * State of the track info dialog. The texts and scroll offset are written before showDialog
     * and saved in onSaveInstanceState, so onPrepareDialog can redraw the dialog after the
     * activity is recreated.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * preparation starts the metadata load, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    boolean showingTrackInfo;
    /**
     * pendingItem is the track whose metadata is being fetched and currentTask the load in flight;
     * showTrackInfo and the metadata callback clear both. lastBadHtml is the URI of the last live
     * stream whose HTML load failed.
     */
    AudioItem pendingItem;
    LoadTask currentTask;
    volatile String lastBadHtml;

    /**
     * True only for a non-null URI different from lastBadHtml. Example: after a failure on URI A,
     * isNewHtml(A) is false and isNewHtml(B) is true, so A is not fetched again until another URI
     * fails.
     */
    private boolean isNewHtml(String uri) {
        if (uri != null) {
            if (uri.equals(lastBadHtml) == false) {
                return true;
            }
        }

        return false;
    }

    /**
     * Can be reached from load callbacks, so it clears the pending request at once and does all
     * view work in a Runnable posted to mainHandler. The progress dialog is removed before the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo)
    {
        currentTask = null;
        pendingItem = null;

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // The comparison uses !=, so it matches only the very object ShoutcastInfo.empty()
                // returns; any other info object is shown as stream data.
                if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                    String lineSeparator = System.getProperty("line.separator");

                    // The current song, when present, is placed under the item title after one
                    // blank line.
                    if (trackInfo.getCurrentSong().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getCurrentSong();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // A status of 0 picks the offline string and any other value the online one.
                    // Current and unique listeners, peak, maximum and bitrate follow, one per
                    // line.
                    trackInfoShoutcast = getString(
                            trackInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are blanked so their sections stay hidden; stream data
                // goes in the Shoutcast section instead.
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

    /**
     * Runs in the background after the cache service connects. It walks the activity's playlist
     * and corrects each tracked cache entry, then reports through its Boolean result whether
     * anything changed. The activity field must be set before execute, as cacheServiceConnection
     * does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio376512 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                int i, count;
                // Both policy flags are read once per run, so a policy change during the walk
                // takes effect on the next sync.
                boolean allowCache = CacheSyncPolicy.isCacheAllowed();
                boolean allowDownload = CacheSyncPolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameTrack;
                    // With a bound audio service, the walk also stamps the live state of the track
                    // being played. When the service plays another playlist, current is
                    // AudioItem.empty() so the comparisons below still have an item to compare
                    // with.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;

                    if (samePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    // isCancelled is checked on every step, so the cancel(true) in onStop ends the
                    // walk between two items.
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            // Cache entries are keyed by the item URI.
                            String cacheKey = item.uri;
                            CacheItem.CacheState state;
                            sameTrack = item.isSameTrack(current);

                            if (activity.audioCacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                                // A saved entry stays saved only when allowCache is on and its local
                                // file still exists. In every other case it is unsaved.
                                if (cacheItem.saved) {
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setIsSaved(cacheKey, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setIsSaved(cacheKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;

                                // A QUEUED entry is enqueued again only when downloads are allowed
                                // and the item is downloadable and not a live track.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (samePlaylist == false || sameTrack == false) {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // update playback items, if same playlist and same track
                            if (samePlaylist && sameTrack) {
                                // The current track is stamped STREAMING or PLAYING while the
                                // service plays and PAUSED while it is paused. In any other
                                // service state the continue skips the update and leaves the entry
                                // as set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(cacheKey, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the saved and DOWNLOADED rules run; playback
                    // states are left alone.
                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheKey = item.uri;

                            if (activity.audioCacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                                if (cacheItem.saved) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Same rule as above: keep it saved only for allowCache with
                                        // the file present, and count no change.
                                        continue;
                                    }

                                    activity.audioCacheService.setIsSaved(cacheKey, false);
                                }
                                else {
                                    // Entries that are neither saved nor DOWNLOADED need no change
                                    // and are skipped without setting changed.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setIsSaved(cacheKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The task uses the raw AsyncTask type, so the flag travels back to onPostExecute
            // boxed as an Object.
            return new Boolean(changed);
        }

        // can use UI thread here
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;

            // The redraw is skipped when the task was cancelled, when nothing changed, or when the
            // list view is missing.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
   }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio376512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    private static boolean defaultEnabled = true;
    /**
     * One helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager  layoutManager;
    protected RecyclerView         recyclerView;

    /**
     * Group id of the track-info context entry. It must differ from the other groups
     * onContextItemSelected switches on, 1 to 4 and 11 to 19.
     */
    private static final int TRACK_CONTEXT_MENU = 6;
    private LocalBroadcastManager broadcastManager;
    private ActionTask cacheConnectionTask;
    private MenuItem refreshMenuItem;
    private TextView        timeCurrentView, timeTotalView, trackTitleView;
    /**
     * -1 means not yet resolved. onCreate fills it from the app accent color, and share text
     * passes it to AppColors.getBrandName.
     */
    int listeningToColor = -1;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
     * permission answer; -1 in either means nothing is pending. The action number is also the
     * request code of the storage permission request.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;
    private int controlsBackgroundColor;
    /**
     * Used as a color filter, so 0xDFFFFFFF is white with alpha 0xDF. applyThemeColors replaces
     * it, along with toolbarColor, from the theme.
     */
    private int inactiveIconColor = 0xDFFFFFFF;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Both are taken from the binders in the two ServiceConnections. Either can be null before
     * binding, or when the binder's reference yields null, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private Toast errorToast = null;
    /**
     * The playlist shown in the list. It can be the same object the service holds
     * (onServiceConnected adopts the service's list), and then index and shuffle order changes
     * made on one are seen through the other.
     */
    private Playlist playlist;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private int toolbarColor = 0xDFFFFFFF;

    /**
     * playlistExpandable means the playlist comes from the manager's expansion and is saved to a
     * file. refreshAvailable keeps the refresh menu item, and progressRequested asks for its
     * action view to start once the item exists. All three survive recreation through
     * onSaveInstanceState.
     */
    private boolean playlistExpandable, refreshAvailable, progressRequested;

    /**
     * bindRequested keeps onStart from binding a second time while a connection is pending. onStop
     * unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false, bindRequested = false;

    /**
     * Switches for the optional context menu entries; both populateTrackContextMenuItems and
     * onContextItemSelected check them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * When true, the next service connection or playlist refresh starts track 0 if the service
     * allows it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean showShareAction = true;
    /**
     * Holds the title last set through setTrackTitleText, including the no-track placeholder, so
     * receivers can compare with it without reading the view.
     */
    private String statusText;

    // blinks the current time while playback is paused
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view. timeVisible starts false, so the first tick
            // hides the view, the second shows it, and so on. Nothing happens until
            // setCurrentTimeText has looked the view up.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Only the ticker reads and flips this flag.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played and reset
     * either when the service connects or, if the service is already bound, when
     * refreshPlaylistView runs.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast is kept and reused, so each new message replaces the text of that same toast. Null
     * or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (errorToast == null) {
            errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (errorToast != null) {
            errorToast.setText(message);
            errorToast.show();
        }
    }

    /**
     * False when no service is bound or no playlist exists. Otherwise it asks isSamePlaylist
     * whether the service's list describes this playlist, which does not require the same object.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or for an empty path. The path is mapped through
        // getCachePath before the file is checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Before Android M the write-settings permission comes with installation, so only later
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Shuffle and repeat modes live in this named preference file. List position and player state
     * use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenneTix.molek.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this playlist; in
     * every other case Play is shown. Each button is looked up on first use when it is not cached
     * yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current icon with toolbarColor. SEQUENTIAL and any other value put back
     * the shuffle icon and tint it with inactiveIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and shows the message when it is not empty. When both references are one
     * object, shuffle() runs only once, so the shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
                boolean shuffle = true;

                if (playlist != null && serviceList.isSameInstance(playlist)) {
                    shuffle = false; // already shuffled
                }

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference at once on this thread, so getSavedShuffleMode sees
                // the new mode right away.
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon tinted with toolbarColor. ALL_TRACKS uses the plain
     * icon tinted with toolbarColor, while OFF and any other value use the plain icon tinted with
     * inactiveIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the repeat mode through setRepeatMode rather than a field on its list.
     * The mode is then mirrored into playlist, the indicator and the REPEAT_MODE preference.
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
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot, not in the
     * intent, so the slot is filled before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.zenneTix.molek.Audio376512.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio376512_PlaylistManager.class);

        saveIntent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376512_playlist.json");
        Audio376512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * okListener serves both buttons and tells them apart by its which argument. cancelListener
     * covers dismissal by back press or a touch outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the action and track first, because the permission paths finish later in
     * onRequestPermissionsResult or in the dialog listeners, which read them. The action number is
     * also the permission request code, so 1, 2 and 3 map to ringtone, notification and alarm
     * there too.
     */
    private void startRingtoneAction(final int action, int trackIndex) {
        pendingPermissionCode = action;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first
            // and the permission is requested only after OK; any other answer clears the pending
            // action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio376512.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            action);
            }
        }
    else {
            // Permission is already granted, so the sound is set now and the pending values are
            // cleared.
            switch (action) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone actions from startRingtoneAction. An empty
        // grantResults counts as a denial. The pending values are cleared on every path, including
        // unrelated request codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * accentColor -1 means the color should come from the toolbar_theme attribute; when that
     * attribute resolves to 0, toolbarColor keeps its previous value. The inactive tint defaults
     * to toolbarColor and is replaced by the toolbar theme's accent color when such a theme
     * exists.
     */
    private void applyThemeColors(int accentColor) {
        // bottom toolbar color
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, toolbarTheme));
                toolbarColor = accentColor;
            }
        }
        else {
            toolbarColor = accentColor;
        }

        inactiveIconColor = toolbarColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getAccentColor(ThemeUtils.createThemeContext(this, toolbarTheme),
                    toolbarColor);
        }

        ImageView playIndicator = findViewById(R.id.play);

        if (playIndicator != null) {
            playIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = findViewById(R.id.pause);

        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView currentTime = findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }

        ImageView prevIndicator = findViewById(R.id.prev);

        if (prevIndicator != null) {
            prevIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = findViewById(R.id.next);

        if (nextIndicator != null) {
            nextIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still follow
     * the intended title.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looking the view up here also lets progressTicker start blinking, since its Runnable skips
     * every tick while timeCurrentView is null.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Lower-cases the activity type, giving audio_event.
     */
    private static String getPlaybackEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text: the title, then any artist, album and year inside parentheses, then the
     * URI when the item has one, all wrapped in the listening_to string. Example: title Song,
     * artist A, album B, URI u gives "Song (A, B) u". With no title the URI alone is used, and
     * with neither the inner text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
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

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        // Without an artist but with an album, the album leads and the year
                        // follows after a comma.
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // When the item has a URI it follows the title after one space.
                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Seeds the manager's current playlist with one built from the folder, the saved modes and the
     * class-name id, then asks the manager to fill it from the four resource arrays and save it to
     * the playlist file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and
     * updateRefreshMenuItem starts the refresh action view or defers it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenneTix.molek.Audio376512.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio376512_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Audio376512/playlist_843853_495624_376512";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // onCreate gives the resource-built playlist the same id, so both ways of building produce
        // a playlist with one id.
        builder.playlistId = getClass().getName();
        Audio376512_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILES_RES_ID", R.array.Audio376512_track_files);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio376512_track_titles);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio376512_track_descriptions);
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio376512_track_types);

        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.FILENAME", "Audio376512_playlist.json");
        intent.putExtra("com.zenneTix.molek.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    /**
     * Sets the index on this screen's playlist before the service receives it, and the TRACK_INDEX
     * extra carries the same index with the play action. Returns without playing when the adapter
     * has no item there or no service is bound. When the connection is not bound, bindService is
     * requested with the same intent; otherwise updateServiceState refreshes the controls now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The cast holds because refreshPlaylistView installs only an AudioListAdapter.
        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = a != null ? (AudioItem) a.getItem(index)
                : null;

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent autoPlayIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        autoPlayIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", index);
        startService(autoPlayIntent);
        // Dropping the cached title view makes the next title update look the view up again.
        trackTitleView = null;

        if (serviceBound == false) {
            bindRequested = true;
            bindService(autoPlayIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        else {
            updateServiceState();
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default. valueOf throws for a stored name that is not
     * a ShuffleMode and never returns null, so the fallbacks below run only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * Same scheme as getSavedShuffleMode, using REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity's own preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int start = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (start == -1) { // no visible item
            start = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", start);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Installs the adapter on the first call and afterwards only swaps the playlist in, then
     * restores the saved scroll position. With a playlist and a service, a pending auto-play
     * track, or else a pending refresh start at track 0, is played when the service isStarted or
     * is paused on another playlist. Each pending request is consumed by this one attempt, played
     * or not.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio376512));
        }
        else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();

            if (audioAdapter != null) {
                audioAdapter.updatePlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int start = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(start);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStarted() ||
                    (audioService.isPaused() && serviceMatchesPlaylist == false)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (refreshPending) {
            boolean serviceMatchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStarted() ||
                    (audioService.isPaused() && serviceMatchesPlaylist == false)) {
                playTrack(0);
            }
        }
        else {
            return;
        }

        refreshPending = false;
    }

    /**
     * Stops the blinking and leaves the current time visible. Nothing happens until the time view
     * has been looked up.
     */
    private void showProgressControls() {
        if (progressTicker == null || timeCurrentView == null) {
            return;
        }

        progressTicker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    private void updateRefreshMenuItem() {
        // refreshMenuItem holds the refresh item from onCreateOptionsMenu. While it is null, the
        // request is kept in progressRequested.
        if (refreshMenuItem == null) {
            progressRequested = true;
        }
        else {
            // Expanding the refresh item's action view shows the refresh progress;
            // stopRefreshAnimation collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRequested = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRequested = false;
    }
    
    /**
     * A device counts as phone-capable unless its TelephonyManager reports PHONE_TYPE_NONE; with
     * no manager the answer is true.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager == null) {
            return true;
        }

        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks mounted external storage, a valid item, a non-live track and, for ringtones only,
     * telephony, then hands the item, the playlist folder and the type to SetRingtoneService. Each
     * failed check shows a long toast instead, and notification and alarm sounds are allowed
     * without telephony.
     */
    private void setAsRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null) {
                // unable to do this for a live stream
                if (item.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (isPhoneCapable() == false) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent setAsRingtoneIntent = new Intent(this, SetRingtoneService.class);

                setAsRingtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_ITEM", item);
                setAsRingtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setAsRingtoneIntent.putExtra("com.zenneTix.molek.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setAsRingtoneIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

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
     * Looks the seek bar up again on every call and syncs the whole control strip with the
     * service. While the service plays this playlist it sets maximum, progress and times from the
     * track, starts the once-a-second updates during playback and installs the seek listener;
     * otherwise every control goes back to the no-track state.
     */
    private void updateServiceState() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                int pos;

                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or the title is missing or the placeholder, so a message set
                    // earlier, such as an error, is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    String time;
                    pos = audioService.getPosition();

                    // A value of -1 from getPosition or getDuration means unknown and is shown as
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);
                    duration = audioService.getDuration();

                    if (duration != -1) {
                        time = TimeFormat.format(duration);
                    } else {
                        time = "0:00";
                    }

                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        // One post starts a loop that progressRunnable keeps alive every 1000 ms
                        // while the service plays.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service plays this playlist; setProgress calls from code arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }

                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showProgressControls();

                // With no matching service the list is redrawn so rows drop any playback marking.
                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position and the group id is the action. Groups
        // TRACK_CONTEXT_MENU and 1 to 4 come from populateTrackContextMenuItems; 11 to 19 are
        // further track actions. Every handled group returns true, and unknown groups go to the
        // superclass.
        int position = item.getItemId();

        // -1 cannot be a track position, so such an item is not one of these entries.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_CONTEXT_MENU:
                if (playlist == null) {
                    break;
                }

                // The progress dialog is shown with pendingItem set; preparing that dialog starts
                // the metadata load.
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }

                break;
            case 1:
                if (showRingtoneOption) {
                    // Setting a sound first needs the system write-settings permission. When it is
                    // missing, requestWriteSettingsAction asks for it and onActivityResult carries
                    // on with startRingtoneAction.
                    if (canWriteSettings()) {
                        startRingtoneAction(1, position);
                    }
                    else {
                        requestWriteSettingsAction(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        startRingtoneAction(2, position);
                    } else {
                        requestWriteSettingsAction(2, position);
                    }
                }

                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        startRingtoneAction(3, position);
                    } else {
                        requestWriteSettingsAction(3, position);
                    }
                }

                break;
            case 4:
                if (showShareOption) {
                    String trackTitle;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            trackTitle = getNowPlayingText(selectedItem);

                            // A share with no text falls back to the brand name inside the
                            // listening_to string.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppColors.getBrandName(this, listeningToColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 12:
                // Downloads a downloadable, non-live track without playing it: through the bound
                // cache service, or through a DOWNLOAD intent with AUTOPLAY false when it is not
                // bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    boolean cacheable = selectedItem != null && selectedItem.isDownloadable();

                    if (cacheable && selectedItem.trackType.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.zenneTix.molek.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.zenneTix.molek.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 19:
                // Deletes the track's cached file through the bound cache service, or through a
                // DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.zenneTix.molek.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.zenneTix.molek.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 11:
                // Downloads a downloadable, non-live track and queues it for playing. Two
                // PendingIntents are built: one that reloads the playlist file, placed inside the
                // play intent, and the play intent itself, which goes to the cache service with
                // the download.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    boolean cacheable = selectedItem != null && selectedItem.isDownloadable();

                    if (cacheable && selectedItem.trackType.isLive() == false) {
                        PendingIntent pIntent;
                        int id;
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        String url = selectedItem.uri;

                        id = IdGenerator.nextId();
                        Intent startIntent = new Intent("com.zenneTix.molek.audio.action.PLAY", null, this,
                                AudioService.class);
                        startIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }

                        startIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio376512_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.zenneTix.molek.extra.TITLE", title);
                        }

                        Intent loadInt = Audio376512_PlaylistManager.createLoadIntent(this, "Audio376512_playlist.json");

                        pIntent = PendingIntent.getService(
                                this,
                                IdGenerator.nextId(),
                                loadInt,
                                0);

                        startIntent.putExtra("com.zenneTix.molek.extra.PLAYLIST_LOAD_INTENT",
                                pIntent);
                        pIntent = PendingIntent.getService(this, id, startIntent, 0);

                        // Without a PendingIntent the download is not started and the user sees an
                        // error toast.
                        if (pIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            break;
                        }

                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(url, false, true, pIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.zenneTix.molek.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.zenneTix.molek.extra.FROM_URI", url);
                            cacheIntent.putExtra("com.zenneTix.molek.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenneTix.molek.extra.AUTOPLAY_INTENT", pIntent);
                            startService(cacheIntent);
                        }

                        getPlaybackEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 17:
                // Stop applies only when the row is the current track of the playlist the service
                // holds; any other row is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 16:
                // Pause follows the same rule as stop: only the service's current track in this
                // playlist can be paused from its row.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups simply play the chosen row.
                playTrack(position);
                getPlaybackEventName();
                getActivityTitleForAnalytics();
                break;
            case 18:
                // Resets the track's stored progress to 0; for the service's current track in this
                // playlist it also seeks playback to 0. The list is redrawn only when something
                // was reset.
                boolean changed = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();

                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // -1 leaves the controls' background unchanged. An accentColor of -1 goes on to
        // applyThemeColors, which then takes the color from the toolbar theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, which
     * onActivityResult checks. Cancel, or dismissing the dialog, clears the pending action.
     */
    private void requestWriteSettingsAction(final int action, int index) {
        pendingPermissionCode = action;
        pendingPermissionTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenneTix.molek"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        Intent serviceIntent;

        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                serviceIntent.putExtra("com.zenneTix.molek.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getPlaybackEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter a = recyclerView.getAdapter();

                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getSavedShuffleMode();

            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem controlItem =
                        shuffleMenu.findItem(
                                getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);

                if (controlItem != null) {
                    controlItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem controlItem = repeatMenu.findItem(itemId);

                if (controlItem != null) {
                    controlItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share:
                // With a loaded track the share text is the service's now-playing text plus the
                // current URI; otherwise the playlist's current item is described. With nothing at
                // all, the brand name goes inside the listening_to string.
                String nowPlaying = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppColors.getBrandName(this, listeningToColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved first, because expansion replaces the playlist and
                // refreshPlaylistView scrolls back to the saved row.
                savePlaybackState();
                expandPlaylist();
                getPlaybackEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    startRingtoneAction(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Copies the service position into the seek bar and time, then reposts itself after 1000 ms
     * while the service plays, so the loop ends once playback stops or either reference is gone. A
     * position of -1 is passed to setProgress, which clamps it to 0, and the time shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * On connect it syncs the controls, restarts blinking for a paused track and reconciles
     * playlists. A service with no or an empty list gets this playlist; a service already holding
     * the same playlist makes this screen adopt the service's object. Pending auto-play or refresh
     * starts run after that.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through reference, and get() can yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updateServiceState();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();

                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    else if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's object makes both sides share one index and
                        // order, which setShuffleMode and attachPlaylistToService detect with
                        // isSameInstance.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (audioAdapter != null) {
                            audioAdapter.updatePlaylist(serviceList);
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On each connection the cache service opens the shared cache file and is given this screen's
     * own cache file through mergeAndDelete. A CacheSyncTask starts only after both file calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio376512_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio376512.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio376512_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given inside the music_controls layout rather than replacing it.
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

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToColor == -1) {
            listeningToColor = AppColors.getAccentColor(this);
        }

        boolean trackInfoActive;

        // A restored pendingItem means a metadata load was cut short, so trackInfoActive is forced
        // true and the playlist below is loaded with a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoActive = true;
            }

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

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built directly from the resource arrays. While the manager is loading or
        // expanding, its broadcast will deliver the result, so only the flags and the refresh
        // action view are set up.
        if (!Audio376512_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio376512_track_types,
                    R.array.Audio376512_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio376512/playlist_843853_495624_376512";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio376512_track_files,
                        R.array.Audio376512_track_titles,
                        R.array.Audio376512_track_descriptions,
                        R.array.Audio376512_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without a saved bundle the flags were not restored, so they are worked out from the
            // resources.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio376512_track_types, R.array.Audio376512_track_files);
            }

            if (Audio376512_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme; onToolbarSwatchReady
        // can apply another later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A metadata load still running is cancelled, and the pending item and service reference
        // are dropped before the superclass tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView  = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog loadingProgressDialog = new ProgressDialog(this);

                loadingProgressDialog.setMessage(getString(R.string.getting_track_info));
                loadingProgressDialog.setIndeterminate(true);
                loadingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the running load, clears the request and removes the
                        // progress dialog; with no task running nothing further happens.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = loadingProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not marked as showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title falls back to the no-title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                {
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView labelView = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (labelView != null) {
                            labelView.setText(trackInfoArtist);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View headingView = trackInfoView.findViewById(R.id.album_heading);
                    View lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView labelView = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (labelView != null) {
                            labelView.setText(trackInfoAlbum);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View headingView = trackInfoView.findViewById(R.id.year_heading);
                    View lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView labelView = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (labelView != null) {
                            labelView.setText(trackInfoYear);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView labelView = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (labelView != null) {
                            labelView.setText(trackInfoShoutcast);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View headingView = trackInfoView.findViewById(R.id.description_heading);
                    View lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView labelView =
                            trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (labelView != null) {
                            labelView.setText(trackInfoDescription);
                            labelView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the restored
                                // offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item the progress dialog removes itself on a later main-thread
                // turn rather than during its own preparation.
                if (pendingItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                    break;
                }

                final AudioItem item = pendingItem;

                // Live streams fetch HTML status info unless this URI failed before, in which case
                // the info dialog opens at once with no stream data.
                if (item.trackType.isLive()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }

                    pendingItem = item;
                    LoadTask.LoadAdapter adapter = new LoadTask.LoadAdapter() {
                        @Override
                        public void onComplete(Object newTrackInfo) {
                            showTrackInfo(item, newTrackInfo != null ? (ShoutcastInfo) newTrackInfo : ShoutcastInfo.empty());
                        }

                        @Override
                        public void onError(String message) {
                            // Remembering the failed URL is what isNewHtml checks the next
                            // time.
                            lastBadHtml = item.uri;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    HtmlLoadTask task = new HtmlLoadTask(adapter);
                    // currentTask is set before execute so the progress dialog's cancel can stop
                    // the load.
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                    break;
                }

                pendingItem = item;
                LoadTask.LoadAdapter adapter = new LoadTask.LoadAdapter() {
                    @Override
                    public void onComplete(Object result) {
                        final TrackInfo metadata = (TrackInfo) result;
                        // A null TrackInfo falls back to the plain info dialog through
                        // showTrackInfo. Otherwise the metadata fills the dialog, and the item
                        // title is used only when the metadata has none.
                        if (metadata == null) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        currentTask = null;
                        pendingItem = null;

                        if (mainHandler == null) {
                            return;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                        ? metadata.title : item.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };

                // Assets are opened inside the playlist folder when one is set: folder F and uri
                // t.mp3 give F/t.mp3.
                if (item.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(adapter);
                    currentTask = task;

                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Any other non-live item has its metadata read by RemoteInfoTask from its
                    // URI.
                    RemoteInfoTask task = new RemoteInfoTask(adapter);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                }

                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.zenneTix.molek.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is bound again only after
            // onStop has reset bindRequested.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenneTix.molek.Audio376512.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable != false && Audio376512_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        // List position and player state are saved on every pause, so refreshPlaylistView can
        // restore the list position later.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // trackInfoScrollY takes the dialog's current scroll offset and is saved in the
                // same step.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY
                        = scrollView.getScrollY());
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio376512_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);

            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRequested) {
                updateRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
}
