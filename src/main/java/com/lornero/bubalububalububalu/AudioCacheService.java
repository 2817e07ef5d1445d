/*
 * Keeps an in-memory map of cached audio items keyed by source URI, tied to a named cache file,
 * and hands loading, saving, downloading and cross-file updates to separate services through
 * intents. Their results come back as local broadcasts to four inner receivers, registered in
 * onCreate and removed in onDestroy, which update the map and rebroadcast under AudioCache
 * actions. Shared fields record the current, loading and saving file names, the URIs being
 * downloaded and a download counter that drives the foreground notification. State changes bump a
 * change time; a successful save moves the save time, and the map is saved when the change time is
 * ahead. A static registry lets map objects be found by file name.
 */
package com.lornero.bubalububalububalu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStateTask {
    //region Variables
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file the current map belongs to; empty until the first switchTo. Every download
     * carries it as AUDIO_CACHE_FILENAME, so the downloader receiver can tell whether a result
     * belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight; loadFile will not start a second load of the same name. Loader
     * results and the receiver lifecycle reset it to an empty string.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight; saver results naming any other file are ignored, and startSaver
     * will not start a second save of this name.
     */
    private String savingFilename;
    /**
     * A name whose load waits for the running save to end; each saver result handler loads it, and
     * loadFile clears it when it starts that load.
     */
    private String pendingFilename =  "";
    /**
     * URIs with a download started here or reported as downloading. It is set back to null when
     * the last one is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download(). Each final result for a pending download lowers it; at zero
     * or below it is clamped to 0, the map is saved if dirty, and the foreground notification is
     * removed.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast this service sends is in-process only.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of posting
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The map counts as dirty while lastChangeTime > lastSaveTime. Change time is bumped by state
     * changes and loads; save time is set only when a save of savingFilename succeeds, to the time
     * that save started (saveStartTime), so a change made while it ran still counts.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Optional outside listener; statusListener forwards every state change to it when set.
     */
    private CacheStateTask.Listener listener;
    /**
     * The current map; switchCache and merge loads replace it, and onDestroy sets it to null,
     * which is why the public methods check for null.
     */
    AudioCacheMap cache;
    //endregion

    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored; for a valid name a null map unregisters it.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Goes through startSaver, so nothing happens while currentFilename is empty or a save of the
     * same name is already running.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences;
     * loadAndMerge reads this key to skip the file. apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * A save of a name already being saved is dropped, so two saves of one file never overlap. A
     * different name replaces savingFilename, and results are matched by that name only.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is registered under that name
            // before the saver starts.
            registerCache(filename, cache);
            intent.putExtra("com.lornero.bubalububalububalu.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver runs, so any change made while it runs has a later time
            // and keeps the map dirty after SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat starts it as a foreground service on API 26 and later, and as a plain
            // service before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered for filename, a fresh map becomes current (holding the previous
     * current map's entries with mergePrevious), is registered, and an asynchronous load starts.
     * Otherwise the registered map is adopted, and with mergePrevious the previous current map is
     * merged into it when the two differ.
     */
    private void switchCache(String filename, boolean mergePrevious) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap prevcache = this.cache;
            // The fresh map reports delete results through cacheListener.
            this.cache = new AudioCacheMap(cacheListener);
            if (mergePrevious && prevcache != null) {
                this.cache.mergeFrom(prevcache);
            }
            this.cache.stateListener = statusListener;
            // Registered before the load starts, so a later switchCache for this name finds this
            // map instead of starting another load.
            registerCache(filename, this.cache);
            loadFile(filename);
        } else {
            // An adopted map reports to this service from now on.
            cache.listener = cacheListener;
            cache.stateListener = statusListener;
            if (mergePrevious) {
                AudioCacheMap prevcache = this.cache;
                if (prevcache != null && cache != prevcache) {
                    cache.mergeFrom(prevcache);
                }
            }
            this.cache = cache;
        }
        // Set after the map is replaced, so it never names a file whose map is not yet current.
        currentFilename = filename;
    }

    private boolean isDirty() {
        // Equal times count as clean; both start at 0, so a new service stays clean until its
        // first change.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel is created in onCreate on API 26 and later;
            // only-alert-once keeps repeated progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Unlike saveCurrent, this does not check isDirty; callers decide whether a save is
        // needed.
        startSaver(filename, cache);
    }

    private void addDownloading(String fromUri) {
        if (pendingDownloads == null) {
            // An ArraySet, so adding a URI that is already pending has no effect.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final void broadcastError() {
        // Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that have no
        // message.
        Intent intent = new Intent();
        intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornero.bubalububalububalu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void loadFile(String filename) {
        // A null or empty name, or the name already being loaded, is ignored. The loader starts as
        // a plain service, and its outcome reaches AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lornero.bubalububalububalu.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // The pending load is the one just started, so it must not run again after the next
            // save.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    public final void setProgress(String uri, int progress) {
        // Does nothing without a map, for example after onDestroy.
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

        public final void setStatus(String uri, CacheItem.CacheState state) {
            // Does nothing without a map; callers get no sign that the state was dropped.
            if (cache != null) {
                cache.setState(uri, state);
            }
        }

        final void broadcastDownloaded(String fromUri, String toPath) {
        // Reports that fromUri is now stored at toPath.
        Intent intent = new Intent();
        intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", fromUri);
        intent.putExtra("com.lornero.bubalububalububalu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setMarked(String uri, boolean marked) {
        // Does nothing without a map.
        if (cache != null) {
            cache.setMarked(uri, marked);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false with no map, a null or empty URI, or when offline.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request neither restarts the downloader nor raises
        // activeDownloads twice.
        if (isDownloading(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists; otherwise the code falls
            // through and downloads it again.
            if (!overwrite && cache.isCached(fromUri)) {
                String cachePath = cache.getPath(fromUri);
                if (new File(cachePath).exists()) {
                    // No download starts, so activeDownloads and the notification stay as they
                    // are.
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", fromUri);
                    intent.putExtra("com.lornero.bubalububalububalu.extra.TO_PATH", cachePath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When offline the item's state is left untouched and the call returns false.
            if (ConnectivityHelper.isOnline()) {
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is not checked; an existing directory is fine.
                new File(cache.getDirectory()).mkdirs();
                String tempPath = cache.getTempPath(fromUri);
                // The map now points at the temp path, and the downloader gets the path read back
                // from the map, so the two always agree.
                cache.setPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", fromUri);
                intent.putExtra("com.lornero.bubalububalububalu.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.lornero.bubalububalububalu.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.lornero.bubalububalububalu.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lornero.bubalububalububalu.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lornero.bubalububalububalu.extra.OVERWRITE", false);
                // The downloader is told to refuse these MIME types; here only text/html.
                ArrayList<String> bannedMime = new ArrayList<>();
                bannedMime.add("text/html");
                intent.putStringArrayListExtra("com.lornero.bubalububalububalu.extra.UNACCEPTABLE_MIME_TYPES", bannedMime);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised before the service goes foreground; each final downloader, updater,
                // cancel or error result for a pending URI lowers it.
                activeDownloads++;
                // This notification id is reused by the progress updates, so they replace this
                // notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The DOWNLOADING broadcast adds the URI again, which the set ignores.
                addDownloading(fromUri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        // Reports that the cached file for fromUri at toPath was removed.
        Intent intent = new Intent();
        intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", fromUri);
        intent.putExtra("com.lornero.bubalububalububalu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. notFound holds the not-found flag: when it is true, or when the name
     * is the current file, nothing is loaded. The loader runs with MERGE_AND_DELETE; its LOADED
     * result merges that file into the current map and then deletes the file.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0)  {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPref != null) {
                    notFound = sharedPref.getBoolean("notfound_" + filename, false);
                }
            }
            // The current file is never merged into itself, which would otherwise delete the file
            // backing the current map.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lornero.bubalububalububalu.extra.FILENAME", filename);
                // This flag sends the loader's LOADED, FILE_NOT_FOUND and ERROR results into the
                // merge branches of AudioCacheLoaderReceiver.
                intent.putExtra("com.lornero.bubalububalububalu.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String filename, String errMessage) {
        // FILE carries the given name; deleteCached passes a URI here rather than a cache file
        // name.
        Intent intent = new Intent();
        intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE", errMessage);
        intent.putExtra("com.lornero.bubalububalububalu.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must not be null. If a map and a current name exist, the old map is re-registered
     * and saved, then the new file's map is used without a merge. If a map exists but no name
     * does, such as the one made in onCreate, its entries are merged into the new file's map. With
     * no map at all, the code just switches.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
           if (cache != null)
           {
               if (filename.equals(currentFilename)) {
                   return;
               }
               if (currentFilename != null && currentFilename.length() > 0) {
                   // Keeps the outgoing map findable by its name after this.cache is replaced.
                   registerCache(currentFilename, cache);
                   // Saves even if nothing changed, because saveCache does not check isDirty.
                   saveCache(currentFilename);
               } else {
                   switchCache(filename, true);
                   return;
               }
           }
           switchCache(filename, false);
        }
    }

    final boolean isDownloading(String fromUri) {
        // False whenever nothing is pending, since the set is null then.
        return pendingDownloads != null
                && fromUri != null
                && pendingDownloads.contains(fromUri);
    }

    public final boolean startDownload(String fromUri) {
        // No overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING item gets a CANCEL; the state changes later, when the
        // downloader's CANCELLED broadcast arrives.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lornero.bubalububalububalu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", fromUri);
                intent.putExtra("com.lornero.bubalububalububalu.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the cancel with the current file, so its CANCELLED result counts as
                // current.
                intent.putExtra("com.lornero.bubalububalububalu.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, a null or empty URI, while offline, or when the URI is not
     * cached. Otherwise returns true: an existing file is deleted asynchronously, a missing file
     * just has its item reset, and an empty path changes nothing.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityHelper.isOnline() && cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback runs after deletion; only then is the item reset and DELETED or
                    // ERROR broadcast.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean ok) {
                            if (ok) {
                                cache.setMarked(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so the item is reset at once and no broadcast is sent.
                cache.setMarked(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        // Without a map, an empty item is returned instead of null.
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isTracked(String fromUri) {
        // False without a map.
        if (cache != null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        // False without a map.
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getCachePath(String fromUri) {
        // An empty string without a map.
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        // Reports that filename was loaded or merged into the current map.
        Intent intent = new Intent();
        intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornero.bubalububalububalu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Used for both cancelled loads and cancelled saves.
        Intent intent = new Intent();
        intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornero.bubalububalububalu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //region Event handlers
    private AudioCacheMap.Listener cacheListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDeleteResult(String filename, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Handles the downloader's five broadcasts. A result counts as current when it carries the
     * current file name; otherwise it acts on the current map only if that map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.AUDIO_CACHE_FILENAME");
            // A null cache file name counts as not current.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.lornero.bubalububalububalu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.lornero.bubalububalububalu.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Also covers downloads started elsewhere, so later results lower the counter
                    // for them too.
                    addDownloading(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.lornero.bubalububalububalu.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.lornero.bubalububalububalu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.lornero.bubalububalububalu.extra.TO_PATH");
                        // Marked first, then set DOWNLOADED.
                        cache.setMarked(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false)) {
                            // The autoplay intent is fired here; a cancelled PendingIntent is
                            // ignored.
                            PendingIntent playIntent = intent.getParcelableExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // Read before the URI leaves the pending set, because removing it would
                        // make isDownloading false.
                        boolean wasDownloading = current || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The map is saved before the notification is removed, so the
                                // final states are written once all downloads end.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another file can pass both branches: it updates the current map
                    // if tracked, and is still sent to the updater.
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.lornero.bubalububalububalu.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // The original extras are copied so autoplay and the intent reach the
                            // updater, and its SAVED result can fire them. KEY and PATH name the
                            // entry to record.
                            Intent downloadIntent = new Intent("com.lornero.bubalububalububalu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }
            if ("com.lornero.bubalububalububalu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.isTracked(fromUri))) {
                    long progress = intent.getLongExtra("com.lornero.bubalububalububalu.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.lornero.bubalububalububalu.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.lornero.bubalububalububalu.extra.TO_PATH");
                    String shortPath = "";
                    // Keeps only the last path segment for the notification text, for example
                    // "/x/y/a.mp3" becomes "a.mp3". A backslash is tried only when there is no
                    // slash, and with neither the whole path is kept.
                    if (toPath != null) {
                        shortPath = toPath;
                        int pos = shortPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = shortPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            shortPath = shortPath.substring(pos + 1);
                        }
                    }
                    // The int casts cut off byte counts above Integer.MAX_VALUE, about 2 GiB.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortPath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Same id as the foreground notification, so it updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.lornero.bubalububalububalu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.isTracked(fromUri))) {
                    // The state changes even when the URI is no longer pending; the counter only
                    // moves for current or pending downloads.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if ((current || isDownloading(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.lornero.bubalububalububalu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cache.isTracked(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty message travels in the FILE extra; otherwise broadcastError
                    // sends an empty FILE.
                    String errMessage = intent.getStringExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                    if (errMessage != null && errMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lornero.bubalububalububalu.extra.FILE", errMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same ending as a cancel: leave the pending set, lower the counter and, at
                    // zero, save and remove the notification.
                    if ((current || isDownloading(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service uses. Each state change bumps lastChangeTime, so the map
     * counts as dirty, then sends STATUS_CHANGE with the enum name and URI and forwards to
     * listener.
     */
    private CacheStateTask.Listener statusListener = new CacheStateTask.Listener() {
        @Override
        public final void setStatus(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lornero.bubalububalububalu.extra.STATUS", state.name());
            intent.putExtra("com.lornero.bubalububalububalu.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.setStatus(uri, state);
            }
        }
    };

    /**
     * Acts only on results for savingFilename. Each of the three results clears it, so the next
     * save of that name may start, and runs a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a change at 100, a save started at 150, another change at 170;
                    // SAVED sets lastSaveTime to 150, which is below 170, so the map stays dirty.
                    lastSaveTime = saveStartTime;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lornero.bubalububalububalu.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lornero.bubalububalububalu.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results. Merge loads fold a registered map into the current one and discard
     * its file; plain loads adopt the loaded map only if its name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeToCurrent = intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.MERGE_AND_DELETE", false);
                    if (mergeToCurrent) {
                        boolean loaded = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // A merge needs a map registered under this name; if none is found
                            // nothing is merged, deleted or broadcast.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.listener = cacheListener;
                                    cache.stateListener = statusListener;
                                    // The current map's entries go into the loaded map, which then
                                    // becomes current.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    // Keeps the registry's entry for the current name pointing at
                                    // the merged map.
                                    registerCache(currentFilename, AudioCacheService.this.cache);
                                }
                                {
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory; the delete result is ignored.
                                    File toDelete = getFileStreamPath(filename);
                                    final String path = toDelete.getAbsolutePath();
                                    if (toDelete.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.Callback() {
                                            @Override
                                            public void onResult(boolean ok) {
                                            }
                                        })
                                                .execute(path);
                                    }
                                }
                                // Stops later loadAndMerge calls for this name, now that its
                                // contents live in the current map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The merged map is now current, so it is no longer kept under
                                    // the old name.
                                    cacheMaps.remove(filename);
                                }
                                loaded = true;
                            }
                        }

                        if (loaded) {
                            // The merge is a change, so the map counts as dirty until saved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load whose file is no longer current only ends the load.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under this name and merges the previous
                            // map into it. loadingFilename is cleared only afterwards, so if no
                            // map is registered and loadingFilename still holds this name,
                            // loadFile does not start another load.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                // Only the load in flight is reported; a stale cancel is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                boolean mergeToCurrent = intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only flagged so it is not asked for again; no
                // error is broadcast.
                if (mergeToCurrent) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
                boolean mergeToCurrent = intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped; only the load in flight reports an error.
                if (!mergeToCurrent && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests forwarded for other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String cachePath = intent.getStringExtra("com.lornero.bubalububalububalu.extra.PATH");
                    // The autoplay extras reach this point because the original download extras
                    // were copied into the request.
                    if (intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // A pending URI also leaves the set and lowers the counter; DOWNLOADED is
                    // broadcast in both branches.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, cachePath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, cachePath);
                    }
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel changes nothing unless the URI is still pending.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lornero.bubalububalububalu.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Same handling as a cancel; no error is broadcast.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Null until onCreate; the null checks there keep each receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    //endregion

    //region Service overrides

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; low importance, hidden on the lock screen,
        // no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the EMPTY instance with a fresh one, so the service always
        // starts with a usable map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.stateListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lornero.bubalububalububalu.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lornero.bubalububalububalu.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lornero.bubalububalububalu.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lornero.bubalububalububalu.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration, so no save is considered in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared on registration, so no load is considered in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lornero.bubalububalububalu.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no broadcast can reach the map after it is set to null below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name lets the final saveCurrent start even if a save of the same file
            // was running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs only if dirty; its result cannot arrive here now that the saver receiver is gone.
        saveCurrent();
        if (cache != null) {
            cache.stateListener = null;
            cache.listener = null;
        }
        // After this every public accessor takes its no-map branch.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the default behaviour; no memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must not be null. START and SET_ITEM have no effect.
        String action = intent.getAction();
        if (action.equals("com.lornero.bubalububalububalu.AudioCache.action.START")) {
        }
        if (action.equals("com.lornero.bubalububalububalu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
            // A missing or empty name falls back to the current file; if that is also empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only while dirty; without it, it always runs.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        }
        if (action.equals("com.lornero.bubalububalububalu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lornero.bubalububalububalu.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores an empty result.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        if (action.equals("com.lornero.bubalububalububalu.AudioCache.action.SET_ITEM")) {

        }
        if (action.equals("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD")) {
            // A null URI makes download return false without side effects.
            download(intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI"), intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.OVERWRITE", false), intent.getBooleanExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false), intent.getParcelableExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT"));
        }
        if (action.equals("com.lornero.bubalububalububalu.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.lornero.bubalububalububalu.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the default behaviour; removing the task does not save or stop anything here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
    //endregion
}
