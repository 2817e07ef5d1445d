package com.lornero.bubalububalububalu;

import android.os.AsyncTask;

/**
 * A background lookup of a track's info. The result reaches the task's listener on the main
 * thread, in onPostExecute, and never after the task was cancelled.
 */
public abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
