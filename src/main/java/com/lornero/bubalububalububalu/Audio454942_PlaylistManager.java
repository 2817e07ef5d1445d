/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four string-array resources
 * through Playlist.PlaylistExpander, and SAVE writes the current playlist out. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, where other components read it
 * through the static helpers. Results go out as local broadcasts carrying filename, playlist id or
 * status extras. The loaded or expanded playlist lives in a static field shared by all callers,
 * and CANCEL is caught in onStartCommand so it can reach work already running in onHandleIntent.
 */
package com.lornero.bubalububalububalu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454942_PlaylistManager
        extends IntentService
{
    public Audio454942_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio454942_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age is set to 0, which loadPlaylist
     * treats as no age limit. An intent without that extra gets one day instead in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context,
                                   final String playlistFilename)
    {
        final Intent intent = new Intent
                (
                        "com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.LOAD",
                        null,
                        context,
                        Audio454942_PlaylistManager.class
                );
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the loader reports cancelled or failed, or when the file is too old. Only
     * the age case sets STALE.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMilliSecs)
    {
        // A new loader replaces the field on each call, so a cancel from onStartCommand or
        // onDestroy reaches the load in progress rather than an earlier one.
        this.loader = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;

        if (null != this.loader)
        {
            try
            {
                // The start time is taken before reading, so the age is measured from when the
                // load began. Example: a start at 10,000 and a file timestamp of 4,000 give an age
                // of 6,000, which is STALE with a max age of 5,000.
                final long loadStartMilliSecs = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled load sets no status here; onHandleIntent sees the cancelled loader
                // and records CANCELLED_LOADING.
                if (this.loader.isCancelled())
                {
                    return newPlaylist;
                }
                if (this.loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return newPlaylist;
                }
                final long ageMilliSecs = loadStartMilliSecs
                        - this.loader.timestamp;
                // The age check applies only when the max age is positive. A timestamp later than
                // the start gives a negative age, which also counts as stale.
                if (maxAgeMilliSecs > 0L)
                {
                    if ((ageMilliSecs < 0L)
                            || (ageMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                }
                // FRESH is recorded and AudioService is told only after toPlaylist has returned.
                newPlaylist = this.loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before the general IOException, so a missing
                // file gets its own status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the same preferences file that setStatus commits to, so any context in the app can see
     * the latest status without holding the service. With no stored entry the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
                = context.getSharedPreferences("com.lornero.bubalububalububalu.Audio454942.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs)
        {
            if (prefs.contains("STATUS"))
            {
                // The stored string must name a PlaylistStatus constant; setStatus only ever
                // stores name() values.
                status = PlaylistStatus.valueOf
                        (
                                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                        );
            }
        }
        return status;
    }

    /**
     * Returns the prefix shared by this service's action and broadcast action strings.
     */
    public static String getActionPrefix()
    {
        return "com.lornero.bubalububalububalu.Audio454942.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that SAVE writes out and EXPAND starts from. It sends no
     * broadcast and changes no status.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist)
    {
        Audio454942_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast. Otherwise the playlist is written through a new loader, and success sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename)
    {
        if ((null == playlist) || (null == filename) || ("".equals(filename)))
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else
        {
            // SAVING is set before the write, so onDestroy leaves this loader running until the
            // save finishes.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null != this.loader)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field that broadcastError and onDestroy read, then commits synchronously, so
     * readStatus elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;
        final SharedPreferences prefs
                = getSharedPreferences("com.lornero.bubalububalububalu.Audio454942.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the status before calling this.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
        {
            broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId)
        {
            broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio454942_PlaylistManager.currentPlaylist;
    }

    /**
     * Each of these helpers reads the persisted status, not the field, so it works from any
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager is obtained here, before any intent is handled, because every
        // result path in onHandleIntent sends through it.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish. Under any other status, a loader that is still
        // loading or saving is marked cancelled.
        if (PlaylistStatus.SAVING != this.status)
        {
            if (null != loader)
            {
                if (this.loader.isLoading() || this.loader.isSaving())
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whether it is running or still pending.
        if (null != this.expander)
        {
            if (this.expander.isRunning())
            {
                this.expander.cancel();
            }
            else if (this.expander.isPending())
            {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles queued intents one at a time on the worker thread and dispatches on the action.
     * CANCEL needs no work here because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename
                        = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
                // Without the extra the max age is one day; createLoadIntent always supplies 0,
                // which turns the age check off.
                final long maxAgeMilliSecs
                        = intent.getLongExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast has no FILENAME extra when the name is null.
                if ((null == playlistFilename) || ("".equals(playlistFilename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
                else
                {
                    final Playlist newPlaylist
                            = loadPlaylist(playlistFilename, maxAgeMilliSecs);
                    // A cancel request, a cancelled loader, or a cancelled expander all
                    // end as CANCELLED_LOADING, even if a playlist came back.
                    if (this.cancelled
                            || ((null != this.loader) && this.loader.isCancelled())
                            || ((null != this.expander) && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                    }
                    else if (null != newPlaylist)
                    {
                        if (null != newPlaylist)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast goes out, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            Audio454942_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
                                    playlistFilename);
                            broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS",
                                this.status.name());
                        broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
                                playlistFilename);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is stored first, so isExpanding and the combined helpers report it
                // while the work runs.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = Audio454942_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;

                // Expansion needs a current playlist. Without one it ends with ERROR_EXPANDING and
                // an error broadcast carrying neither filename nor id.
                if (null != oldPlaylist)
                {
                    final String playlistId = oldPlaylist.id;
                    final int filesResId
                            = intent.getIntExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId
                            = intent.getIntExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId
                            = intent.getIntExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId
                            = intent.getIntExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename
                            = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
                    // A save is requested only when SAVE_AFTER_EXPANDING is true and the filename
                    // is not the empty string. A null filename passes this test, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = ((!"".equals(filename))
                            && intent.getBooleanExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    // A cancel that arrived before expansion started ends here, before any
                    // expander is built.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (null != oldPlaylist)
                    {
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            // The expander starts from the old playlist's id and name.
                            this.expander = new Playlist.PlaylistExpander
                                    (
                                            oldPlaylist.id,
                                            oldPlaylist.name
                                    );
                            if (null != this.expander)
                            {
                                final String[] fileUris
                                        = resources.getStringArray(filesResId);
                                final String[] titles
                                        = resources.getStringArray(titlesResId);
                                final String[] descriptions
                                        = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes
                                        = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the metadata of the one it
                                // replaces.
                                this.expander.description = oldPlaylist.description;
                                this.expander.creator = oldPlaylist.creator;
                                this.expander.info = oldPlaylist.info;
                                this.expander.artwork = oldPlaylist.artwork;

                                // expand takes the four arrays together, and build then produces
                                // the replacement playlist.
                                newPlaylist = this.expander
                                        .expand(fileUris, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during expansion overrides any playlist that expand returned.
                    if ((null != this.expander)
                            && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (null != newPlaylist)
                    {
                        // EXPANDED is stored and AudioService is told before the shared playlist
                        // is swapped and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (null != newPlaylist)
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio454942_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in this same worker call, after the broadcast, and sets
                        // its own SAVING, SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVING is set here and again inside savePlaylist. The shared current playlist is
                // the one saved, and a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist
                        (
                                Audio454942_PlaylistManager.currentPlaylist,
                                intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME")
                        );
            }
            else if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.CANCEL".equals(action))
            {
                // nothing to do, see onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * reaches a load or expansion already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing in this class clears the flag, so after a cancel every later LOAD with a
                // filename and every later EXPAND with a current playlist handled by this instance
                // ends as cancelled.
                this.cancelled = true;
                if (null != loader)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander)
                {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to super, which queues it, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static and shared across instances and threads. LOAD, EXPAND and setCurrentPlaylist write
     * it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy read and write them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
}
