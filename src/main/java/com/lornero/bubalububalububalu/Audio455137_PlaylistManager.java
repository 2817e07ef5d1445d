/*
 * Loads, expands and saves playlists on a background worker, one queued intent at a time, and
 * reports each outcome through local broadcasts. A load accepts the stored playlist only if it is
 * young enough, and a successful load or expand replaces the static current playlist. An expand
 * builds a fuller playlist from four string-array resources and can then save it. Every step
 * writes its status to shared preferences so other components can poll it through the static
 * helpers. A cancel request raises flags on the main thread that the worker checks between steps.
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

public class Audio455137_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix, while the extras use a separate stem, so
     * receivers must match each full string exactly.
     */
    private static final String PREFIX =
            "com.lornero.bubalububalububalu.Audio455137.PlaylistManager.";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    /**
     * Preferences file that holds a single key, STATUS, with the name of the latest
     * PlaylistStatus.
     */
    private static final String PREFERENCES_FILE =
            "com.lornero.bubalububalububalu.Audio455137.PlaylistManager";
    private static final String STATUS =
            "STATUS";
    private static final String PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR =
            PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance and is visible through the static accessors. A
     * successful load or expand replaces it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus. Error and not-loaded broadcasts read
     * it, as does onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. Once set, cancelled stays true for the rest
     * of this instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio455137_PlaylistManager() {
        super("Audio455137_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio455137_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the playlist was cancelled, failed, stale or missing, leaving the reason
     * in status. Only the fresh case notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus loadingStatus;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before load runs, so the age is measured from the moment
                // the request began.
                long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation no status is set here and null is returned, so the stored status
                // stays LOADING; a failure gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 1,000 ms before start, the
                    // age is 1,000 and the playlist is accepted. A timestamp later than start
                    // gives a negative age and counts as STALE.
                    long ageMillisecs = startMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0l || (ageMillisecs >= 0l && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (loader.hasFailed()) {
                    loadingStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(loadingStatus);
                }
            } catch (FileNotFoundException notFound) {
                loadingStatus = PlaylistStatus.NOT_FOUND;
                setStatus(loadingStatus);
            } catch (IOException ex) {
                ex.printStackTrace();
                loadingStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(loadingStatus);
            }
        }
        return playlist;
    }

    /**
     * Static and backed by preferences, so any component can poll progress without a reference to
     * the running service. It gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, before SAVING is recorded.
        if (playlist == null || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, so onDestroy and a cancel request now act on the save
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // SAVED is written before the broadcast, so a receiver that calls readStatus
                // already sees it.
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is on disk before the next step runs or
     * broadcasts.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The intent carries the current status, so callers must call setStatus before this to report
     * the right reason.
     */
    private void broadcastError(String filename, String playlistIdentifier) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistIdentifier != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this, so it has to exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading still in progress; a running save is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whenever it is pending or running, with no exemption like the
        // one for saving.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            PlaylistStatus loadingStatus;
            PlaylistStatus loadingCancelledStatus;
            PlaylistStatus expandingCancelledStatus;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day, whereas intents from
                // createLoadIntent pass 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || ("".equals(filename))) {
                    loadingStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(loadingStatus);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading, so a cancel that arrives mid-load
                // overrides whatever status loadPlaylist set, including FRESH.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && (expander.isCancelled()))) {
                    loadingCancelledStatus = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(loadingCancelledStatus);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only here and after a successful
                        // expand.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in currentPlaylist, and
                // without one it reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String identifier = playlist.id;
                    // Callers must supply all four array resource ids. The four arrays are passed
                    // to expand side by side.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename gives !"".equals(null), which is true, so save can
                    // still be true. savePlaylist then records ERROR_SAVING and broadcasts an
                    // error.
                    boolean save = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // This catches a cancel that arrived before expansion started. Its error
                    // broadcast carries the playlist id but no filename.
                    if (cancelled) {
                        expandingCancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(expandingCancelledStatus);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the id and name of the loaded playlist, and
                            // the lines below copy over its other descriptive fields.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                //  Migrate values from loaded playlist to expanded one
                                expander.description = playlist.description;
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist =
                                        expander.expand(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand takes priority over any result that was built.
                    if (expander != null && expander.isCancelled()) {
                        expandingCancelledStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(expandingCancelledStatus);
                        broadcastError(null, identifier);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving runs only after the EXPANDED broadcast, so receivers learn of the
                        // expansion before any SAVED or error broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        expandingCancelledStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(expandingCancelledStatus);
                        broadcastError(null, identifier);
                    }
                } else {
                    expandingCancelledStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(expandingCancelledStatus);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING if there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Note: cancel operation is handled in onStartCommand to stop even before
                //  asynchronous work starts on a background thread.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the flags take effect while
        // the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue is drained, and onDestroy then cancels any
            // loader or expander still active.
            stopSelf();
        }
        // The cancel intent is still queued to onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
