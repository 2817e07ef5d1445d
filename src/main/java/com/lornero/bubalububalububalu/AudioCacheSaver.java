package com.lornero.bubalububalububalu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that private file, then
 * broadcasts AudioCacheSaver.broadcast.SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.lornero.bubalububalububalu.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a cache file being written, on the channel that AudioCacheService creates. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent intent = new Intent("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
