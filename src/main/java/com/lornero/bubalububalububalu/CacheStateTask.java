package com.lornero.bubalububalububalu;

/** Something that sets the cache state of an audio URI. */
public interface CacheStateTask {
    /** Told of every state change in an AudioCacheMap. */
    interface Listener {
        void setStatus(String uri, CacheItem.CacheState state);
    }

    void setStatus(String uri, CacheItem.CacheState state);
}
