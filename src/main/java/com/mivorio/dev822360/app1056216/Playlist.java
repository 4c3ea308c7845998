package com.mivorio.dev822360.app1056216;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks in their list order, the current track, and the shuffle and repeat modes that
 * decide which track comes next. In SHUFFLE mode the tracks play in a shuffled order while the
 * list order (the rows) stays as it is.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: MANUAL is the listener's "next", COMPLETED the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How a screen's playlist is expanded from its track arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** The screen's class name: two playlists with one id are the same playlist. */
    public String id;
    public String name;
    /** The assets folder that bundled tracks' uris are relative to; none when null or empty. */
    public String folder;
    public String author, category, description, imageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: indexes into items. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** A screen's playlist goes through its manager (expanded, saved, reloaded) when it has a track from outside the app. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET)
                return true;
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object, not an equal copy. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new shuffled play order that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffled.add(i);
        Collections.shuffle(shuffled);
        if (currentIndex != -1) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++)
            order[i] = shuffled.get(i);
    }

    /**
     * The next track in play order; past the last one only ALL_TRACKS starts again, else the last stays current.
     * A COMPLETED track under ONE_TRACK stays current.
     */
    public void advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return;
        step(1);
    }

    /** The track before in play order; before the first one only ALL_TRACKS goes round to the last. */
    public void previous() {
        step(-1);
    }

    private void step(int delta) {
        int count = items.size();
        if (count == 0)
            return;
        int position = currentIndex == -1 ? (delta > 0 ? -1 : count) : positionOf(currentIndex);
        position += delta;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return;
            position = (position + count) % count;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return -1;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(new JSONObject().put("uri", item.uri).put("type", item.trackType.name().toLowerCase(Locale.US))
                    .put("title", item.title).put("description", item.description));
        JSONArray playOrder = new JSONArray();
        for (int index : order)
            playOrder.put(index);
        return new JSONObject().put("id", id).put("name", name).put("folder", folder).put("author", author)
                .put("category", category).put("description", description).put("imageUrl", imageUrl)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("order", playOrder).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.fromName(track.getString("type"))));
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
        playlist.folder = json.optString("folder", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray playOrder = json.getJSONArray("order");
        for (int i = 0; i < playlist.order.length; i++)
            playlist.order[i] = playOrder.getInt(i);
        return playlist;
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track
     * types), with the playlist's attributes and modes set on its fields.
     */
    public static class PlaylistExpander {
        public String id, name;
        public String author, category, description, imageUrl;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running, done, cancelled;

        /** A screen's expander: the id starts as the screen's class name. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Stops early when cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name, items);
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            running = false;
            done = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads a playlist from a JSON file in the app's files, or writes one there. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (its modification time, in ms). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that holds no playlist leaves the loader failed. */
        public void load(Context context, String fileName) throws IOException {
            start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            timestamp = context.getFileStreamPath(fileName).lastModified();
            try {
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        private void start() {
            if (state == LoaderState.PENDING)
                state = LoaderState.RUNNING;
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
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
    }
}
