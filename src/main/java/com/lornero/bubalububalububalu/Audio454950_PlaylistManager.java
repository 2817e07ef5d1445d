/*
 * Runs playlist work on the service's background worker thread. LOAD reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources named in the intent, and SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus, kept both in a field and in shared preferences, so the static getStatus,
 * isLoading, isSaving and isExpanding helpers can read it from any context. Results go out as
 * local broadcasts, and a loaded or expanded playlist becomes the static current playlist that
 * EXPAND and SAVE work on, so those two need an earlier LOAD or setCurrentPlaylist. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service, and onDestroy cancels them as well.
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

public class Audio454950_PlaylistManager
extends IntentService {
	/**
	 * Shared by every instance of the service and by callers of the static accessors; LOAD and
	 * EXPAND replace it on success, and EXPAND and SAVE read it. onDestroy does not reset it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL in onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile; it is never reset, so later LOAD and EXPAND work in this
	 * instance also reports a cancel.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader and expander of the current task are held in fields so the main thread can cancel
	 * them from onStartCommand or onDestroy while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	/**
	 * IntentService gives this name to its worker thread.
	 */
	public Audio454950_PlaylistManager() {
		super("Audio454950_PlaylistManager");
	}

	/** Creates an intent that loads the given playlist file without an age limit.
	 * 
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.lornero.bubalububalububalu.Audio454950.PlaylistManager.action.LOAD",
			null,
			context,
			Audio454950_PlaylistManager.class);
		intent.putExtra(
			"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra(
			"com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}


	/**
	 * Returns null on a cancel, a loader error, a stale file or a missing file. After a cancel the
	 * status stays LOADING; a loader error gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		if((loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before the load, so the age counts from when loading began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// A positive maxAgeMillis rejects playlists that are older than that
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day) and a file stamped two days
					// back, age is 172,800,000, so the result is STALE; a timestamp later than now
					// gives a negative age and is STALE as well.
					if(maxAgeMillis > 0L && (age<0 || age>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.toPlaylist(this);
					// Playlist loaded
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for a cancel.
					AudioService.onPlaylistLoaded(playlist);
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is caught before the general IOException so a missing file
				// gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Reads the status persisted by setStatus, so it works from any context and after the service
	 * has stopped; with no stored value it gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.lornero.bubalububalububalu.Audio454950.PlaylistManager",
			MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// setStatus stores name(), so valueOf reverses it; a stored value that is not a
			// PlaylistStatus name would make valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Action and broadcast names in this class start with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.lornero.bubalububalububalu.Audio454950.PlaylistManager.";
	}

	/** Sets the static currentPlaylist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is flagged as cancelled only while it loads or saves and the status is not
		// SAVING, so a save under way is not flagged here.
		if(status != PlaylistStatus.SAVING
			&& loader != null
			&& (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// A pending or running expander is cancelled too.
		if(expander != null
			&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise it writes through a new loader wrapping the playlist and ends with
	 * SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field so a CANCEL during the save can reach it.
		if((loader = new Playlist.PlaylistLoader(playlist)) != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.lornero.bubalububalububalu.Audio454950.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(
					Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
					"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
					filename);
				// PLAYLIST_SAVED carries the filename but not the playlist id.
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch(IOException ioex) {
				ioex.printStackTrace();
				// FileNotFoundException is an IOException too, so a file that cannot be opened
				// also ends as ERROR_SAVING.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Updates the field and persists the name under STATUS; commit writes synchronously, so
	 * getStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences
			= getSharedPreferences(
				"com.lornero.bubalububalububalu.Audio454950.PlaylistManager",
				MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast with the current status and whichever of filename and playlistID
	 * are not null, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.lornero.bubalububalububalu.Audio454950.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS",
			status.name());
		if(filename != null)
			broadcastIntent.putExtra(
				"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
				filename);
		if(playlistID != null)
			broadcastIntent.putExtra(
				"com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID",
				playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Loads, expands or saves a playlist, depending on the intent's action.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if("com.lornero.bubalububalububalu.Audio454950.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so a bad intent moves straight
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check off.
				long maxAgeMillis = intent.getLongExtra(
					"com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel can come from the flag, the loader or an expander left from an earlier
				// EXPAND in this instance; any of them gives CANCELLED_LOADING, even when a
				// playlist was loaded.
				if(cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if(playlist != null) {
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.lornero.bubalububalububalu.Audio454950.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the current one before the broadcast is
							// sent, so receivers can read it through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
								"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
								filename);
							broadcastIntent.putExtra(
								"com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.lornero.bubalububalububalu.Audio454950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS",
							status.name());
						broadcastIntent.putExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME",
							filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if("com.lornero.bubalububalububalu.Audio454950.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistID;

				// No playlist to expand
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is kept apart so the cancel and error broadcasts below can name the
				// playlist.
				playlistID = playlist.id;

				String filename;
				// Saving after the expand needs SAVE_AFTER_EXPANDING set to true and a filename
				// that is not empty.
				boolean saveExpPlaylist =
					!"".equals(
						filename = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME"))
					&& intent.getBooleanExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);

				// Expander preparation
				Playlist expanded = null;

				Resources resources;
				// A CANCEL that arrived earlier stops the expand before the expander is built.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null
					&& (resources = getResources()) != null
					&& (expander = new Playlist.PlaylistExpander(
						playlist.id,
						playlist.name))
						!= null)
				{
					String[] filePartsArray, titlePartsArray, descriptionPartsArray,
						trackTypePartsArray;

					// Each array comes from a string-array resource whose id is in an extra; the
					// default 0 is not a valid resource id, so each extra must be present or
					// getStringArray throws Resources.NotFoundException.
					filePartsArray = resources.getStringArray
						(intent.getIntExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID",
							0));
					titlePartsArray = resources.getStringArray
						(intent.getIntExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID",
							0));
					descriptionPartsArray = resources.getStringArray
						(intent.getIntExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0));
					trackTypePartsArray = resources.getStringArray
						(intent.getIntExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0));

					// The expanded playlist keeps the source playlist's creator, info, description
					// and artwork; its id and name came through the constructor.
					expander.creator = playlist.creator;
					expander.info = playlist.info;
					expander.description = playlist.description;
					expander.artwork = playlist.artwork;

					// Expanding
					expanded = expander.expand(
						filePartsArray,
						titlePartsArray,
						descriptionPartsArray,
						trackTypePartsArray).build();
				}

				// A cancel seen by the expander wins over a result, so a playlist built just
				// before the cancel is dropped and never becomes current.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if(expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService learns of the new playlist before it replaces the current one
					// and before the broadcast.
					AudioService.onPlaylistExpanded(expanded);

					if(expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.lornero.bubalububalububalu.Audio454950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(
							"com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID",
							expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if(saveExpPlaylist) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if("com.lornero.bubalububalububalu.Audio454950.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored here and again inside savePlaylist; a missing current playlist
				// or filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(
					"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if("com.lornero.bubalububalububalu.Audio454950.PlaylistManager.action.CANCEL".equals(action)) {
				;	// Cancellation is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && "com.lornero.bubalububalububalu.Audio454950.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// stopSelf ends the service, and onDestroy repeats the cancellation for any loader or
			// expander still working.
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
