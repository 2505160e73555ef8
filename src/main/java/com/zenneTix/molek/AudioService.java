/*
 * Foreground-less service that owns one MediaPlayer and the playlist it plays, answering PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT start intents. A PLAY for a playlist it does not hold sends that
 * playlist's load intent and waits; loaded or expanded playlists arrive through static calls from
 * worker threads and are moved to the main thread before being taken. Each track gets a new
 * MediaPlayer, prepared asynchronously, with the cache consulted first so downloaded files play
 * locally. Every state change is copied into the playlist and sent as a local broadcast.
 */
package com.zenneTix.molek;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer. Asset tracks are opened from the playlist's asset
 * folder, tracks that the download cache holds from their files, and the rest are streamed from
 * their uri. Each change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.zenneTix.molek.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.zenneTix.molek.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.zenneTix.molek.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.zenneTix.molek.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.zenneTix.molek.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.zenneTix.molek.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.zenneTix.molek.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.zenneTix.molek.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenneTix.molek.extra.PLAYLIST_LOAD_INTENT";

    /** the cache map that the screens open */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy, so static calls reach the running service or do
     * nothing.
     */
    private static volatile AudioService instance;

    /** where, in milliseconds, the next prepared track starts */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True when the current track was given a network uri, not a file or asset.
     */
    private boolean streaming;
    /**
     * Set by a PLAY that is waiting for its playlist; takePlaylist clears it before starting that
     * track.
     */
    private boolean autoStart;

    /** a PLAY request for a playlist that is being loaded */
    private String awaitedPlaylistId;
    /**
     * -1 means no index was asked for.
     */
    private int awaitedIndex = -1;
    private String awaitedTitle;

    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so playlists offered from worker threads are taken on the thread
     * that runs the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed can deliver a null intent; it falls through and
        // does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        // Not restarted by the system after being killed; the last command is not redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Called on a playlist manager's worker thread with a playlist it loaded.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        offer(loaded);
    }

    /**
     * Called on a playlist manager's worker thread with a playlist it expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        offer(expanded);
    }

    private static void offer(final Playlist offered) {
        // Read once, so a service destroyed after this line still gets the post but no new
        // instance is mixed in.
        final AudioService service = instance;
        if (service != null && offered != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(offered);
                }
            });
        }
    }

    /**
     * Takes a playlist with tracks when it is the one this service waits for, then plays the
     * awaited track, or when it is the one it plays, keeping the current track.
     */
    private void takePlaylist(Playlist offered) {
        // An empty playlist is never taken, neither as the awaited one nor as a replacement.
        if (offered.size() == 0) {
            return;
        }
        // A PLAY request that was waiting for this playlist wins over replacing the current one.
        if (offered.playlistId != null && offered.playlistId.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            playlist = offered;
            if (autoStart) {
                autoStart = false;
                // The title was saved with the request, so a reordered playlist still finds the
                // track by name.
                play(awaitedIndex, awaitedTitle);
            }
        } else if (playlist != null && playlist != offered && playlist.isSamePlaylist(offered)) {
            // The current track is found in the new object and its index moved over; if it is gone
            // there, the new playlist keeps its own index.
            int index = offered.indexOf(getCurrentItem());
            if (index != -1) {
                offered.setCurrentIndex(index);
            }
            // Carries the player state over, because setState only updates the playlist it holds.
            offered.playerState = state;
            playlist = offered;
        }
    }

    /**
     * A request for another playlist than the one held sends that playlist's load intent and
     * waits for it to be loaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id always plays from the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped, and the held playlist keeps playing.
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                awaitedTitle = title;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The awaited id stays set, so if the playlist arrives anyway it is taken
                    // without starting playback.
                    autoStart = false;
                }
            }
            return;
        }
        play(index, title);
    }

    /**
     * Resumes a paused track when it is the one asked for (or none is), else plays the track at
     * the index from its start. A title that does not match the index is looked up by name.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The title wins over the index when they disagree: index 2 with title "B", where item 2
        // is "A" and item 0 is "B", plays item 0. With no title match, the index is kept.
        if (title != null && (item == null || !title.equals(item.title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // A paused player resumes only for no index or the current one; any other index rebuilds
        // the player and starts the track from the beginning.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first, so its completion or error callbacks cannot arrive for
        // the new track.
        releasePlayer();
        AudioItem item = getCurrentItem();
        // No current track, for example at the end of the list, ends as Stopped with no error
        // broadcast.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset before choosing a source, so an asset track never keeps the previous track's
            // network flag.
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + '/' + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The player has taken the source by the time setDataSource returns, so the
                // descriptor is closed right away.
                asset.close();
            } else {
                String file = getCachedFile(item.uri);
                // Any non-asset track missing from the cache streams from its uri, including live
                // streams and unexpanded playlists.
                streaming = file == null;
                player.setDataSource(streaming ? item.uri : file);
            }
            // Preparing is broadcast before prepareAsync, so screens show the new track while it
            // buffers.
            setState(PlaybackState.Preparing);
            broadcast(new Intent("com.zenneTix.molek.broadcast.TRACK_CHANGED"));
            broadcast(new Intent("com.zenneTix.molek.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("com.zenneTix.molek.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that cannot be opened stops playback; it does not skip to the next track.
            fail(item);
        }
    }

    /**
     * The file the download cache holds for the uri, or null.
     */
    static String getCachedFile(String uri) {
        // Only the cache map registered under the screens' file name is checked; while none is
        // registered every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            // A record can outlive its file; checking the disk falls back to streaming instead of
            // failing on a missing file.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Stops, then puts the error on the title line.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The message names the failing track, or is formatted with "" when none is known.
        broadcast(new Intent("com.zenneTix.molek.broadcast.ERROR")
                .putExtra("com.zenneTix.molek.extra.ERROR_MESSAGE",
                        getString(R.string.error_unable_to_play, item != null ? item.title : "")));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Cleared whether or not it was used, so only the track prepared next after it is set
        // starts at that position.
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track repeats under ONE_TRACK; the last one in play order stops under OFF and
     * goes on to the first under ALL_TRACKS.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            playCurrent();
        } else if (playlist == null || mode == Playlist.RepeatMode.OFF && playlist.isLastTrack()) {
            stop();
        } else {
            // Completion uses the same advance reason as the NEXT button.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move to the next track.
        return true;
    }

    private void pause() {
        // Pause while Preparing or Stopped is ignored, so a pause sent during buffering does not
        // stick.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy in step, so whoever reads the playlist sees the player's
            // state without asking the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent("com.zenneTix.molek.broadcast.STATE_CHANGED")
                .putExtra("com.zenneTix.molek.extra.STATE", newState.name())
                .putExtra("com.zenneTix.molek.extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Receivers that register with a category filter need the default category on every
        // broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player; the current MediaPlayer keeps playing
        // its track.
        this.playlist = playlist;
    }

    /**
     * false drops a play request that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The current track's title while one is loaded or preparing, else "".
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Empty while Stopped even when a current track exists, so a stopped player shows no
        // now-playing text.
        return state != PlaybackState.Stopped && item != null && item.title != null ? item.title : "";
    }

    public boolean isTrackLoaded() {
        // A preparing player does not count, so position and duration read -1 until playback
        // starts.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * In milliseconds; -1 while no track is loaded.
     */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while no track is loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            // Ignored until the track is loaded; before that, set startPosition instead.
            player.seekTo(position);
            broadcast(new Intent("com.zenneTix.molek.broadcast.POSITION_CHANGED")
                    .putExtra("com.zenneTix.molek.extra.SEEK_POSITION", position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * Started as a MediaPlayer is: playing.
     */
    public boolean isStarted() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the current track comes from the network rather than a file.
     */
    public boolean isStreaming() {
        // Reads false once stopped, even though the flag keeps the last track's value until the
        // next track starts.
        return streaming && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as OFF and SEQUENTIAL, the defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored with no playlist; the mode lives in the playlist, so a new playlist brings its
        // own.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        // The action getters let callers build start intents without the private constants.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
