/*
 * Reads a URL's title, artist, album and year tags with MediaMetadataRetriever on AsyncTask's
 * background thread and hands the TrackInfo to the listener on the main thread. A runtime failure,
 * such as a source that can't be opened, gives null instead.
 */
package com.lornero.bubalububalububalu;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class StreamInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoCallbackListener listener;

    public StreamInfoTask(TrackInfoCallbackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map is empty, so the request carries no extra HTTP headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on every path, after success or failure, because the retriever holds native
            // resources.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Failures on release are swallowed so they can't replace the result from inside the
        // finally above.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }
}
