/*
 * Turns a load request into one local broadcast whose action suffix names the outcome, so
 * receivers can tell a first run with no file yet apart from a corrupt one.
 */
package com.lornero.bubalububalububalu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME for AudioCacheService and registers the map under that
 * name before it broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, with
 * FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.lornero.bubalububalububalu.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // Only a catch changes this, and registerCache runs only after load returns, so a failed
        // read leaves the registered caches untouched.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            // This must stay ahead of IOException, its superclass, or a missing file would be
            // reported as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from CacheState.valueOf on an unknown state name.
            result = "ERROR";
        }
        Intent intent = new Intent("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // If the request lacks this flag, false is echoed.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
