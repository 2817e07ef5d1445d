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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * It stores its progress as a PlaylistStatus in shared preferences and reports results through
 * local broadcasts whose actions start with ACTION_PREFIX + "broadcast.".
 */
public class Audio455131_PlaylistManager extends IntentService {

	// Actions with which this intent service can be called.
	private static final String ACTION_PREFIX = "com.lornero.bubalububalububalu.Audio455131.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts which the manager can issue.
	private static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String ERROR = "ERROR";

	// Extras carried by the intents and broadcasts.
	private static final String EXTRA_PREFIX = "com.lornero.bubalububalububalu.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Maximum playlist age used when the load intent does not give one (one day).
	private static final long DEFAULT_TIME_TO_LIVE = DateUtils.DAY_IN_MILLIS;

	// Playlist store.
	private volatile Playlist.PlaylistLoader playlistStore;

	// Playlist expander.
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Broadcast manager.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Loaded playlist.
	private static Playlist loadedPlaylist = null;

	// Status of the playlist manager system.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancelled flag.
	private volatile boolean cancelled = false;

	public Audio455131_PlaylistManager() {
		super("Audio455131_PlaylistManager");
	}

	/**
	 * Creates a load intent.
	 *
	 * @param context
	 *            The context.
	 * @param fileName
	 *            The name of the file to load.
	 *
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio455131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check in loadPlaylist, so a playlist of any age loads.
		// DEFAULT_TIME_TO_LIVE (one day) applies only to load intents that lack this
		// extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads playlist.
	 *
	 * @param fileName
	 *            The file name for the playlist.
	 *
	 * @param maxAgeMilliseconds
	 *            The maximum age of the playlist. Older playlists will not be loaded.
	 * @return The playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

		// Construct the new store.
		playlistStore = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistStore != null) {

			try {

				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();

				// Load the playlist.
				playlistStore.load(this, fileName);

				// When the store is cancelled, no status is set here and null is returned, so the
				// status stays LOADING as set by onHandleIntent. A failed store gives ERROR_LOADING.
				if (!playlistStore.isCancelled()) {

					if (!playlistStore.hasFailed()) {

						// Check if the playlist has expired.
						long playlistAge = currentTime
								- playlistStore.timestamp;

						// A max age of zero or less accepts any age. Otherwise the age must fall
						// in [0, max]. With max 86400000, an age of 90000000 or a timestamp 1000
						// ms in the future (age -1000) both give STALE and a null result.
						if (maxAgeMilliseconds <= 0
								|| (playlistAge >= 0 && playlistAge <= maxAgeMilliseconds)) {

							playlist = playlistStore.toPlaylist(this);

							setStatus(PlaylistStatus.FRESH);

							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}

				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	}

	/**
	 * Returns the status last persisted by setStatus, for callers outside the service, or UNKNOWN
	 * when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				"com.lornero.bubalububalububalu.Audio455131.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;

	}

	/**
	 * Gets the action prefix to use in filtering broadcasts.
	 *
	 * @return The action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the loaded playlist.
	 *
	 * @param loadedPlaylist The playlist.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		// The field is static, so the playlist outlives each service instance, which IntentService
		// stops once its queue is empty.
		Audio455131_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the playlist.
	 *
	 * @param playlist The playlist.
	 * @param playlistFileName The playlist file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		// A null playlist, or a null or empty file name, skips saving and falls through to
		// ERROR_SAVING below.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {

				playlistStore.save(this, playlistFileName);

				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PREFIX + "broadcast." + PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME,
					playlistFileName);

				// Broadcaster.
				broadcastManager.sendBroadcast(savedIntent);
				// Returning here keeps a successful save out of the error reporting below. An
				// IOException falls through to it.
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// Error broadcaster.
		broadcastError(playlistFileName, null);
	}

	/**
	 * Sets status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds EXTRA_STATUS in broadcastError. The persisted copy is what readStatus
		// returns to other components.
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.lornero.bubalububalububalu.Audio455131.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status, so callers set the failing status first.
	 * A null file name or playlist ID leaves that extra out.
	 */
	private void broadcastError(String playlistFileName, String loadedPlaylistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast." + ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status
				.name());
		if (playlistFileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME,
					playlistFileName);
		}
		if (loadedPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
					loadedPlaylistId);
		}

		// Error broadcaster.
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * @return the playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

	}

	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as saving too, since an expansion can be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the broadcast manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A store that is saving is left running, so a save in progress is not cut off when the
		// service stops.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long timeToLive = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_TIME_TO_LIVE);

				// Check for empty file names.
				boolean error = false;
				// A missing or empty file name gives ERROR_LOADING without creating a store.
				if (fileName == null || "".equals(fileName)) {
					error = true;
				}

				if (!error) {

					// Load the playlist.
					Playlist playlist = loadPlaylist(fileName, timeToLive);

					// A cancel can arrive through onStartCommand while the load runs, so the flags
					// are checked after loading. Any one of them turns the result into
					// CANCELLED_LOADING.
					if (!cancelled
							&& (playlistStore == null || !playlistStore
									.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						// A null playlist covers stale, missing, unreadable and failed loads, and
						// EXTRA_STATUS tells them apart.
						if (playlist == null) {
							// Publish the not loaded broadcast.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent
									.setAction(ACTION_PREFIX
											+ "broadcast." + PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS,
											status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME,
									fileName);

							// Issue the not loaded broadcast.
							broadcastManager.sendBroadcast(notLoadedIntent);
						}

						else {

							if (playlist != null) {
								// Publish the loaded broadcast.
								Intent loadedIntent = new Intent();
								loadedIntent
										.setAction(ACTION_PREFIX
												+ "broadcast." + PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// Store the loaded playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME,
										fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);

								// Issue the loaded broadcast.
								broadcastManager.sendBroadcast(loadedIntent);
							}

						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Issue the cancelled broadcast.
						broadcastError(fileName, null);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					// Issue the error broadcast.
					broadcastError(fileName, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Take the currently loaded playlist.
				Playlist playlistToExpand = loadedPlaylist;

				if (playlistToExpand != null) {

					String playlistId = playlistToExpand.id;

					// Playlist to return - null if not available.
					Playlist playlist = null;

					// Get items from the intent.
					int filesArResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Process expansion requests.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Issue the cancel broadcast.
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();

						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(
									playlistToExpand.id,
									playlistToExpand.name);

							if (playlistExpander != null) {
								// Each resource ID defaults to 0 when its extra is absent.
								// getStringArray throws Resources.NotFoundException for an ID that
								// does not exist, so all four must be supplied.
								String[] files = resources
										.getStringArray(filesArResId);
								String[] titles = resources
										.getStringArray(titlesArResId);
								String[] descriptions = resources
										.getStringArray(descriptionsArResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesArResId);

								playlistExpander.creator = playlistToExpand.creator;
								playlistExpander.info = playlistToExpand.info;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.artwork = playlistToExpand.artwork;

								playlist = playlistExpander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}

						}
					}

					// The expander is checked after building because onStartCommand can cancel it
					// from the main thread while tracks are being added.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Issue the cancelled broadcast.
						broadcastError(null, playlistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Publish the expanded broadcast.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PREFIX
									+ "broadcast." + PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the loaded playlist.
							loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							// Issue the expanded broadcast.
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving happens only after the expanded playlist has become
						// loadedPlaylist and its broadcast has gone out.
						if (save) {
							savePlaylist(playlist, fileName);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Issue the error broadcast.
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Issue the error broadcast.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist playlistToSave = loadedPlaylist;
				String playlistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, playlistFileName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - see onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would see it only after the current job finished. The flags are
			// volatile for this reason.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// cancelled is never cleared in this instance, so intents still queued before the
				// service stops are treated as cancelled.
				stopSelf();
			}
		}

		// The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
