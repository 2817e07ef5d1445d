package com.lornero.bubalububalububalu;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each URI. The loader and saver threads use maps too, so every
 * access is synchronized. Files hold JSON: uri → {marked, path, state, progress}.
 */
public class AudioCacheMap {
    /** Told of the result when the map deletes a cached file. */
    public interface Listener {
        void onDeleteResult(String filename, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Listener listener;
    /** Told of every setState. */
    public CacheStateTask.Listener stateListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /** The item of uri, created if needed; the caller holds the lock. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Adds the items of o. For a URI both maps hold, the marked item wins; on a tie this map's. */
    public void mergeFrom(AudioCacheMap o) {
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (o) {
            for (Map.Entry<String, CacheItem> e : o.items.entrySet()) {
                others.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || (!mine.marked && e.getValue().marked)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        CacheStateTask.Listener l = stateListener;
        if (l != null) {
            l.setStatus(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setMarked(String uri, boolean marked) {
        item(uri).marked = marked;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path == null ? "" : path;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** Marked, with a file path. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.marked && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    /** The item's file, "" when unknown. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? "" : item.path;
    }

    /** The directory of the downloaded files, in the app's private files. */
    public String getDirectory() {
        return new File(AppInfo.context().getFilesDir(), "audio").getPath();
    }

    /** The file that uri is downloaded to, and stays in: the same for the same uri. */
    public String getTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    synchronized void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("marked", item.marked)
                    .put("path", item.path)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a file written by save(); a missing file throws FileNotFoundException. */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.marked = o.getBoolean("marked");
            item.path = o.getString("path");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.progress = o.getInt("progress");
        }
        return map;
    }
}
