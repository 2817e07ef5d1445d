package com.lornero.bubalububalububalu;

/** A live stream's status as its server reports it; none() when nothing is known. */
public class AudioError {
    private static final AudioError NONE = new AudioError(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    public AudioError(int status, int currentListeners, int uniqueListeners, int peakListeners,
                      int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle == null) ? "" : songTitle;
    }

    /** The one shared instance that stands for "no status"; compared by identity. */
    public static AudioError none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
