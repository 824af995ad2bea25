package com.galribex.azanaudiomp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

/**
 * The tracks of one screen with the position and the play order in them. Indices are positions
 * in items; with order SHUFFLE the tracks are played in the order shuffleOrder lists.
 */
public class Playlist {

    public enum LoadMode {
        AUTOMATIC, MANUAL
    }

    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why moveNext is called: MANUAL (the user asked for the next track) always moves on, while
     * TRACK_COMPLETED follows the repeat mode.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_COMPLETED
    }

    // Layout of the playlist data, stored in the playlist file
    private static final int VERSION = 1;

    // Shared by all playlists for their shuffle orders, created by ensureInitialized
    private static Random random;

    public String id;
    // Class name of the component whose resource arrays supply the tracks
    public String source;
    // Asset urls are relative to this folder
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode;
    public PlaylistOrder order;
    public RepeatMode repeatMode;
    public int version;
    // When the tracks were built, in milliseconds since the epoch
    public long lastUpdated;
    public String extra;
    public ArrayList<AudioItem> items;
    // Play order for SHUFFLE: the indices of all items, each once
    public ArrayList<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that playlistFile.load read. The player state is not stored in the file, so it
     * starts as Stopped.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        Playlist loaded = playlistFile.playlist;
        id = loaded.id;
        source = loaded.source;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        loadMode = loaded.loadMode;
        order = loaded.order;
        repeatMode = loaded.repeatMode;
        version = loaded.version;
        lastUpdated = loaded.lastUpdated;
        extra = loaded.extra;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Creates what all playlists share (the random source behind shuffle orders) the first time
     * it is called. Any thread may call it.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the playlist that Audio75084 builds from its resource arrays has a track that
     * needs the network: a remote url or a live stream. Such a playlist is expanded and saved by
     * Audio75084_PlaylistManager; a playlist of bundled tracks is built in place.
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();

        PlaylistBuilder builder = new PlaylistBuilder(context);
        builder.state = PlaylistBuilder.PlaylistBuilderState.FROM_RESOURCES;
        Playlist playlist = builder.addTracks(res.getStringArray(R.array.Audio75084_track_files),
                res.getStringArray(R.array.Audio75084_track_titles),
                res.getStringArray(R.array.Audio75084_track_descriptions),
                res.getStringArray(R.array.Audio75084_track_types)).build();

        if (playlist != null) {
            for (AudioItem item : playlist.items) {
                if (item.isRemote() || item.trackType.isLiveStream()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getTrackCount() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True for the same playlist: same id, owner and folder. Its tracks, settings, play order and
     * position may differ, as they do when the playlist is loaded or expanded again.
     */
    public boolean isSameAs(Playlist other) {
        return other != null
                && ObjectsEquality.equal(id, other.id)
                && ObjectsEquality.equal(ownerClassName, other.ownerClassName)
                && ObjectsEquality.equal(folder, other.folder);
    }

    /**
     * Makes a new random play order of all tracks.
     */
    public void shuffle() {
        ensureInitialized();

        ArrayList<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder, random);
        shuffleOrder = newOrder;
    }

    /**
     * Moves to the next track in the play order. MANUAL always moves and wraps after the last
     * track. TRACK_COMPLETED follows repeatMode: ONE_TRACK stays on the current track, ALL_TRACKS
     * wraps, OFF stops at the end (false, index unchanged). Also false when there are no tracks.
     */
    public boolean moveNext(AdvanceReason reason) {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }

        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the play order, wrapping to the last one. False when there
     * are no tracks.
     */
    public boolean movePrevious() {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }

        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // Position of an index in the play order, -1 for none. A shuffle order that does not fit the
    // tracks is made again.
    private int positionOf(int index) {
        if (order == PlaylistOrder.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != getTrackCount()) {
                shuffle();
            }
            return shuffleOrder.indexOf(index);
        }
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        return order == PlaylistOrder.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put() leaves out a null value, and readJson reads a missing key back as null
        json.put("id", id);
        json.put("source", source);
        json.put("folder", folder);
        json.put("ownerClassName", ownerClassName);
        json.put("loadMode", loadMode != null ? loadMode.name() : null);
        json.put("order", order != null ? order.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("version", version);
        json.put("lastUpdated", lastUpdated);
        json.put("extra", extra);
        json.put("currentIndex", currentIndex);
        if (items != null) {
            JSONArray jsonItems = new JSONArray();
            for (AudioItem item : items) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("url", item.url);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                jsonItem.put("artist", item.artist);
                jsonItem.put("trackType", item.trackType != null ? item.trackType.name() : null);
                jsonItems.put(jsonItem);
            }
            json.put("items", jsonItems);
        }
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    // Throws JSONException for a missing number or a value of the wrong kind, and
    // IllegalArgumentException for a name that is no enum constant.
    private void readJson(JSONObject json) throws JSONException {
        id = getString(json, "id");
        source = getString(json, "source");
        folder = getString(json, "folder");
        ownerClassName = getString(json, "ownerClassName");
        loadMode = getEnum(json, "loadMode", LoadMode.class);
        order = getEnum(json, "order", PlaylistOrder.class);
        repeatMode = getEnum(json, "repeatMode", RepeatMode.class);
        version = json.getInt("version");
        lastUpdated = json.getLong("lastUpdated");
        extra = getString(json, "extra");
        currentIndex = json.getInt("currentIndex");
        if (!json.isNull("items")) {
            JSONArray jsonItems = json.getJSONArray("items");
            items = new ArrayList<>();
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.url = getString(jsonItem, "url");
                item.title = getString(jsonItem, "title");
                item.description = getString(jsonItem, "description");
                item.album = getString(jsonItem, "album");
                item.year = getString(jsonItem, "year");
                item.artist = getString(jsonItem, "artist");
                item.trackType = getEnum(jsonItem, "trackType", AudioItem.TrackType.class);
                items.add(item);
            }
        }
        if (!json.isNull("shuffleOrder")) {
            JSONArray jsonOrder = json.getJSONArray("shuffleOrder");
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < jsonOrder.length(); i++) {
                shuffleOrder.add(jsonOrder.getInt(i));
            }
        }
    }

    private static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private static <T extends Enum<T>> T getEnum(JSONObject json, String key, Class<T> type) throws JSONException {
        return json.isNull(key) ? null : Enum.valueOf(type, json.getString(key));
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types).
     * A file is a name relative to folder for a bundled track, or an http(s) url; a track type is
     * "asset", "remote" or "stream".
     */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderState {
            // Collecting the tracks
            STARTED,
            // Collecting the tracks from the app's resource arrays on the caller's thread
            FROM_RESOURCES,
            BUILDING,
            BUILT,
            CANCELLED,
            // The track arrays did not fit together; build() gives null
            ERROR
        }

        // Read by the thread that cancels while another builds
        public volatile PlaylistBuilderState state = PlaylistBuilderState.STARTED;

        public String source;
        public String folder;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String extra;

        // Null until build() derives it from the owner and the folder
        private String id;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * For a new playlist of the given component: source and owner are its class name.
         */
        public PlaylistBuilder(Context context) {
            source = context.getClass().getName();
            ownerClassName = source;
        }

        /**
         * For a playlist that is built again under its id; the owner is the source.
         */
        public PlaylistBuilder(String id, String source) {
            this.id = id;
            this.source = source;
            ownerClassName = source;
        }

        /**
         * Adds one track per entry of the arrays, which must all have the same length. Arrays of
         * different lengths or an unknown track type put the builder in the ERROR state.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                state = PlaylistBuilderState.ERROR;
                return this;
            }

            for (int i = 0; i < files.length; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = AudioItem.TrackType.fromTypeName(trackTypes[i]);
                if (item.trackType == null) {
                    state = PlaylistBuilderState.ERROR;
                    return this;
                }
                items.add(item);
            }
            return this;
        }

        /**
         * The playlist, or null when the builder failed or was cancelled.
         */
        public Playlist build() {
            if (isCancelled() || state == PlaylistBuilderState.ERROR) {
                return null;
            }
            state = PlaylistBuilderState.BUILDING;

            Playlist playlist = new Playlist();
            // The same owner and folder always give the same id, so a playlist built again is
            // recognised by isSameAs.
            playlist.id = id != null ? id
                    : UUID.nameUUIDFromBytes((ownerClassName + "/" + folder).getBytes(StandardCharsets.UTF_8)).toString();
            playlist.source = source;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.extra = extra;
            playlist.version = VERSION;
            playlist.lastUpdated = System.currentTimeMillis();
            playlist.items = new ArrayList<>(items);

            state = PlaylistBuilderState.BUILT;
            return playlist;
        }

        /**
         * Called from another thread while build() may run: a later build() gives null.
         */
        public void cancel() {
            cancelled = true;
            state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A playlist kept as JSON in a file of the app's private files directory, with the time it
     * was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            LOADING, SAVING, SAVED, CANCELLED, ERROR
        }

        // Set to CANCELLED by another thread while a load runs
        public volatile PlaylistFileState state;
        // When the file was written, in milliseconds since the epoch
        public long timestamp;

        private Playlist playlist;

        /**
         * For loading a file.
         */
        public PlaylistFile() {
            state = PlaylistFileState.LOADING;
        }

        /**
         * For saving the playlist.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file. A cancel stops it early with nothing read. Throws
         * FileNotFoundException when there is no such file, and IOException (state ERROR) when
         * its content is no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }

            try {
                JSONObject json = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.readJson(json);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.ERROR;
                throw new IOException("Damaged playlist file " + filename, e);
            }
        }

        /**
         * Writes the playlist and the time of writing as JSON.
         */
        public void write(DataOutputStream dos) throws IOException {
            try {
                JSONObject json = playlist.toJson();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                dos.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
