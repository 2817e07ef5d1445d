package com.lornero.bubalububalububalu;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED): KEY is marked downloaded at PATH in the file AUDIO_CACHE_FILENAME, which
 * is then saved. Broadcasts AudioCacheUpdater.broadcast.SAVED (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT echoed) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.lornero.bubalububalububalu.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        String path = request.getStringExtra(EXTRA + "PATH");
        Intent intent = new Intent("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The map of a file that was current before is still registered; any other is read.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            cache.setMarked(key, true);
            cache.setPath(key, path);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
            intent.putExtra(EXTRA + "PATH", path);
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            intent.setAction("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.ERROR");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
