package com.obmerel.ranatbasem;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, stepped through by next() and previous()
 * following the shuffle and repeat modes. A playlist is built from resources by a
 * {@link PlaylistExpander}, or read from a playlist file by a {@link PlaylistLoader}.
 */
public class Playlist {

    /** What happens at the end of a track or of the list */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether next and previous follow the list order or shuffleOrder */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether the player moves on by itself when a track ends */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the player asks for the next track */
    public enum AdvanceReason {
        /** The user asked for it */
        MANUAL,
        /** The track played to its end */
        COMPLETED
    }

    // Shared source of randomness for shuffle(), created by ensureInitialized()
    private static Random random;

    public String id;
    // The assets subfolder holding the playlist's asset tracks
    public String folder;
    public String name;
    public String title;
    public String description;
    public String category;
    public String mode;
    // Class name of the screen that owns the playlist
    public String ownerClassName;
    public PlaylistExpander.Source source;
    public AdvanceMode advanceMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items = new ArrayList<>();
    // The order of item indices that next and previous follow while SHUFFLE
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * When the playlist was made, that is expanded from resources, in ms since the epoch. The
     * playlist file stores it, and a loaded playlist keeps it, so re-saving a loaded playlist
     * does not make it fresh again.
     */
    long loadedAtMillis;

    // Index into items of the current track, or -1
    private int currentIndex = -1;

    /**
     * Used by the expander and the loader.
     */
    private Playlist() {
    }

    /**
     * Takes the playlist that the loader read from a file.
     * @param loader A loader whose load() succeeded
     * @param context The context of the caller (not needed to take the data)
     */
    public Playlist(PlaylistLoader loader, Context context) {
        final Playlist data = loader.playlist;
        id = data.id;
        folder = data.folder;
        name = data.name;
        title = data.title;
        description = data.description;
        category = data.category;
        mode = data.mode;
        ownerClassName = data.ownerClassName;
        source = data.source;
        advanceMode = data.advanceMode;
        shuffleMode = data.shuffleMode;
        repeatMode = data.repeatMode;
        items = data.items;
        shuffleOrder = data.shuffleOrder;
        loadedAtMillis = loader.loadedAtMillis;
        loader.playlist = null;
    }

    /**
     * Whether the playlist file that the screen loads and saves,
     * &lt;activity class name&gt;_playlist.json, exists in the files directory.
     * @param activity The screen
     * @return true if the file exists.
     */
    public static boolean hasPlaylistFile(Context activity) {
        final String filename = activity.getClass().getSimpleName() + "_playlist.json";
        return new File(activity.getFilesDir(), filename).exists();
    }

    /**
     * Creates the shared state of this class, if not done yet.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * @return The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return The uri of the item at index, or null for an invalid index.
     */
    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return The current index, or -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * Sets the current index. An invalid index leaves no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == getCurrentIndex());
    }

    /**
     * @return The current item, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Whether other is the same playlist, that is one with the same id.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new random shuffleOrder over all item indices.
     */
    public void shuffle() {
        ensureInitialized();
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track. A track that COMPLETED under ONE_TRACK stays current. Otherwise
     * the index moves one step on, through shuffleOrder while SHUFFLE; past the last track
     * ALL_TRACKS wraps to the first. With no current track, the first one becomes current.
     * @param reason Why the next track is wanted
     * @return false, with the index unchanged, at the end of the list or for an empty list.
     */
    public boolean next(AdvanceReason reason) {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        if (getCurrentIndex() == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track, the mirror of next(MANUAL): before the first track
     * ALL_TRACKS wraps to the last; with no current track, the last one becomes current.
     * @return false, with the index unchanged, at the start of the list or for an empty list.
     */
    public boolean previous() {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        if (getCurrentIndex() == -1) {
            currentIndex = indexAt(count - 1);
            return true;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    // Whether steps follow shuffleOrder: SHUFFLE with an order covering every item
    private boolean isShuffled() {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null)
                && (shuffleOrder.size() == items.size());
    }

    // The item index at the given step position
    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    // The step position of the given item index
    private int positionOf(int index) {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Builds a playlist from the resource string arrays of its tracks.
     */
    public static class PlaylistExpander {

        /** Where a playlist's tracks come from */
        public enum Source { RESOURCES, FILE }

        /** PENDING until build() runs, ACTIVE while it runs, then COMPLETE or CANCELLED */
        public enum ExpanderState { PENDING, ACTIVE, COMPLETE, CANCELLED }

        public String id;
        public String folder;
        public String name;
        public String description;
        public String category;
        public String mode;
        public String ownerClassName;
        public Source source;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;

        // The track arrays: file (asset name or URL), title, description, TrackType name
        private String[] files, titles, descriptions, trackTypes;

        /**
         * The folder is the activity's class name: the assets subfolder holding its tracks.
         * @param activity The screen that owns the playlist
         */
        public PlaylistExpander(Context activity) {
            folder = activity.getClass().getSimpleName();
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Sets the tracks, one per file; the other arrays hold the same track at the same index.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        /**
         * Sets the tracks from resource arrays, and RESOURCES as the source.
         * @return This expander, to call build() on
         */
        public PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setTracks(files, titles, descriptions, trackTypes);
            source = Source.RESOURCES;
            return this;
        }

        /**
         * Builds the playlist, with no tracks if none were set, and a random shuffleOrder.
         * @return The playlist, or null if cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.ACTIVE;
            final Playlist result = new Playlist();
            result.id = id;
            result.folder = folder;
            result.name = name;
            result.title = name;
            result.description = description;
            result.category = category;
            result.mode = mode;
            result.ownerClassName = ownerClassName;
            result.source = source;
            result.advanceMode = advanceMode;
            result.shuffleMode = shuffleMode;
            result.repeatMode = repeatMode;
            result.loadedAtMillis = System.currentTimeMillis();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Stop early once cancelled
                    if (isCancelled()) {
                        return null;
                    }
                    result.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            AudioItem.TrackType.valueOf(trackTypes[i])));
                }
            }
            result.shuffle();
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.COMPLETE;
            return result;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return (state == ExpanderState.CANCELLED);
        }
    }

    /**
     * Reads and writes a playlist file, JSON in the app's files directory. A finished load leaves
     * the loader COMPLETE and holding the playlist until new Playlist(loader, context) takes it.
     */
    public static class PlaylistLoader {

        /**
         * PENDING until load or save runs, ACTIVE while it runs, COMPLETE once read or saved,
         * CANCELLED when the manager stops it.
         */
        public enum LoaderState { PENDING, ACTIVE, COMPLETE, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;

        // The time stored in the file: when the playlist was made
        public long loadedAtMillis;

        // The playlist read by load(), or the one to save
        Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.loadedAtMillis = playlist.loadedAtMillis;
        }

        public boolean isCancelled() {
            return (state == LoaderState.CANCELLED);
        }

        /**
         * Reads the playlist file and holds its playlist. A loader cancelled before or during
         * the read holds nothing and stays CANCELLED.
         * @param context The context whose files directory holds the file
         * @param filename The file name
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.ACTIVE;
            final String text;
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }

            try {
                final JSONObject json = new JSONObject(text);
                final Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.name = json.optString("name", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.mode = json.optString("mode", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                result.source = valueOf(PlaylistExpander.Source.class, json.optString("source", null));
                result.advanceMode = valueOf(AdvanceMode.class, json.optString("advanceMode", null));
                result.shuffleMode = valueOf(ShuffleMode.class, json.optString("shuffleMode", null));
                result.repeatMode = valueOf(RepeatMode.class, json.optString("repeatMode", null));

                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject o = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(o.optString("uri", null),
                            o.optString("title", null), o.optString("description", null),
                            AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.genre = o.optString("genre", null);
                    result.items.add(item);
                }
                final JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++) {
                    result.shuffleOrder.add(order.getInt(i));
                }
                loadedAtMillis = json.getLong("loadedAtMillis");
                result.loadedAtMillis = loadedAtMillis;
                playlist = result;
                state = LoaderState.COMPLETE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist given to the constructor to the file, replacing it.
         * @param context The context whose files directory gets the file
         * @param filename The file name
         * @throws IOException if the file cannot be written
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.ACTIVE;
            final JSONObject json = new JSONObject();
            try {
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("mode", playlist.mode);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("source", nameOf(playlist.source));
                json.put("advanceMode", nameOf(playlist.advanceMode));
                json.put("shuffleMode", nameOf(playlist.shuffleMode));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("genre", item.genre);
                    o.put("trackType", nameOf(item.trackType));
                    items.put(o);
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                json.put("loadedAtMillis", loadedAtMillis);
            } catch (JSONException e) {
                throw new IOException(e);
            }

            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.COMPLETE;
        }

        // The enum constant's name, or null (which leaves the key out of the file)
        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        // The constant of that name, or null for a key left out of the file
        private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
            return (name != null) ? Enum.valueOf(type, name) : null;
        }
    }
}
