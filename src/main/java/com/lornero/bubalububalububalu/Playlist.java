package com.lornero.bubalububalububalu;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks, with a cursor (the current track) and a play order. It travels between the
 * screens, their playlist managers and AudioService through static fields, never in a parcel.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /** The screen's class name. */
    public String id;
    /** The expander's path, e.g. "Audio454942/playlist_881549_647135_454942". */
    public String name;
    /** The asset folder: assets are opened as folder + "/" + uri when it is not empty. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String creator;
    public String info;
    public String artwork;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order under SHUFFLE, as indexes into items. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() { }

    private void setItems(List<AudioItem> list) {
        items.clear();
        items.addAll(list);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = -1;
    }

    /**
     * The list named by these arrays must be fetched by its manager: one of its entries is a feed.
     * The files are not needed for this, since an entry's type tells.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (new AudioItem.TrackType(type).isFeed()) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to reset: each Playlist keeps its own cursor. */
    public static void resetCursor() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri, which is also its cache key; null for an index out of range. */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when there is no current item. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range leaves no current item. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the current item stays current and comes first. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        int n = 0;
        if (isValidIndex(currentIndex)) {
            order[n++] = currentIndex;
        }
        for (int i : rest) {
            order[n++] = i;
        }
    }

    /** The index of the item played at this place in the play order. */
    private int playIndex(int place) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[place] : place;
    }

    private int playPlace(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int place = 0; place < order.length; place++) {
                if (order[place] == index) {
                    return place;
                }
            }
        }
        return index;
    }

    /**
     * Moves the cursor to the next item in play order. A finished track is played again under
     * ONE_TRACK. After the last item the cursor wraps to the first under ALL_TRACKS, and otherwise
     * leaves the list (-1). Without a current item, the cursor goes to the first.
     */
    public void advance(AdvanceReason reason) {
        if (!isValidIndex(currentIndex)) {
            currentIndex = items.isEmpty() ? -1 : playIndex(0);
        } else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
            int place = playPlace(currentIndex) + 1;
            if (place < items.size()) {
                currentIndex = playIndex(place);
            } else {
                currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? playIndex(0) : -1;
            }
        }
    }

    /**
     * Moves the cursor to the previous item in play order. Before the first item it wraps to the
     * last under ALL_TRACKS, and otherwise stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        int place = isValidIndex(currentIndex) ? playPlace(currentIndex) - 1 : 0;
        if (place < 0) {
            place = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = playIndex(place);
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist o) {
        return o != null && id != null && id.equals(o.id);
    }

    /** The same instance, or the same id with the same items in the same order. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist) || !isSameAs((Playlist) o)) {
            return false;
        }
        Playlist p = (Playlist) o;
        if (p.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(p.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** The same items, played in the same order. */
    public boolean sameTracks(Playlist o) {
        if (o == null || o.items.size() != items.size()) {
            return false;
        }
        for (int place = 0; place < items.size(); place++) {
            if (!items.get(playIndex(place)).uri.equals(o.items.get(o.playIndex(place)).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Playlist: a screen fills it from its string arrays, a playlist manager expands the
     * arrays' feeds over the network.
     */
    public static class PlaylistExpander {
        private static final String TAG = "PlaylistExpander";

        /** The playlist's name; its first segment is the asset folder. */
        public String path;
        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String creator;
        public String info;
        public String artwork;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = name;
        }

        /** Adds one item per entry of the four parallel string arrays, as they are. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), new AudioItem.TrackType(at(types, i))));
            }
            return this;
        }

        private static String at(String[] a, int i) {
            return (i < a.length) ? a[i] : null;
        }

        /**
         * Adds one item per entry, and one per item of each feed entry's RSS, fetched here on the
         * caller's thread. It stops early after cancel(). A feed that can't be read fails the
         * whole expansion: build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = new AudioItem.TrackType(at(types, i));
                    if (type.isFeed()) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "expanding " + path + ": " + e);
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** Adds an audio item for each RSS item: its enclosure url, title and description. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, null);
                        } else if (item != null && "title".equals(tag)) {
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(tag)) {
                            item.description = parser.nextText();
                        } else if (item != null && "enclosure".equals(tag) && parser.getAttributeValue(null, "url") != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        if (!item.uri.isEmpty()) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, shuffled under SHUFFLE; null when the expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = path;
            playlist.folder = (path == null) ? "" : path.split("/", 2)[0];
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.creator = creator;
            playlist.info = info;
            playlist.artwork = artwork;
            playlist.setItems(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Called from another thread: expand() stops at the next entry or feed item. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** expand() has not started. */
        public boolean isPending() {
            return !started;
        }

        /** expand() is under way. */
        public boolean isRunning() {
            return running;
        }
    }

    /** Saves a Playlist to, and loads one from, a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load or a save. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in epoch ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. Returns early once cancelled. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.LOADED);
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist loaded");
            }
            return playlist;
        }

        /** Writes the playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                long now = System.currentTimeMillis();
                String text = new JSONObject().put("timestamp", now).put("playlist", toJson(playlist)).toString();
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                        StandardCharsets.UTF_8)) {
                    out.write(text);
                }
                timestamp = now;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.SAVED);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static Object orNull(Object value) {
            return (value == null) ? JSONObject.NULL : value;
        }

        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("genre", item.genre)
                        .put("type", item.type.name));
            }
            JSONArray order = new JSONArray();
            for (int i : p.order) {
                order.put(i);
            }
            return new JSONObject()
                    .put("id", orNull(p.id))
                    .put("name", orNull(p.name))
                    .put("folder", orNull(p.folder))
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("playerState", p.playerState.name())
                    .put("description", orNull(p.description))
                    .put("creator", orNull(p.creator))
                    .put("info", orNull(p.info))
                    .put("artwork", orNull(p.artwork))
                    .put("currentIndex", p.currentIndex)
                    .put("order", order)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.name = string(o, "name");
            p.folder = string(o, "folder");
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
            p.description = string(o, "description");
            p.creator = string(o, "creator");
            p.info = string(o, "info");
            p.artwork = string(o, "artwork");
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject j = array.getJSONObject(i);
                AudioItem item = new AudioItem(j.getString("uri"), j.getString("title"), j.getString("description"),
                        new AudioItem.TrackType(j.getString("type")));
                item.album = j.getString("album");
                item.artist = j.getString("artist");
                item.year = j.getString("year");
                item.genre = j.getString("genre");
                items.add(item);
            }
            p.setItems(items);
            JSONArray order = o.getJSONArray("order");
            if (order.length() != items.size()) {
                throw new JSONException("the play order does not fit the items");
            }
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
                if (!p.isValidIndex(p.order[i])) {
                    throw new JSONException("the play order does not fit the items");
                }
            }
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }
}
