package com.lornero.bubalububalububalu;

/** Receives the tags of an asset or a URL; null when none could be read. */
public interface TrackInfoCallbackListener {
    void onTrackInfo(TrackInfo info);
}
