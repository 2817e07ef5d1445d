package com.lornero.bubalububalububalu;

/** What the audio cache records for one URI. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** A downloaded file is recorded. */
    public boolean marked;
    /** The cached file, "" when there is none. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** The saved playback position. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.marked = marked;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
