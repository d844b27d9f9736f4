package com.valvotia.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen, with the current track and the order they play in. Playlists come
 * only from a Builder (from the screen's string arrays) or from a PlaylistLoader (the copy its
 * playlist manager saved).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /**
     * COMPLETED comes from the player when a track ends, and only then does ONE_TRACK play the
     * same track again; a MANUAL advance always moves on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner screen's class name; the managers send it as PLAYLIST_ID. */
    public String id;
    /** The screen's name for the list ("AudioNN/playlist_K"), handed on by the managers' builders. */
    public String key;
    /** Asset sub-folder; "" or null means the assets root. */
    public String folder;
    public PlaylistType type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Copied from the service so that the rows can show whether their track plays. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Metadata that each playlist manager copies from the playlist it expands into its builder;
     * build() hands it on.
     */
    public String filesRoot, titlesRoot, descriptionsRoot, trackTypesRoot;
    public String description, category, source, version;
    public String folderId, folderTitle, folderName, folderPath;
    public String title, author, artwork;
    public String[] files, titles, descriptions, trackTypes, fileNames;
    public int expandFlags;
    public String tracks, expandedItems;
    public String creator, image, info, location;
    public String album, coverArt, genre, copyright, annotation;
    public String format, options, artist, coverUrl;

    private final List<AudioItem> items;
    /** Shuffled play order: order[k] is the index of the track played k-th. */
    private int[] order;
    /** False until shuffle() has made an order: a list loaded or set to SHUFFLE gets one on its first step. */
    private boolean shuffled;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** A list is expanded by its manager, off the main thread, when it names an M3U list. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        for (String type : context.getResources().getStringArray(trackTypesArrayId)) {
            if ("m3u".equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Indexes count in display order; null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the next track current and returns it; null when the list ends with repeat OFF, and
     * then the current track stays.
     */
    public AudioItem advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        return moveBy(1);
    }

    public AudioItem previous() {
        return moveBy(-1);
    }

    /**
     * Steps through the play order. With no current track, forward starts at the first track and
     * back at the last. Past either end the list wraps unless repeat is OFF.
     */
    private AudioItem moveBy(int step) {
        int size = items.size();
        if (size == 0) {
            return null;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        int position;
        if (!isValidIndex(currentIndex)) {
            position = step > 0 ? 0 : size - 1;
        } else {
            position = positionOf(currentIndex) + step;
            if (position < 0 || position >= size) {
                if (repeatMode == RepeatMode.OFF) {
                    return null;
                }
                position = (position + size) % size;
            }
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return getCurrentItem();
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /** A new play order that starts with the current track, so that it keeps playing. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        for (int k = 0; k < order.length; k++) {
            order[k] = indexes.get(k);
        }
        shuffled = true;
    }

    /** The same logical playlist: a reloaded or expanded copy of the same screen's list. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object, so that changes to one are changes to the other. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same display and play order, so a shuffle of one shows in both. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Screens build their list with Builder(Context) and withTracks, or an empty template for
     * their manager to expand. The manager builds with Builder(id, key) and addTracks on its
     * worker thread, where each M3U entry is fetched and its tracks added as remote tracks;
     * cancel() comes from the main thread meanwhile.
     */
    public static class Builder {
        public String key;
        public String id;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;

        /** The managers' metadata, handed on to the playlist as it is. */
        public String filesRoot, titlesRoot, descriptionsRoot, trackTypesRoot;
        public String description, category, source, version;
        public String folderId, folderTitle, folderName, folderPath;
        public String title, author, artwork;
        public String[] files, titles, descriptions, trackTypes, fileNames;
        public int expandFlags;
        public String tracks, expandedItems;
        public String creator, image, info, location;
        public String album, coverArt, genre, copyright, annotation;
        public String format, options, artist, coverUrl;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        /** Set when an M3U list could not be fetched: build() then gives no playlist. */
        private boolean failed;

        /** The screen side: the playlist belongs to the screen, whose class name is its id. */
        public Builder(Context context) {
            id = context.getClass().getName();
        }

        /** The manager side: the id and key of the playlist being expanded. */
        public Builder(String id, String key) {
            this.id = id;
            this.key = key;
        }

        /** Reads the screen's four parallel string arrays. */
        public Builder withTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Network work for M3U entries: call it off the main thread when a type is "m3u". */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
                    if (type == AudioItem.TrackType.M3U) {
                        addList(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the tracks an M3U list names, each titled by the #EXTINF line before it (or by its
         * URI) and described as the list entry is. Relative URIs are resolved against the list.
         */
        private void addList(String address, String description) throws IOException {
            URL list = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) list.openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String title = null;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(list, line).toString();
                        items.add(new AudioItem(uri, title != null ? title : uri, description, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Works with no tracks (a screen's template); null when an M3U list failed. */
        public Playlist build() {
            started = true;
            if (failed) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.key = key;
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.folder = folder;
            p.filesRoot = filesRoot; p.titlesRoot = titlesRoot; p.descriptionsRoot = descriptionsRoot; p.trackTypesRoot = trackTypesRoot;
            p.description = description; p.category = category; p.source = source; p.version = version;
            p.folderId = folderId; p.folderTitle = folderTitle; p.folderName = folderName; p.folderPath = folderPath;
            p.title = title; p.author = author; p.artwork = artwork;
            p.files = files; p.titles = titles; p.descriptions = descriptions; p.trackTypes = trackTypes; p.fileNames = fileNames;
            p.expandFlags = expandFlags; p.tracks = tracks; p.expandedItems = expandedItems;
            p.creator = creator; p.image = image; p.info = info; p.location = location;
            p.album = album; p.coverArt = coverArt; p.genre = genre; p.copyright = copyright; p.annotation = annotation;
            p.format = format; p.options = options; p.artist = artist; p.coverUrl = coverUrl;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet at work. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /** Adding tracks, perhaps fetching a list. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. A manager's worker thread
     * loads or saves while the main thread may set state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** When the copy was saved, in ms since the epoch; load() reads it first, so age can be checked. */
        public long timestamp;
        private Playlist playlist;

        /** To load. */
        public PlaylistLoader() {
        }

        /** To save the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under the name. A file that isn't
         * a playlist leaves the loader FAILED rather than throwing. Does nothing once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                for (int n; (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException ioe) {
                moveTo(LoaderState.FAILED);
                throw ioe;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /** The loaded playlist; null before a successful load. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.SAVING);
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                timestamp = System.currentTimeMillis();
                writer.write(toJson(playlist, timestamp).toString());
                moveTo(LoaderState.DONE);
            } catch (JSONException je) {
                moveTo(LoaderState.FAILED);
                throw new IOException(je);
            } catch (IOException ioe) {
                moveTo(LoaderState.FAILED);
                throw ioe;
            }
        }

        /** A cancel from the main thread wins over any later state. */
        private boolean moveTo(LoaderState newState) {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, newState));
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("source", item.source.name()));
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", p.id)
                    .put("key", p.key)
                    .put("folder", p.folder)
                    .put("type", p.type != null ? p.type.name() : null)
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("tracks", tracks);
        }

        /** put() drops a null value, so a missing key reads back as null. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                        AudioItem.TrackType.valueOf(t.getString("source")));
                item.artist = string(t, "artist");
                item.album = string(t, "album");
                item.year = string(t, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = string(json, "id");
            p.key = string(json, "key");
            p.folder = string(json, "folder");
            p.type = json.has("type") ? PlaylistType.valueOf(json.getString("type")) : null;
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return p;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            return json.has(name) ? json.getString(name) : null;
        }
    }
}
