/*
 * Keeps an ordered list of AudioItems with a current index and, for shuffle mode, a lazily built
 * permutation of the indexes; advance and previous step through either order and wrap at both
 * ends. PlaylistBuilder turns a screen's resource arrays into tracks as they stand.
 * PlaylistExpander replaces each .m3u or .pls entry with the tracks fetched from it and yields
 * nothing if any fetch fails. PlaylistFile writes a playlist with its metadata to an app-private
 * JSON file and reads it back, tracking a state that a cancellation from another thread freezes.
 * readText is the UTF-8 stream reader they all share.
 */
package com.zenneTix.molek;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the play order and the repeat and shuffle
 * modes. A playlist is known by its id (the screen's class name) and its asset folder.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpansionMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    /**
     * One generator is shared by all playlists. reset() replaces it, which affects only the orders
     * made afterwards and leaves existing orders as they are.
     */
    private static Random random = new Random();

    /** the screen's class name */
    public String playlistId;
    /** the asset sub-folder that asset tracks are read from */
    public String folder;

    public String description;
    public String creator;
    public String icon;
    public String category;
    public String language;
    public String location;
    public String info;
    /** the resource arrays the playlist was expanded from */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor is used as is; build() hands in a fresh copy, so later
     * builder changes do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * Holds either -1 for no track or an index into items. setCurrentIndex maps out-of-range
     * values to -1, and advance and previous wrap modulo the size.
     */
    private int currentIndex = -1;
    /** the play order while shuffling: a permutation of the track indexes */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Starts a new random sequence for the shuffled play orders made from now on.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * True when any track type in the arrays is a playlist file, which must be fetched and
     * expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Walks only the common length of the two arrays, and an empty file entry never counts. A
        // type name that is not a TrackType constant makes trackType throw
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (trackType(types[i]).needsExpansion() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same logical playlist: the same id and folder, whatever its tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists without an id and folder
        // match.
        return other != null
                && TextUtils.equals(playlistId, other.playlistId)
                && TextUtils.equals(folder, other.folder);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // For example, with 3 tracks an index of 2 stays 2, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps the answer false for an index of -1, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * A track can be played when it is in the list and has a uri to open.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUri();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that AudioItem.areSameTrack matches, or -1 when none does.
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first exact uri match. TextUtils.equals lets a null uri match a track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The current track comes first, so it goes on playing and the
     * others follow in random order.
     */
    public void shuffle() {
        // Shuffles the identity permutation with a Fisher–Yates shuffle: each step swaps position
        // i with a random position from 0 to i, so every order is equally likely.
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // order already has its new length n here, so positionInOrder does not call shuffle again.
        // Example: the order [2, 0, 1] with track 1 current gives at = 2, and the swap then yields
        // [1, 0, 2]. With no current track at is -1 and the order stays as shuffled.
        int at = positionInOrder();
        if (at > 0) {
            order[at] = order[0];
            order[0] = currentIndex;
        }
    }

    /**
     * Moves to the next track in play order, from the last one back to the first.
     */
    public void advance(AdvanceReason reason) {
        int n = items.size();
        // An empty list leaves the index alone, which also keeps the modulo below from dividing by
        // zero.
        if (n == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Java evaluates order() before positionInOrder(), so a rebuild for a changed size
            // happens first. Example: in the order [1, 0, 2] track 2 is at position 2, and (2 + 1)
            // % 3 = 0 picks track 1. With no current track the position is -1, which leads to
            // order[0].
            currentIndex = order()[(positionInOrder() + 1) % n];
        } else {
            // From -1 this gives 0, the first track, and from the last index n - 1 it wraps to 0.
            currentIndex = (currentIndex + 1) % n;
        }
    }

    /**
     * Moves to the track before the current one in play order, from the first one to the last.
     */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int at = positionInOrder();
            // A position of 0, or -1 when no track is current, wraps to the last entry of the
            // order.
            currentIndex = order()[at <= 0 ? n - 1 : at - 1];
        } else {
            // Example with 4 tracks: index 0 or -1 goes to 3, and index 2 goes to 1.
            currentIndex = currentIndex <= 0 ? n - 1 : currentIndex - 1;
        }
    }

    /**
     * True when the current track is the last one in play order.
     */
    boolean isLastTrack() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Reading the position may rebuild a missing or stale order, and a rebuild moves the
            // current track to the front.
            return n > 0 && positionInOrder() == n - 1;
        }
        return currentIndex == n - 1;
    }

    private int[] order() {
        // The order is built on first use and rebuilt whenever the track count no longer matches
        // the permutation's length; shuffle() also rebuilds it directly.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Gives the position of currentIndex in the play order, or -1 when no track is current.
     */
    private int positionInOrder() {
        int[] o = order();
        for (int i = 0; i < o.length; i++) {
            if (o[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private static AudioItem.TrackType trackType(String name) {
        // Trims the name and upper-cases it with Locale.US, so the match does not depend on the
        // device's language; " live " becomes LIVE. An unknown or empty name throws
        // IllegalArgumentException from valueOf.
        return AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.US));
    }

    private static String entry(String[] array, int i) {
        // A missing or short array yields an empty string, so short title and description arrays
        // give blank fields. In a type array the empty name then makes trackType throw.
        return array != null && i < array.length ? array[i] : "";
    }

    /**
     * Builds a playlist, for example from the screen's resource arrays.
     */
    public static class PlaylistBuilder {
        public String folder;
        public String playlistId;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Package-private so that PlaylistExpander appends its fetched tracks to the same list
         * that build() copies.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        PlaylistBuilder() {
        }

        /**
         * Adds a track for each entry of the arrays, as it stands: playlist files are not
         * fetched.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            // The files array sets the track count, and each track takes the entry at the same
            // index from the other arrays.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], trackType(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // Copying the list keeps the built playlist apart from tracks added to this builder
            // later. The new playlist starts with index -1 and no shuffle order.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.folder = folder;
            playlist.playlistId = playlistId;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays, fetching each playlist file (.m3u or .pls) over
     * HTTP and putting its entries in its place. Runs on a worker thread; cancel() may be called
     * from another.
     */
    public static class PlaylistExpander extends PlaylistBuilder {
        private static final int TIMEOUT_MILLIS = 15000;

        public String description;
        public String creator;
        public String icon;
        public String category;
        public String language;
        public String location;
        public String info;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * These flags are volatile because expand runs on a worker while isStarted, isRunning and
         * cancel are used from other threads.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /**
         * A playlist file that cannot be fetched fails the whole expansion: build() then gives
         * null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Appends to the builder's items, so a second call adds its tracks after those of the
            // first.
            started = true;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            try {
                // cancelled and failed are checked only between entries, so a fetch under way runs
                // until it ends or hits its timeouts. The first failed fetch stops the loop, and
                // nothing clears failed, so build() returns null from then on.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = trackType(entry(trackTypes, i));
                    if (type.needsExpansion()) {
                        running = true;
                        try {
                            // The playlist file's own title and description become the defaults
                            // for the entries read from it.
                            items.addAll(parse(fetch(files[i]), entry(titles, i), entry(descriptions, i)));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Only IOException is caught here. A bad type name or another runtime
                            // exception leaves expand once the finally block has reset the flags.
                            failed = true;
                        }
                        running = false;
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    }
                }
            } finally {
                // The flags are also reset here, so an exception thrown out of the loop does not
                // leave the expander looking busy.
                running = false;
                started = false;
            }
            return this;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * True while a playlist file is being fetched.
         */
        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * null after a failed or cancelled expansion.
         */
        @Override
        public Playlist build() {
            // A cancelled expander gives null even when every fetch had completed.
            if (failed || cancelled) {
                return null;
            }
            // super.build copies the items. The metadata set on this expander and the arrays
            // passed to expand are then assigned to the result as the same array objects.
            Playlist playlist = super.build();
            playlist.description = description;
            playlist.creator = creator;
            playlist.icon = icon;
            playlist.category = category;
            playlist.language = language;
            playlist.location = location;
            playlist.info = info;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            return playlist;
        }

        private static String fetch(String url) throws IOException {
            // Connecting and reading may each take up to 15 s before a SocketTimeoutException,
            // which is an IOException, ends the fetch.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Any code other than 200 becomes an IOException, so the expansion fails just as
                // it does for a network error.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                return readText(connection.getInputStream());
            } finally {
                // Runs after readText has read the whole body, and releases the connection even
                // when the fetch fails.
                connection.disconnect();
            }
        }

        /**
         * The entries of an .m3u or a .pls file. An entry without its own title takes the
         * playlist file's. Entries that name an audio file are remote files; the rest are
         * streams.
         */
        static List<AudioItem> parse(String text, String title, String description) {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            String[] lines = text.split("\r?\n");
            // A .pls is recognised when its first non-blank text is [playlist], in any case. Every
            // other text, including a bare list of urls, is read as .m3u.
            boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            if (pls) {
                List<String> uris = new ArrayList<String>();
                List<String> names = new ArrayList<String>();
                for (String line : lines) {
                    String lower = line.trim().toLowerCase(Locale.US);
                    // The '=' position comes from the untrimmed line, and the key test uses the
                    // trimmed lower-case copy; the value keeps its original case.
                    int eq = line.indexOf('=');
                    if (eq < 0) {
                        continue;
                    }
                    String value = line.substring(eq + 1).trim();
                    // The text between the key and '=' is the entry number, so File2=... puts its
                    // url at index 1 and Title2=Song puts the name Song at index 1 too. Other
                    // keys, such as NumberOfEntries, are skipped.
                    if (lower.startsWith("file")) {
                        set(uris, lower.substring(4, lower.indexOf('=')), value);
                    } else if (lower.startsWith("title")) {
                        set(names, lower.substring(5, lower.indexOf('=')), value);
                    }
                }
                // A missing number leaves a null hole in uris, which is skipped here. Names are
                // matched to urls by the same number, not by their order in the file.
                for (int i = 0; i < uris.size(); i++) {
                    String uri = uris.get(i);
                    if (uri != null && uri.length() > 0) {
                        String name = i < names.size() ? names.get(i) : null;
                        entries.add(newEntry(uri, name, title, description));
                    }
                }
            } else {
                String name = null;
                for (String line : lines) {
                    line = line.trim();
                    // An #EXTINF line names the next url line with the text after its first comma,
                    // so #EXTINF:120,Artist - Song gives Artist - Song.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        name = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Any other line starting with # is skipped. The name is cleared after
                        // each url, so it never carries over to the next one.
                        entries.add(newEntry(line, name, title, description));
                        name = null;
                    }
                }
            }
            return entries;
        }

        private static void set(List<String> list, String number, String value) {
            try {
                // Numbers count from 1, so "1" goes to index 0. The list is padded with nulls up
                // to the index. A 0 or a negative number gives an index below 0, which adds
                // nothing and is ignored.
                int index = Integer.parseInt(number.trim()) - 1;
                while (list.size() <= index) {
                    list.add(null);
                }
                if (index >= 0) {
                    list.set(index, value);
                }
            } catch (NumberFormatException e) {
                // not a numbered entry
            }
        }

        private static AudioItem newEntry(String uri, String name, String title, String description) {
            String path = uri.toLowerCase(Locale.US);
            int query = path.indexOf('?');
            if (query >= 0) {
                // The query is cut off before the extension test: a path ending in a.MP3?t=1
                // becomes a.mp3 and counts as a file, while a bare host and port is a live stream.
                // The stored uri keeps its original form.
                path = path.substring(0, query);
            }
            boolean file = path.endsWith(".mp3") || path.endsWith(".ogg") || path.endsWith(".m4a")
                    || path.endsWith(".aac") || path.endsWith(".wav") || path.endsWith(".flac");
            // An entry with no name of its own, or an empty one, falls back to the playlist file's
            // title.
            return new AudioItem(name != null && name.length() > 0 ? name : title, description, uri,
                    file ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.LIVE);
        }
    }

    /**
     * A playlist stored as JSON in an app-private file, with the time it was saved. load and save
     * run on a worker thread; loadState may be set to CANCELLED from another.
     */
    public static class PlaylistFile {
        public enum LoadState {
            IDLE,
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile so that another thread can set CANCELLED directly; setState never
         * replaces that value afterwards.
         */
        public volatile LoadState loadState = LoadState.IDLE;
        /** when the playlist was saved, in milliseconds since the epoch */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it cannot be
         * read. A cancellation during the load leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // The states run STARTED, RUNNING, then DONE or FAILED, unless a cancellation freezes
            // them.
            setState(LoadState.STARTED);
            String text;
            try {
                text = readText(context.openFileInput(filename));
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
            setState(LoadState.RUNNING);
            // Cancellation is checked once, after the read. A cancel during the JSON parse below
            // still stores the playlist, but the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // The timestamp is assigned before the playlist is read, so a failure in fromJson
                // leaves the new timestamp beside the previous playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            setState(LoadState.DONE);
        }

        /**
         * The loaded playlist, or null when none was loaded.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.STARTED);
            String text;
            try {
                // The stamp is taken before serializing, so it records the moment of this save
                // even though the write comes later.
                timestamp = System.currentTimeMillis();
                // Expects the playlist given to the constructor, because toJson reads its items
                // directly.
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlist", toJson(playlist))
                        .toString();
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Unable to write playlist " + filename, e);
            }
            setState(LoadState.RUNNING);
            // MODE_PRIVATE replaces any existing file of that name. The bytes are written as UTF-8
            // to match readText.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } finally {
                // The stream is closed whether or not the write succeeded.
                out.close();
            }
            setState(LoadState.DONE);
        }

        public boolean isStarted() {
            return loadState == LoadState.STARTED;
        }

        public boolean isRunning() {
            return loadState == LoadState.RUNNING;
        }

        public boolean isFailed() {
            return loadState == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * A cancellation stays: no later step overwrites it.
         */
        private synchronized void setState(LoadState state) {
            // Synchronized so that, between calls of setState, the check and the write happen
            // together.
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        /**
         * Android's JSONObject.put drops a key whose value is null, so null fields and arrays are
         * absent from the file, and string() or strings() read them back as null. Enums are stored
         * by name() and read back with valueOf.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("uri", item.uri)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("genre", item.genre)
                        .put("trackType", item.trackType.name()));
            }
            // The shuffle order is not stored; after loading it is rebuilt on first use.
            return new JSONObject()
                    .put("playlistId", p.playlistId)
                    .put("folder", p.folder)
                    .put("description", p.description)
                    .put("creator", p.creator)
                    .put("icon", p.icon)
                    .put("category", p.category)
                    .put("language", p.language)
                    .put("location", p.location)
                    .put("info", p.info)
                    .put("files", toJson(p.files))
                    .put("titles", toJson(p.titles))
                    .put("descriptions", toJson(p.descriptions))
                    .put("trackTypes", toJson(p.trackTypes))
                    .put("repeatMode", p.repeatMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, trackType, repeatMode, shuffleMode and currentIndex are required. A missing
            // one throws JSONException, which load turns into an IOException.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(t, "title"), string(t, "description"), string(t, "uri"),
                        AudioItem.TrackType.valueOf(t.getString("trackType")));
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.year = string(t, "year");
                item.genre = string(t, "genre");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.playlistId = string(json, "playlistId");
            p.folder = string(json, "folder");
            p.description = string(json, "description");
            p.creator = string(json, "creator");
            p.icon = string(json, "icon");
            p.category = string(json, "category");
            p.language = string(json, "language");
            p.location = string(json, "location");
            p.info = string(json, "info");
            p.files = strings(json, "files");
            p.titles = strings(json, "titles");
            p.descriptions = strings(json, "descriptions");
            p.trackTypes = strings(json, "trackTypes");
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            // Goes through setCurrentIndex, so an index beyond the stored tracks becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        private static JSONArray toJson(String[] array) {
            if (array == null) {
                // Returning null here makes put drop the key, so strings() gives null again on
                // load.
                return null;
            }
            JSONArray json = new JSONArray();
            for (String s : array) {
                json.put(s);
            }
            return json;
        }

        private static String string(JSONObject json, String name) {
            // isNull is true both for a missing key and for a JSON null, and either gives null;
            // any other value comes back in its string form.
            return json.isNull(name) ? null : json.optString(name);
        }

        private static String[] strings(JSONObject json, String name) throws JSONException {
            JSONArray array = json.optJSONArray(name);
            if (array == null) {
                return null;
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks and decodes it as UTF-8. The stream is
     * always closed, even when reading fails.
     */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
