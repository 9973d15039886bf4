package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, and the shuffle and repeat modes that decide which track
 * comes next. The activity, the audio service and the playlist manager hand the same instance
 * around, all on the main thread except the manager's worker.
 */
public class Playlist {

    /** The order in which the tracks are played. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** What happens after the last track, or at the end of a track. */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: the user asked, or the track ended. */
    public enum AdvanceType { MANUAL, END_OF_TRACK }

    /** How the playlist came about. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    private static final Random random = new Random();

    public String id, title, description, author, category, language, path, name, folder, source,
            ownerClassName;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the playlist was built from its source; kept through saving and loading. */
    public long timestamp;
    public List<AudioItem> items;
    /** A permutation of the item indexes; the play order while shuffling. */
    public List<Integer> shuffleOrder;
    /** The player's state, kept up to date by the audio service; not saved. */
    public AudioService.State playerState = AudioService.State.Stopped;

    /** The index of the current item, or -1 if there is none. */
    private int currentIndex = -1;

    public Playlist() {
    }

    /**
     * Builds a playlist from a loaded store.
     *
     * @param store The store after a successful load.
     * @param context The context of the caller; the store already holds everything.
     */
    public Playlist(PlaylistStore store, Context context) {
        if (store.playlist != null) {
            copyFrom(store.playlist);
        }
        timestamp = store.timestamp;
    }

    private void copyFrom(Playlist p) {
        id = p.id;
        title = p.title;
        description = p.description;
        author = p.author;
        category = p.category;
        language = p.language;
        path = p.path;
        name = p.name;
        folder = p.folder;
        source = p.source;
        ownerClassName = p.ownerClassName;
        loadMode = p.loadMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        timestamp = p.timestamp;
        items = p.items != null ? new ArrayList<>(p.items) : null;
        shuffleOrder = p.shuffleOrder != null ? new ArrayList<>(p.shuffleOrder) : null;
        currentIndex = p.currentIndex;
    }

    /**
     * @return The number of items.
     */
    public int size() {
        return items != null ? items.size() : 0;
    }

    /**
     * @return The item at the index, or null if the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return The uri of the item at the index, or null if the index is not valid.
     */
    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return The index of the current item, or -1 if there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes the item at the index the current one. -1 clears the current item; any other index
     * outside the list leaves the current item as it is.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /**
     * @return true if the index names an item.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * @return true if the index names the current item.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex && isValidIndex(index);
    }

    /**
     * @return The current item, or null if there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. With no current track the first track in play order
     * becomes current. At the end of a track with repeat ONE_TRACK the track stays current. After
     * the last track only repeat ALL_TRACKS goes on, with the first one.
     *
     * @param advanceType Why the player moves on.
     *
     * @return false, with the current track unchanged, when there is no track to go to.
     */
    public boolean next(AdvanceType advanceType) {
        final int size = size();
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. With no current track the first track in play
     * order becomes current. Before the first track only repeat ALL_TRACKS goes on, with the last
     * one.
     *
     * @return false, with the current track unchanged, when there is no track to go to.
     */
    public boolean previous() {
        final int size = size();
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = trackAt(0);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** @return The play-order position of an item index. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        ensureShuffleOrder();
        return shuffleOrder.indexOf(index);
    }

    /** @return The item index at a play-order position. */
    private int trackAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        ensureShuffleOrder();
        return shuffleOrder.get(position);
    }

    /** Shuffles again when the order does not fit the items, e.g. after a new list arrived. */
    private void ensureShuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so that the others
     * follow it.
     */
    public void shuffle() {
        final int size = size();
        final List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Tells whether the other playlist describes this one: the same path and equal items, in the
     * same order. The current track, modes and timestamps may differ.
     *
     * @param other The other playlist, or null.
     *
     * @return false for null.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this
                || ObjectUtils.equal(path, other.path) && ObjectUtils.equal(items, other.items));
    }

    /**
     * @return true if the app's playlists go through the playlist manager (loaded, expanded and
     *         saved there) rather than being built in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Playlists are shared between the activity and the audio service without locks, so they are
     * changed on the main thread only.
     *
     * @throws IllegalStateException when called on another thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * Writes a playlist to a file of the app and reads it back, as JSON: the playlist's texts,
     * modes, current index, timestamp, shuffle order and items.
     */
    public static class PlaylistStore {

        /** Where the store is; CANCELLED may be set from another thread at any time. */
        public enum StoreState { PENDING, LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** The timestamp of the stored playlist, which tells its age. */
        public long timestamp;
        private Playlist playlist;

        /**
         * A store to load into.
         */
        public PlaylistStore() {
        }

        /**
         * A store to save the playlist with.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        /**
         * @return true if the store was cancelled.
         */
        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Writes the playlist as UTF-8 JSON.
         *
         * @throws IOException when writing fails.
         */
        public void save(DataOutputStream out) throws IOException {
            try {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        /**
         * Reads the playlist from a file of the app.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a stored playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                }
                fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
            } catch (JSONException | IllegalArgumentException ex) {
                fail();
                throw new IOException(ex);
            } catch (IOException ex) {
                fail();
                throw ex;
            }
            synchronized (this) {
                if (state == StoreState.LOADING) {
                    state = StoreState.COMPLETED;
                }
            }
        }

        private synchronized void fail() {
            if (state != StoreState.CANCELLED) {
                state = StoreState.FAILED;
            }
        }

        private JSONObject toJson() throws JSONException {
            final Playlist p = playlist;
            final JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("category", p.category);
            json.put("language", p.language);
            json.put("path", p.path);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("source", p.source);
            json.put("ownerClassName", p.ownerClassName);
            json.put("loadMode", p.loadMode != null ? p.loadMode.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            json.put("timestamp", timestamp);
            json.put("currentIndex", p.currentIndex);
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            if (p.items != null) {
                final JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    final JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type != null ? item.type.name() : null);
                    array.put(o);
                }
                json.put("items", array);
            }
            return json;
        }

        private void fromJson(JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = text(json, "id");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.category = text(json, "category");
            p.language = text(json, "language");
            p.path = text(json, "path");
            p.name = text(json, "name");
            p.folder = text(json, "folder");
            p.source = text(json, "source");
            p.ownerClassName = text(json, "ownerClassName");
            final String loadMode = text(json, "loadMode");
            p.loadMode = loadMode != null ? LoadMode.valueOf(loadMode) : null;
            final String shuffleMode = text(json, "shuffleMode");
            p.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
            final String repeatMode = text(json, "repeatMode");
            p.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
            p.timestamp = json.getLong("timestamp");
            if (json.has("shuffleOrder")) {
                final JSONArray array = json.getJSONArray("shuffleOrder");
                p.shuffleOrder = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    p.shuffleOrder.add(array.getInt(i));
                }
            }
            if (json.has("items")) {
                final JSONArray array = json.getJSONArray("items");
                p.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = text(o, "uri");
                    builder.title = text(o, "title");
                    builder.description = text(o, "description");
                    builder.artist = text(o, "artist");
                    builder.album = text(o, "album");
                    builder.year = text(o, "year");
                    final String type = text(o, "type");
                    builder.type = type != null ? AudioItem.Type.valueOf(type) : null;
                    p.items.add(builder.build());
                }
            }
            // set after the items, so that the index is checked against them
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist = p;
            timestamp = p.timestamp;
        }

        /** @return The string under the key, or null when there is none. */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the four track arrays: file, title, description and type of each
     * track. The activity builds one in place or hands an empty one to the playlist manager, which
     * expands it on its worker thread, where a cancel may arrive from the main thread.
     */
    public static class PlaylistExpander {

        /** Where the expander is; CANCELLED may be set from another thread at any time. */
        public enum ExpanderState { PENDING, STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String id, title, description, author, category, language, path, folder,
                ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        /** When the items were built; the built playlist's timestamp. */
        public long createdMillis;

        /**
         * An expander for the app's playlist, with its id and title from the resources. The caller
         * sets the path.
         */
        public PlaylistExpander(Context context) {
            this(context.getString(R.string.playlist_id),
                    context.getString(R.string.Audio133902_activity_title));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Builds the items from the four arrays, as the activity does in place: one item a file,
         * typed by the name in the types array. Arrays that are missing or of different lengths
         * give no items.
         *
         * @return This expander; getPlaylist() then has the result.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                final List<AudioItem> list = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    list.add(builder.build());
                }
                items = list;
            }
            createdMillis = System.currentTimeMillis();
            synchronized (this) {
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.FINISHED;
                }
            }
            return this;
        }

        /**
         * @return The expanded playlist, or null when expand() did not finish or built no items.
         */
        public Playlist getPlaylist() {
            return state == ExpanderState.FINISHED && items != null ? build() : null;
        }

        /**
         * Builds a playlist from the expander's fields as they are. Without a path, the id is the
         * path; without a folder, the path's folder is: the assets of "Audio133902/playlist" are
         * under "Audio133902".
         */
        public Playlist build() {
            final Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.description = description;
            p.author = author;
            p.category = category;
            p.language = language;
            p.path = path != null ? path : id;
            if (folder != null) {
                p.folder = folder;
            } else if (p.path != null && p.path.lastIndexOf('/') > 0) {
                p.folder = p.path.substring(0, p.path.lastIndexOf('/'));
            }
            p.ownerClassName = ownerClassName;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.timestamp = createdMillis;
            p.items = items != null ? new ArrayList<>(items) : null;
            return p;
        }

        /**
         * Cancels the expansion; a running expand() stops before its next item.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * @return true if the expansion was cancelled.
         */
        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
