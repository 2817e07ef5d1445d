/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: intents are handled
 * one at a time on a worker thread, and results go out as local broadcasts. Progress is kept in a
 * volatile field and also stored in private SharedPreferences, so the static readStatus helpers
 * can query it from other components without a service instance. The playlist last loaded or
 * expanded sits in a static field; expand and save both work on it, so a load or setLoadedPlaylist
 * must come first. A cancel is caught in onStartCommand on the main thread and sets flags that the
 * worker checks once a load or expand returns.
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

public class Audio455134_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load or save. It is volatile because onStartCommand and onDestroy, on the
	 * main thread, mark it cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance between intents. It is set by
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Broadcasts take their STATUS extra from this field, so updateStatus has to run before
	 * broadcastError or the PLAYLIST_NOT_LOADED broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked on the worker thread after a load or
	 * expand.
	 */
	private volatile boolean cancelled;
	
	public Audio455134_PlaylistManager() {
		super("Audio455134_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * These helpers read the stored status rather than the instance field, so they work with any
	 * context even when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.lornero.bubalububalububalu.Audio455134.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the enum name
	 * written by updateStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lornero.bubalububalububalu.Audio455134.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.LOAD", null,
				context, Audio455134_PlaylistManager.class);
		intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a saved
		// playlist of any age; without this extra, the age limit would default to one day.
		intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.LOAD".equals(action)) { //$NON-NLS-1$
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, because a CANCEL arriving on the main thread
				// during the load sets these flags. An expander left over from an earlier expand
				// also counts if it was cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// On success broadcastPlaylistLoaded also stores the playlist in
					// loadedPlaylist, which EXPAND and SAVE use later.
					if (playlist != null)
						broadcastPlaylistLoaded(playlist, filename);
					else {
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING. If the loader reported cancel, it is still LOADING.
						Intent bintent = new Intent();
						bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS", status.name());
						bintent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(bintent);
					}
				}
			}
			else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.EXPAND".equals(action)) { //$NON-NLS-1$
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				// EXPAND needs a playlist from a previous load. With none, it reports
				// ERROR_EXPANDING and sends no playlist id.
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured here so the error broadcasts after expanding can still name
				// the source playlist.
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFilename = intent.getStringExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
				// savePlaylist runs only when this flag is set and the filename is not empty;
				// savePlaylist itself rejects a null filename with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(saveFilename) && 
						intent.getBooleanExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
				Playlist expanded = null;
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new expander copies the source playlist's metadata, then builds the
						// expanded playlist from the four string-array resources named in the
						// intent.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions =	resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.creator = playlist.creator;
							expander.info = playlist.info;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before success, so a cancel during expand is reported as
				// CANCELLED_EXPANDING even if a result was built.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null) {
					// Order: status EXPANDED, notify AudioService, broadcast (which replaces
					// loadedPlaylist), then the optional save, which moves the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);
					if (saveAfterExpanding)
						savePlaylist(expanded, saveFilename);
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.SAVE".equals(action)) { //$NON-NLS-1$
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME");
				// SAVE writes whatever loadedPlaylist holds; when it is null, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so stopping the service does not
		// mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent only reaches it
			// after the current intent finishes. The super call still queues it, and
			// onHandleIntent then ignores it.
			if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Ends either in SAVED with a PLAYLIST_SAVED broadcast or in ERROR_SAVING with an error
	 * broadcast. An IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING
	 * when the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not add to the
				// age. For example, with a max age of 86400000 and a timestamp 25 hours old, the
				// age is 90000000, which is too old, so the status is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// a non-positive max age accepts a saved playlist of any age
				long age = now - loader.timestamp;
				// A negative age, meaning a timestamp in the future, also counts as stale.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// AudioService hears of the load before onHandleIntent sends the PLAYLIST_LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.lornero.bubalububalububalu.Audio455134.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status before the next broadcast goes out.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast, so receivers that call getLoadedPlaylist get the new
			// playlist.
			loadedPlaylist = playlist;
			intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the source playlist with the expanded one before receivers hear of it.
			loadedPlaylist = playlist;
			intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * FILENAME and PLAYLIST_ID extras are added only when they are non-null, so receivers have to
	 * handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
