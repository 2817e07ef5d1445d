/*
 * A plain holder of four tag strings, each null until set.
 */
package com.lornero.bubalububalububalu;

/** A track's tags. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
