package com.mivorio.dev712667.app858675;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its current track and its repeat and shuffle modes. Built from
 * a screen's track arrays by PlaylistBuilder, saved and read by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the list moves on; the player handles repeating one track at the end of a track. */
    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    /** Asset folder that asset tracks are read from; null or "" for the assets' root. */
    public String folder;
    public String description, author, imageUrl, copyright, url, link;
    /** Used for an entry whose file, description, title or type is missing or empty. */
    public String fileDefaults, descriptionDefaults, titleDefaults, trackTypeDefaults;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Play order while shuffled: every index once, the current track first. */
    private int[] order;

    /**
     * The list is held as given, not copied; the builder and the loader each pass in a new list
     * that they do not keep.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** The same list (same id), whichever object holds it. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even for the same object.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Identity only; isSameAs is the one that compares ids.
     */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order, so shuffling one has shuffled both. */
    public boolean sameTracks(Playlist other) {
        if ((other == null) || (other.size() != size())) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        // In shuffle mode this can reshuffle either list when its order is missing or sized for
        // another list, so comparing can change the play order.
        return Arrays.equals(playOrder(), other.playOrder());
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside the list clears the current track (-1) instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < size(); i++) {
            // A null url is never found.
            if ((url != null) && url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** The key the audio cache keeps the row's track under: its URL. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.url;
    }

    /**
     * Moves to the previous track in play order; before the first one it wraps to the last
     * unless repeat is off. Returns whether there is a current track.
     */
    public boolean moveToPrevious() {
        // The play order is fetched first because in shuffle mode fetching it may create the
        // order.
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        if (playOrder.length == 0) return false;
        // With no current track it moves to the first track in play order. E.g. order {2,0,1} with
        // current 0 moves to 2.
        if (position == -1) {
            currentIndex = playOrder[0];
        } else if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = playOrder[playOrder.length - 1];
        }
        return true;
    }

    /**
     * Moves to the next track in play order; after the last one it wraps to the first unless
     * repeat is off, and then returns false and stays.
     */
    public boolean advance(AdvanceReason reason) {
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // With no current track, position is -1, so this picks playOrder[0]. An empty list fails
        // both tests and returns false.
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
        } else if ((repeatMode != RepeatMode.OFF) && (playOrder.length > 0)) {
            currentIndex = playOrder[0];
        } else {
            return false;
        }
        return true;
    }

    /** A new random play order; the tracks and the current track stay as they are. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < size(); i++) indexes.add(i);
        // Integer.valueOf matters below: remove(int) would remove by position, not the track
        // index.
        Collections.shuffle(indexes);
        // The current track goes first, so advancing plays every other track once before wrapping.
        // With no current track the order is fully random.
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        int[] newOrder = new int[indexes.size()];
        for (int i = 0; i < newOrder.length; i++) newOrder[i] = indexes.get(i);
        order = newOrder;
    }

    /**
     * Playlists share no state between instances, so there is nothing to bring in line before
     * a screen carries the current track over from one list to another.
     */
    public static void syncState() {
    }

    /** True when an entry of the arrays has a type that the builder expands (a folder). */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArr);
        String[] files = res.getStringArray(filesArr);
        // A types array shorter than files counts the missing entries as assets. The type defaults
        // are not used here.
        for (int i = 0; i < files.length; i++) {
            if (typeOf(entry(types, i, null)) == AudioItem.TrackType.FOLDER) return true;
        }
        return false;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list whose size changed gets a new order, since an old one would miss indexes or
            // point past the end.
            if ((order == null) || (order.length != size())) shuffle();
            return order;
        }
        // A sequential order is built on each call, so there is nothing to go stale.
        int[] sequence = new int[size()];
        for (int i = 0; i < sequence.length; i++) sequence[i] = i;
        return sequence;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) return i;
        }
        return -1;
    }

    private static String entry(String[] array, int index, String fallback) {
        // A null array, a missing entry or an empty entry all give the fallback.
        String value = ((array != null) && (index < array.length)) ? array[index] : null;
        return ((value == null) || value.isEmpty()) ? fallback : value;
    }

    /** A type name of the track_types arrays; none means asset. */
    private static AudioItem.TrackType typeOf(String name) {
        // Trimmed and upper-cased with Locale.ROOT, so " folder " gives FOLDER in any locale. A
        // name that is no TrackType throws IllegalArgumentException.
        return ((name == null) || name.trim().isEmpty()) ? AudioItem.TrackType.ASSET
                : AudioItem.TrackType.valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    /** Asset path of a track or folder: under the playlist folder when one is set. */
    static String assetPath(String folder, String url) {
        // E.g. folder "music", url "a.mp3" gives "music/a.mp3". A null or empty folder leaves the
        // url as is.
        return ((folder != null) && !folder.isEmpty()) ? folder + "/" + url : url;
    }

    /**
     * Builds a playlist from a screen's four track arrays. Each folder entry becomes one asset
     * track per file of that asset folder. The id is the storage key unless one is given.
     */
    public static class PlaylistBuilder {
        /** Lists the asset folders; set by the builders a screen makes with its context. */
        private static Context appContext;

        public String id, title, folder, description, author, imageUrl, copyright, url, link;
        public String fileDefaults, descriptionDefaults, titleDefaults, trackTypeDefaults;
        public String storageKey;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private String[] files, titles, descriptions, types;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in build.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when cancelled or when an entry can not be read. */
        public Playlist build() {
            // A builder cancelled before it starts never builds.
            if (state == PlaylistLoader.LoaderState.CANCELLED) return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                // With no files array the result is an empty playlist.
                for (int i = 0; (files != null) && (i < files.length); i++) {
                    if (state == PlaylistLoader.LoaderState.CANCELLED) return null;
                    String file = entry(files, i, fileDefaults);
                    String description = entry(descriptions, i, descriptionDefaults);
                    AudioItem.TrackType type = typeOf(entry(types, i, trackTypeDefaults));
                    if (type == AudioItem.TrackType.FOLDER) {
                        // A folder entry can only be listed with a context; without one the build
                        // fails with FAILED.
                        if (appContext == null) throw new IOException("No context to list " + file);
                        String[] names = appContext.getAssets().list(assetPath(folder, file));
                        // Sorted so that a folder's tracks come in name order.
                        Arrays.sort(names);
                        for (String name : names) {
                            // The title drops the last extension: "intro.mp3" gives "intro",
                            // "a.b.ogg" gives "a.b", and a name starting with a dot gets "".
                            String trackTitle = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                            // The url is relative to the playlist folder, which assetPath adds
                            // later. All files share the entry's description; the titles array is
                            // not used for them.
                            items.add(new AudioItem(file + "/" + name, AudioItem.TrackType.ASSET, trackTitle, description));
                        }
                    } else {
                        items.add(new AudioItem(file, type, entry(titles, i, titleDefaults), description));
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist(items);
            // E.g. a builder with only a storage key gives a playlist whose id is that key.
            playlist.id = (id != null) ? id : storageKey;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.url = url;
            playlist.link = link;
            playlist.fileDefaults = fileDefaults;
            playlist.descriptionDefaults = descriptionDefaults;
            playlist.titleDefaults = titleDefaults;
            playlist.trackTypeDefaults = trackTypeDefaults;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Checked again so that a cancel during the copying above still gives null.
            if (state == PlaylistLoader.LoaderState.CANCELLED) return null;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** May be called from another thread; a running build stops at its next entry. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's files folder together
     * with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to have the result ignored. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its time stamp; FileNotFoundException when there is none. */
        public void open(Context context, String file) throws IOException {
            // A cancel after this point leaves the file read but keeps the CANCELLED state.
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                // UTF-8, as save writes it.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp counts as unreadable.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped, so callers handle IOException only.
                throw (e instanceof IOException) ? (IOException)e : new IOException(e);
            }
            if (state != LoaderState.CANCELLED) state = LoaderState.DONE;
        }

        /** The playlist of the file opened before. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) throw new IOException("No playlist file open");
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A missing url throws. A missing type reads as "", which typeOf makes ASSET.
                    // Missing text fields stay null.
                    AudioItem item = new AudioItem(track.getString("url"), typeOf(track.optString("type")),
                            track.optString("title", null), track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                String[] meta = new String[META.length];
                // META's order matches the indexes used below and the meta array in save; change
                // them together.
                for (int i = 0; i < META.length; i++) meta[i] = json.optString(META[i], null);
                result.id = meta[0];
                result.title = meta[1];
                result.folder = meta[2];
                result.description = meta[3];
                result.author = meta[4];
                result.imageUrl = meta[5];
                result.copyright = meta[6];
                result.url = meta[7];
                result.link = meta[8];
                result.fileDefaults = meta[9];
                result.descriptionDefaults = meta[10];
                result.titleDefaults = meta[11];
                result.trackTypeDefaults = meta[12];
                // A mode name that is no enum constant throws IllegalArgumentException, which is
                // reported as IOException.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A saved index outside the loaded list becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            if (playlist == null) throw new IOException("No playlist to save");
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // The time is taken before writing, so it is when the save began.
                timestamp = System.currentTimeMillis();
                String[] meta = { playlist.id, playlist.title, playlist.folder, playlist.description,
                        playlist.author, playlist.imageUrl, playlist.copyright, playlist.url, playlist.link,
                        playlist.fileDefaults, playlist.descriptionDefaults, playlist.titleDefaults,
                        playlist.trackTypeDefaults };
                JSONObject root = new JSONObject();
                for (int i = 0; i < META.length; i++) root.put(META[i], meta[i]);
                root.put("timestamp", timestamp);
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("shuffleMode", playlist.shuffleMode.name());
                // The shuffle order is not written; a loaded shuffled list gets a new order when
                // one is first needed.
                root.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url)
                            .put("type", item.source.name().toLowerCase(Locale.ROOT))
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                root.put("tracks", tracks);
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException)e : new IOException(e);
            }
            state = LoaderState.DONE;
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
            return state == LoaderState.RUNNING;
        }

        /**
         * Positions are fixed: readPlaylist assigns meta[0] to id, meta[12] to trackTypeDefaults.
         */
        private static final String[] META = { "id", "title", "folder", "description", "author",
                "imageUrl", "copyright", "url", "link", "fileDefaults", "descriptionDefaults",
                "titleDefaults", "trackTypeDefaults" };
    }
}
