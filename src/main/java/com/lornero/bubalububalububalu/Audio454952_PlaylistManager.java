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

/** Background service that loads, expands and saves playlists and broadcasts the results to its
 *  clients. The current status of the manager is kept in shared preferences so that clients can
 *  check whether a playlist is being loaded, expanded or saved.
 */
public class Audio454952_PlaylistManager extends IntentService {
    /**
     * All request actions share this prefix, which getActionPrefix exposes. Broadcast actions
     * extend it too, e.g. ACTION_BASE + "broadcast" + ".ERROR".
     */
    private static final String ACTION_BASE =
        "com.example.bubalububalububalu.Audio454952.PlaylistManager.";
    private static final String EXTRA_BASE =
        "com.example.bubalububalububalu.PlaylistManager.";

    private static final String ACTION_CANCEL =
        ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND =
        ACTION_BASE + "action.EXPAND";
    private static final String ACTION_LOAD =
        ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE =
        ACTION_BASE + "action.SAVE";

    protected static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast";
    public static final String ACTION_BROADCAST_ERROR =
        ACTION_BROADCAST_BASE + ".ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";

    /** The string array resource identifiers used to expand the currently loaded playlist. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA_BASE + "extra.FILES_RES_ID";
    /** This is the extra for the ID of the playlist that a broadcast refers to. */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_BASE + "extra.PLAYLIST_ID";
    /** The file name of the playlist to be loaded or saved. */
    public static final String EXTRA_FILENAME =
        EXTRA_BASE + "extra.FILENAME";
    /** This is a boolean extra that can be passed to the playlist manager in order to determine
     *  whether the playlist should be saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    /**
     * String array resource identifier for the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    /** An intent's extra to get the status of the Playlist Manager. */
    protected static final String EXTRA_STATUS =
        EXTRA_BASE + "extra.STATUS";
    /** String array resource identifier for the track titles in the playlist. */
    public static final String EXTRA_TRACK_TITLES_RES_ID =
        EXTRA_BASE + "extra.TITLES_RES_ID";
    /* The maximum age, in ms, of a file for it to still be usable. Passed to the playlist manager
     * when loading the playlist file.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    protected static final String NAME = "Audio454952_PlaylistManager";
    private static final String PREFS_NAME =
        "com.example.bubalububalububalu.Audio454952.PlaylistManager";
    /**
     * Holds a PlaylistStatus name(). readStatus parses it with valueOf, so only enum names may be
     * stored here. A renamed constant makes an older stored value throw IllegalArgumentException.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it stays set after the service is destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /** The broadcast manager to broadcast events to clients. */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /** Expands the current playlist with the track details taken from resources. */
    private volatile Playlist.PlaylistExpander expander;
    /** Reads and writes playlist files. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the stored preference. broadcastError reads this field, so setStatus must run before
     * each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The default & only constructor is used by Android to instantiate the Playlist
     *  Manager.
     */
    public Audio454952_PlaylistManager() {
        super(NAME);
    }

    /** Creates the intent for the requested playlist to be loaded. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio454952_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check off. A missing extra is different:
        // onHandleIntent treats it as one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads the playlist from the given file. Returns null if the file is stale, missing or
     *  unreadable, or if loading was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        PlaylistStatus errorStatus;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before reading, so the load's own duration does not count
                // towards the file's age.
                long currentTime = System.currentTimeMillis();
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
                loader.load(this, filename);
                // A stopped read returns without a new status, so the stored status stays
                // LOADING; a failed one gives ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) { // loading has been stopped
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old gives STALE. A
                // timestamp in the future gives a negative age and is also STALE. With
                // maxAgeMillis 0 or less no age check is made.
                long age = currentTime - loader.timestamp;
                if ((maxAgeMillis > 0)
                        && ((age < 0)||(age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist p = loader.toPlaylist(this);
                setStatus (PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            } catch (FileNotFoundException e) {
                // file does not exist
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both count EXPANDING, so a client waiting for either also waits while
     * an expansion runs, which may end in a save.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /** Reads the manager's last stored status from the shared preferences. */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from preferences rather than the service field, so it can be checked
        // without the service running. A process that dies mid-operation leaves the last stored
        // status, e.g. LOADING.
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains(PREF_STATUS))) {
            status =
                PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /** Writes the playlist into the given file and broadcasts the result. */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null or empty filename, or a failed write all end in ERROR_SAVING and
        // an error broadcast.
        if (null != p) {
            if ((null != filename) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(p);
                if (null != loader) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so readStatus sees the new value once this
                // returns.
                editor.commit();
            }
        }
    }

    /** Broadcast an intent that one of the (many) requested operations has encountered an error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Loader and expander are stopped when the service finishes. */
    @Override
    public void onDestroy() {
        // Interrupts the loading only if saving is not in progress.
        if (status != PlaylistStatus.SAVING) {
            if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request with no filename
                // moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING as an error rather than NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (null != playlist) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id extra must name a string array. A missing extra defaults to
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TRACK_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename counts as non-empty here, so saving after expanding with no
                    // filename reaches savePlaylist and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    /* Expanding is skipped once a cancel request has arrived. */
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The id and title go to the constructor. Description, artwork, creator
                            // and info are copied below so the expanded playlist keeps them.
                            expander =
                                new Playlist.PlaylistExpander(playlist.id,
                                        playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a result, so a cancel arriving mid-expansion
                    // reports CANCELLED_EXPANDING.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The expanded broadcast goes out first. The status then moves on to
                        // SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whichever is current when this intent is handled, not when
                // it was sent.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must be set before any intent is handled.
        // onCreate runs before onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread at once.
            // onHandleIntent takes intents one at a time, behind the current one.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service regardless of other pending
                // start requests. onDestroy then stops the loader and expander.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
