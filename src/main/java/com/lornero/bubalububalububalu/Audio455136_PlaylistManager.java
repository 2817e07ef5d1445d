/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in the volatile
 * status field and under the "STATUS" key of a private SharedPreferences file. The static
 * getStatus, isLoading, isSaving and isExpanding helpers read that key from any ContextWrapper,
 * without binding to the service. Loaded or expanded playlists are kept in the static
 * lastPlaylist, which an expand request extends and a save request writes out, so expand and save
 * need an earlier load or setLastPlaylist call. Cancellation arrives through onStartCommand on the
 * main thread, which sets the cancelled flag and marks the current loader and expander cancelled
 * while onHandleIntent may still be working.
 */
package com.lornero.bubalububalububalu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands or saves a playlist in the background.
 * Results are sent as local broadcasts.
 * Parameters from incoming intents (if specified):
 * - extra FILENAME: filename from which to create the playlist (load action)
 * - extra MAX_AGE_MILLISECS - maximum age of stored playlist in milliseconds; 
 *   defaults to 24 hours (load action)
 * - extra FILES_RES_ID: resource ID for string array with the files of the items (expand action)
 * - extra TITLES_RES_ID: resource ID for string array with titles of the items (expand action)
 * - extra DESCRIPTIONS_RES_ID: resource ID for string array with descriptions 
 *   of the items (expand action)
 * - extra TRACK_TYPES_RES_ID: resource ID for string array with types of the items (expand action)
 * - extra SAVE_AFTER_EXPANDING - flag specifying whether a playlist is to be saved 
 *   after it was expanded; by default, the value is false (expand action)
 * - extra FILENAME: filename under which to save the playlist (save action)
 */
public class Audio455136_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the persisted status; getPrefix appends a dot
     * to it.
     */
    final private static String PREFS_NAME = "com.lornero.bubalububalububalu.Audio455136.PlaylistManager";
	/**
	 * Actions are matched by exact string in onHandleIntent, and ACTION_CANCEL also in
	 * onStartCommand.
	 */
	final public static String ACTION_PREFIX = "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.action.";
    final public static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    final public static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    final public static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    final public static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    final public static String EXTRA_PREFIX = "com.lornero.bubalububalububalu.PlaylistManager.extra.";
    /**
     * Carries PlaylistStatus.name() in PLAYLIST_NOT_LOADED and ERROR broadcasts so receivers can
     * tell why a request ended.
     */
    final public static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    final public static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    final public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    final public static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // extras for expanding a playlist
    final public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so it is
     * delivered only inside this process.
     */
    final private static String BROADCAST_PREFIX = "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.";
    final public static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final public static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final public static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final public static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final public static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLastPlaylist and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; these references are how a cancel reaches the running job.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL in onStartCommand and checked after a load and before an expansion; no
     * code here sets it back to false, so it stays true for the rest of this service instance.
     */
    volatile private boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError reads this field for EXTRA_STATUS, so each path sets the status before it
     * broadcasts.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio455136_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super(Audio455136_PlaylistManager.class.getSimpleName());
    }

    /**
     * Max age 0 makes the stored playlist acceptable whatever its age, unlike the 24-hour default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename the name of the playlist file
     * @param maxAgeMillisecs the maximum age (in milliseconds) (0 = all ages are allowed) 
     * 
     * @return a playlist or null if no playlist could be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every path except a successful conversion at the end of the try block.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // cancelled or failed -> nothing to return
                if (loader.isCancelled() || loader.hasFailed()) {
                    // This returns null. The caller then reports a cancelled load as
                    // CANCELLED_LOADING, and a failed one with the ERROR_LOADING set here.
                    if (loader.hasFailed()) {
                        status = PlaylistStatus.ERROR_LOADING;
                        setStatus(status);
                    }
                    return playlist;
                }
                // Age relative to the start of the load. With the 24-hour default the limit is
                // 86,400,000 ms: a playlist stamped 25 hours earlier gives 90,000,000 and is
                // STALE. A timestamp in the future gives a negative delta and is also rejected. A
                // limit of 0 skips the check.
                long deltaMillisecs = now - loader.timestamp;
                // check age restriction
                if (maxAgeMillisecs > 0 && (deltaMillisecs < 0 || deltaMillisecs > maxAgeMillisecs)) {
                    // the playlist is too old -> return nothing
                    status = PlaylistStatus.STALE;
                    setStatus(status);
                    return playlist;
                }
                // Only a playlist that passed both checks is built, marked FRESH and handed to
                // AudioService; the caller then stores it in lastPlaylist and broadcasts it.
                playlist = loader.toPlaylist(this);
                status = PlaylistStatus.FRESH;
                setStatus(status);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O failures,
                // which become ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component; returns UNKNOWN
     * when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // use the default status if nothing can be found out
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String valueName = "STATUS";
        if (prefs != null && prefs.contains(valueName))
            status = PlaylistStatus.valueOf(prefs.getString(valueName, 
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }
    
    /**
     * Lets other code supply the playlist that a later expand or save request works on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename or an IOException leaves isError true; that sets
     * ERROR_SAVING and sends BROADCAST_ERROR with the filename. Success sends PLAYLIST_SAVED with
     * the filename instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isError = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            status = PlaylistStatus.SAVING;
            setStatus(status);
            // Kept in the loader field so an ACTION_CANCEL can mark it cancelled; onDestroy leaves
            // it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                isError = false;
                status = PlaylistStatus.SAVED;
                setStatus(status);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (isError) {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before this method
     * returns and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlistId are added only when non-null; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
      super.onCreate();
      // Obtained once per service instance; every broadcast below goes through it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

    /**
     * A loader is marked cancelled only while it is still loading or saving and status isn't
     * SAVING, so a save in progress is not cut off here; a pending or running expander is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // abort loader
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // abort expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread for each queued intent in turn, so only onStartCommand can
     * affect a request that is already running.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if (ACTION_LOAD.equals(action)) {
                // load the playlist
                status = PlaylistStatus.LOADING;
                setStatus(status);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0
                // instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // check for cancellation first
                    if (cancelled 
                            || loader != null && loader.isCancelled() 
                            || expander != null && expander.isCancelled()) {
                        // A cancel wins even if loadPlaylist returned a playlist: lastPlaylist
                        // stays as it was and receivers get BROADCAST_ERROR with
                        // CANCELLED_LOADING.
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                    } else {
                        // if playlist found...
                        if (playlist == null) {
                            // EXTRA_STATUS tells receivers why nothing was loaded: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // ...then store it and inform the receivers
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so a receiver calling
                                // getLastPlaylist sees the new playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the last playlist with the items from the given resources
                status = PlaylistStatus.EXPANDING;
                setStatus(status);
                Playlist playlist = null;
                // Works on the playlist from the last load, expand or setLastPlaylist; without one
                // the request ends in ERROR_EXPANDING with neither filename nor id.
                Playlist unexpandedPlaylist = lastPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // An empty filename disables saving whatever the flag says. A null filename
                    // still reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that was already received stops the request before any resources
                    // are read.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the base playlist's id and name, and the lines
                            // below copy its info, creator, description and artwork.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] fileUrls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                expander.info = unexpandedPlaylist.info;
                                expander.creator = unexpandedPlaylist.creator;
                                expander.description = unexpandedPlaylist.description;
                                expander.artwork = unexpandedPlaylist.artwork;
                                // The four string arrays are passed in this order, and build
                                // produces the new playlist.
                                playlist = expander.expand(fileUrls, titles, descriptions, trackTypeStrings)
                                .build();
                            }
                        }
                    }
                    // check for cancellation
                    if (expander != null && expander.isCancelled()) {
                        // Checked after expand returns, so a cancel that arrived during expansion
                        // discards the result and lastPlaylist is not replaced.
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            status = PlaylistStatus.EXPANDED;
                            setStatus(status);
                            // AudioService is told first, and lastPlaylist is replaced before
                            // receivers are notified.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers get
                            // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an error, and the
                            // persisted status moves on from EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Reached when resources or the expander were unavailable.
                            status = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(status);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                setStatus(status);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // it just does nothing
            }    
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * busy with an earlier request; the cancel intent is still passed on to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handle cancel intent here
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly makes isCancelled report true, which the load
                    // path checks once load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id asks the whole service to stop, whatever other
                // start requests are pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
