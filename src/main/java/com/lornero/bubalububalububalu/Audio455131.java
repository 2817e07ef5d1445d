/*
 * Runs a playlist screen for audio tracks. It shows the list in a RecyclerView and forwards play,
 * pause, seek, skip, shuffle and repeat to a bound AudioService, while its controls mirror that
 * service's state. An expandable playlist goes through a separate manager service: loadPlaylist
 * and expandPlaylist send it intents, and PlaylistManagerReceiver adopts the result and hands it
 * to AudioService when that service holds this list. AudioServiceReceiver and a one-second
 * progress runnable keep the title, seek bar, time labels and play/pause buttons current. Track
 * info goes from progress dialog 3 through a background lookup to dialog 2, which is filled from
 * the trackInfo fields; those fields survive recreation through the saved-state bundle.
 */
package com.lornero.bubalububalububalu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the item and context-menu listener
 * handed to PlaylistAdapter, so a row tap and a control tap both end in playTrack or a service
 * intent.
 */
public class Audio455131 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    //
    //  Class variables
    //

    private static boolean defaultEnabled = true;

    //
    //  Class methods
    //

    // Concrete methods for Analytics
    private static String getEventName() {
        // Yields "audio_event": "Audio" lower-cased to "audio", then the suffix appended.
        String name = "Audio";
        name = name.toLowerCase() + "_event";
        return name;
    }

    //
    //  Nested classes
    //

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through this reference on the worker thread.
         */
        Audio455131 activity;

        /**
         * Runs off the main thread and reconciles each row's cache record with the files on disk
         * and with the live player. It returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // Set whenever a cache record changes, so onPostExecute redraws the list only when
            // something actually moved.
            boolean modifiedItem = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
            } else {
                // Using cached files requires Wi-Fi, but starting queued downloads only needs a
                // connection. With Wi-Fi off, each marked row below gets unmarked and each
                // downloaded row drops back to NONE.
                boolean cacheEnabled = ConnectivityHelper.isWifiConnected();
                boolean autoDownloads = ConnectivityHelper.isOnline();

                if (activity.audioService != null) {
                    // The service may be playing another playlist. Only when it holds this one can
                    // a row here be the current track; otherwise each row is compared against
                    // AudioItem.empty().
                    boolean isLoadedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = AudioItem.empty();

                    if (isLoadedPlaylist) {
                        currentlyPlayingItem = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; ++i) {
                        // onStop cancels this task, and the check runs once per row, so a long
                        // playlist stops between items rather than partway through one.
                        if (isCancelled()) {
                            break;
                        }
                        //
                        //  Get the item and its URL, and check whether we have cached data for this item.
                        //
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currentlyPlayingItem);

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.marked) {
                                    //
                                    //  The item is marked as being cached from a file; make sure it still exists.
                                    //
                                    if (!cacheEnabled || !activity.isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setMarked(fromUri, false);
                                        modifiedItem = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //
                                    //  The item is downloaded, but not from a file.
                                    //  If we are now allowed to use the cache and the cache file is present, mark it as a file.
                                    //  If cache is not allowed or the file is missing, change the state to NONE.
                                    //
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setMarked(fromUri, true);
                                    } else {
                                        //
                                        //  We are not allowed to use the cache or the cache file is missing.
                                        //  Change the state back to NONE.
                                        //
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modifiedItem = true;
                                }
                                // state comes from cacheItem as it was fetched, before the
                                // setMarked or setStatus calls above.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED row starts downloading only while online, and only if
                                // it is downloadable and not a live stream.
                                if (autoDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isLoadedPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        modifiedItem = true;
                                    }
                                }
                            }
                            // The current row is then forced to match the live player: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped player
                            // leaves the state set above.
                            if (isLoadedPlaylist && isCurrent) {
                                //
                                //  Update the state of the currently-playing item.
                                //
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modifiedItem = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    modifiedItem = true;
                                }
                            }
                        }
                    }
                } else {

                    //  Force-reconcile the state of each item in the playlist.
                    //
                    int size = activity.playlist.size();
                    // Without a bound player only the file-cache flags are reconciled; playback
                    // states are left alone. Each continue skips the modifiedItem update for a
                    // record that is already consistent.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                                // Marked with a usable file: nothing changes. Marked but unusable:
                                // unmarked. Unmarked and DOWNLOADED: marked if the file is usable,
                                // else reset to NONE. Any other state: untouched.
                                if (cacheItem.marked) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setMarked(fromUri, false);
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else if (cacheEnabled && activity.isCacheFilePresent(cacheItem.path)) {
                                    activity.audioCacheService.setMarked(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modifiedItem = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because this raw AsyncTask passes results as Object;
            // onPostExecute casts it back to Boolean.
            return new Boolean(modifiedItem);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter may be touched here. A cancelled task skips
            // the redraw.
            Boolean modifiedItem = (Boolean) result;

            if (!isCancelled() && modifiedItem) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. It is registered in onStart and removed in
     * onStop, so results arriving while the screen is stopped are not seen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the answer to a LOAD request sent by loadPlaylist.
            if ("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it reflects whether the service holds
                // the old list. A service with no list at all also counts as loaded here.
                boolean isLoadedPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isLoadedPlaylist = true;
                    }
                }
                // Repeat and shuffle are read from preferences and forced onto the loaded list, so
                // modes stored in the file do not replace the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio455131_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updateListAdapter();
                    applyPlaybackIcons();
                    // Writes the adopted list back through the manager, which also puts it into
                    // the manager's static loaded-playlist slot.
                    savePlaylistToFile();
                    if (isLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // Restarts the blinking time label when the service is paused on this list,
                    // the same as the Paused case of AudioServiceReceiver.
                    if (audioService != null && isPlaylistLoaded()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt by expandPlaylist from the
                // bundled resource arrays.
                expandPlaylist();
            } else if ("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the LOADED branch, except the list is not saved here, because
                // the expand request already set SAVE_AFTER_EXPANDING. The refresh animation
                // started by expandPlaylist is stopped whether or not a list arrived.
                boolean isLoadedPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isLoadedPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio455131_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    updateListAdapter();
                    applyPlaybackIcons();
                    if (isLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's local broadcasts in the controls. It is registered between
     * onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Every broadcast is ignored while the service plays some other playlist or none, so
            // this screen's controls follow only its own list.
            if (!isPlaylistLoaded()) {
            } else if ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.lornero.bubalububalububalu.extra.STATE");

                intent.getIntExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                // stateName must be a PlaybackState constant name. valueOf throws
                // NullPointerException on null and IllegalArgumentException on an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing shows the pause button and re-runs updatePlaybackUi, which reads
                    // duration and position and starts the one-second progress runnable.
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the current time on screen but blinks its label through
                    // BlinkController until a later state stops the blink.
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the time to 0:00 and blanks the title, unless the title
                    // already shows the no-track text, which is then kept.
                    case Stopped:
                        resetPlaybackPosition();
                        setPlayButtonsVisible(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    // Preparing shows the new track's text and zeroes the seek bar and time label
                    // before a position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Redraws every row so each reflects the new state of the current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Used directly as progress, on the same scale as the max that
                    // updatePlaybackUi sets from getDuration, and formatted for the time label.
                    int seekPosition = intent.getIntExtra("com.lornero.bubalububalububalu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.lornero.bubalububalububalu.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track string. Non-empty text is
                // blanked while the service is stopped, unless the title currently shows the
                // no-track text, in which case the new text replaces it.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if ("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.lornero.bubalububalububalu.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lornero.bubalububalububalu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //
    //  Variables
    //

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The app label's string resource id. -1 means it has not been read yet.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * A request held while a rationale or write-settings dialog is open: the sound type 1, 2 or 3
     * and the playlist position. -1 in both means nothing is pending. Dialog answers other than
     * OK, and each permission result, reset the pair.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * True while dialog 2 is on screen. Its OK and cancel handlers clear it, and it is saved so
     * the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the sections of dialog 2. A null or empty value hides that section's heading, line
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of dialog 2. It is read from the ScrollView on save and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A live-stream URL equal to this value skips the remote lookup in onPrepareDialog, and the
     * info is shown at once without metadata.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private PlaylistCacheTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheStateTask cacheStateTask;

    /**
     * The list this screen displays. It can be a different object from the service's list;
     * isSameAs decides whether they count as one list, and onServiceConnected swaps in the
     * service's instance when they do.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is set only in onServiceConnected. serviceBindRequested covers the gap between
     * bindService and that callback, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The last text passed to setTitleText. The receivers compare it with the no-track string
     * before blanking the title, and it is restored from saved state.
     */
    private String statusText;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so repeated messages update a single toast rather than
     * creating new ones.
     */
    private Toast toast = null;

    /**
     * Both colours start equal and are replaced by applyThemeColors. normalColor tints most
     * controls; activeColor tints the shuffle and repeat indicators.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    private boolean serviceBindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share context-menu entries. All start true here,
     * and onContextItemSelected checks them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, the share action is removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blinker tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Blink callback: sets currentTimeView from blinkVisible and then flips the flag.
     * stopTimeBlink stops the ticks and sets the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. It re-posts itself through seekBar only if
     * isPlaying is still true, so it ends on the first tick after a pause or stop. A position of
     * -1 is passed to the bar as is, but the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item: the title, then a bracketed list of album, artist
     * and year, then the URI, all inside the listening_to string. Title Song, album A, no artist,
     * year 1999 and URI u give Song (A, 1999) u; title Song with only year 1999 gives Song (1999).
     * With no title the URI alone is used, and a null item gives an empty track text.
     */
    private String buildListeningText(AudioItem item) {

        StringBuilder builder;

        String trackText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasDetails = false;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                    hasDetails = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                    hasDetails = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                    hasDetails = true;
                }

                String metadataText = item.title;
                if (hasDetails) {
                    metadataText += " (";
                    if (hasAlbum) {
                        metadataText += album;
                        if (hasArtist) {
                            metadataText += ", " + artist;
                        }
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(metadataText);
                            builder.append(", ");
                            metadataText = builder.append(year).toString();
                        }
                    } else if (hasArtist) {
                        metadataText += artist;
                        if (hasYear) {
                            builder = new StringBuilder();
                            builder.append(metadataText);
                            builder.append(", ");
                            metadataText = builder.append(year).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        builder.append(metadataText);
                        builder.append(year);
                        metadataText = builder.toString();
                    }
                    metadataText += ")";
                }

                // The text before the URI is never empty here, since it starts with a non-empty
                // title, so a space always separates the two.
                if (item.hasUri()) {
                    if (metadataText.length() > 0) {
                        metadataText += " ";
                    }
                    metadataText += item.uri;
                }
                trackText = metadataText;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }


    /**
     * Records the request, then either asks for storage write access or applies the sound at once.
     * Types 1, 2 and 3 map to ringtone, notification and alarm. The type doubles as the permission
     * request code, so onRequestPermissionsResult receives the same number. Without the permission
     * the method returns early and leaves the pending pair set for that callback.
     */
    private void setSoundWithPermission(int type, int tracknum) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = tracknum;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Storage write access that is not granted yet has to be requested.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Android asks for a rationale after an earlier denial. A dialog then explains the
            // need first, and only its OK button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                ActivityCompat.requestPermissions(Audio455131.this, new String[]{permission}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showMessageDialog(message, clickListener, cancelListener);
            } else {
                // No rationale is needed, so the request goes out straight away, with type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
            return;
        }
        switch (type) {
            case 1:
                setSound(tracknum, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(tracknum, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(tracknum, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared once the sound is applied, so a later settings or permission result cannot
        // replay this request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAge is in milliseconds. The callers here pass DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long maxAge) {
        // Results come back through the PlaylistManager broadcasts registered in onStart. The
        // filename must match the one used by the save and expand requests.
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.action.LOAD", null,
                this, Audio455131_PlaylistManager.class);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio455131_playlist.json");
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and an AudioError, which here carries stream metadata:
     * status, listener counts and bitrate. Any error other than AudioError.none() builds the
     * metadata block, and a non-empty song title is appended to the item title after a blank line.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, AudioError error) {
        String shoutcastInfo = "";

        if (error != null && (error != AudioError.none())) {
            String newline = System.getProperty("line.separator");
            if (error.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + error.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // A non-zero status selects the online wording; zero selects the offline wording.
            shoutcastInfo += getString(error.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_current_listeners, error.currentListeners, error.uniqueListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, error.peakListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_max_listeners, error.maxListeners);
            shoutcastInfo += newline;
            shoutcastInfo += getString(R.string.metadata_bitrate, error.bitrate);
        } else {
            this.trackInfoTitle = item.title;
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once. On the main thread it then removes progress dialog 3, fills
     * the fields and opens dialog 2 scrolled to the top. removeDialog makes onCreateDialog build a
     * fresh progress dialog the next time one is shown.
     */
    void showTrackInfo(AudioItem item, AudioError error) {

        this.currentTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, error);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup and blanks the previous track's info.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrackItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * onPrepareDialog(2) already copies the fields into the views on showDialog(2).
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new result opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and tint with activeColor. SHUFFLE only
     * switches the tint to normalColor and keeps the current drawable.
     */
    private void setShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the icon, stores
     * the mode name under PLAYLIST_MODE for getShuffleMode, then shows the message if there is
     * one. Switching to SEQUENTIAL does not reorder either list here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled on its own only when sameTracks reports it differs
                // from the local list, which was already shuffled above.
                if (playlist == null || !servicePlaylist.sameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        setShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF tints with activeColor. ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS
     * uses the plain repeat drawable; both end tinted with normalColor.
     */
    private void setRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local list, refreshes the icon and stores it under
     * REPEAT_MODE. Options-menu callers pass null and get no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        setRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value. Back or a
     * tap outside the dialog goes to cancelListener instead.
     */
    private void showMessageDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pause shows and play hides only when isPlaying is true and the service holds this list; in
     * every other case it is the reverse. Each button is looked up on first use.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {

        boolean isCurrentTrack = false;
        if (isPlaying) {
            if (isPlaylistLoaded()) {
                isCurrentTrack = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = isCurrentTrack ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = isCurrentTrack ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Resolves the name through the cache service's cache path. Returns false when the service is
     * unbound or the name is null or empty.
     */
    private boolean isCacheFilePresent(String filename) {
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String filePath = audioCacheService.getCachePath(filename);
            File file = new File(filePath);
            return file.exists();
        } else {
            return false;
        }
    }
    /**
     * True for a non-null URL that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    /**
     * On OK, opens the system write-settings screen for this package with request code 50.
     * onActivityResult handles that code and continues into setSoundWithPermission. Any other
     * answer drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int tracknum) {

        this.pendingRequestCode = type;
        this.pendingTrackIndex = tracknum;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:com.lornero.bubalububalububalu"));
                        startActivityForResult(writeSettings, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showMessageDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the track it is on. If the service list
     * equals this screen's current list, only the player state is copied. If it is neither equal
     * to it nor the same as newPlaylist, the method returns without touching the service.
     * Otherwise the current index is kept while it still points at the playing item; if not, that
     * item is searched in newPlaylist, first as an item and then by URI. An item found at index 2
     * makes 2 the current index.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        int indexToPlay;

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCursor();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    indexToPlay = servicePlaylist.getCurrentIndex();

                    if (indexToPlay == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(indexToPlay), audioService.getCurrentItem())) {
                        AudioItem playingItem;
                        playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            indexToPlay = newPlaylist.indexOf(playingItem);
                            if (indexToPlay == -1) {
                                indexToPlay = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            indexToPlay = -1;
                        }
                    }
                    // A -1 from a failed search fails isValidIndex, so the new list keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(indexToPlay)) {
                        newPlaylist.setCurrentIndex(indexToPlay);
                    }
                }
                // Copies the player state, so the new list reports the same playing or paused
                // state as the old one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, no playlist exists, the index is
     * invalid, the item is a live stream, or a ringtone is requested on a device without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSound(int trackNum, int type) {

        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone needs a phone-capable device.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getSoundName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * An accentColor of -1 means the colour is taken from the toolbar theme's primary colour. If
     * there is no toolbar theme, normalColor keeps its previous value. activeColor is the theme's
     * secondary colour and falls back to normalColor. Shuffle and repeat get activeColor; every
     * other control gets normalColor.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalColor = accentColor;
            }
        } else {
            normalColor = accentColor;
        }

        // Starts from normalColor, so activeColor equals it when there is no toolbar theme.
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Makes trackNum current. Then, if the adapter has an item there and the service exists, it
     * gives the service this playlist and sends its play action with TRACK_INDEX. recyclerView
     * must already be set. A null adapter or service leaves only the index change.
     */
    private void playTrack(int trackNum) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackNum);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Dropping titleView makes the next setTitleText look the view up again.
            titleView = null;
            // When unbound, binding here lets onServiceConnected refresh the controls; when
            // already bound, they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }

    }

    /**
     * Zeroes the seek bar and the time label. The bar is looked up again if onStop cleared it.
     */
    private void resetPlaybackPosition() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundName(int type) {
        int nameResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResource);
    }

    private void setTitleText(String text) {
        // statusText is stored even when no title view can be found, so later comparisons still
        // see the latest text.
        this.statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a playlist from the builder without the resource arrays and parks it in the manager's
     * static slot. It then asks the manager to fill the list from the four resource arrays and
     * save it to the playlist file. The refresh animation runs until the receiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio455131_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio455131/playlist_881549_647135_455131";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id used when onCreate builds the list from
        // resources.
        builder.id = getClass().getName();

        Audio455131_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455131_track_files);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455131_track_titles);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455131_track_descriptions);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455131_track_types);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio455131_playlist.json");
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches or refreshes the adapter, restores the saved scroll position, then handles one-time
     * autoplay. An autoPlayTrack of 0 or more plays that index only when the service is stopped,
     * or paused on another list, and is reset to -1 in either case.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455131));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from getPreferences, the activity-private store that saveListIndex
        // writes, not from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isLoadedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLoadedPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    boolean isLoadedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isLoadedPlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named store for the shuffle and repeat modes, separate from the activity-private
     * getPreferences store that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lornero.bubalububalububalu.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for a stored
     * name outside RepeatMode. The fallback to the playlist, then the service, then OFF applies
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final String repeatMode = Playlist.RepeatMode.OFF.name();
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", repeatMode));
        }
        if (result == null) {
            if (playlist != null) result = playlist.repeatMode;
            else if (audioService != null) result = audioService.getRepeatMode();
            else result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String shuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", shuffleMode));
        }
        if (result == null) {
            if (playlist != null) result = playlist.shuffleMode;
            else if (audioService != null) result = audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. It also stores the
     * playlist's player state and current index in the activity-private store. Runs from onPause
     * and before a refresh.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and isSameAs reports its playlist as the same as this
     * screen's.
     */
    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone. A missing TelephonyManager is
     * treated as capable.
     */
    private boolean isPhoneCapable() {

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    //
    //  If the options menu has not been created yet (i.e. the refreshMenuItem is null) set a flag to start the
    //  animation as part of onCreateOptionsMenu().
    //  Otherwise, start the animation immediately.
    //
    private void startRefreshAnimation() {
        boolean needsStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsStart = false;
        }
        refreshPending = needsStart;
    }

    /**
     * Also clears refreshPending, so onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    //
    //  Set various playback-related UI objects based on the state of the audio service.
    //
    private void updatePlaybackUi() {
        // Looked up on each call, because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistLoaded()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports prepared; before
                // that the bar sits at 0. The title is replaced by the now-playing text only when
                // no title view is cached, no text is stored, or the title still shows the
                // no-track text.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);

                    position = audioService.getDuration();
                    timeString = "0:00";
                    if (position != -1) {
                        timeString = TimeFormat.format(position);
                    }
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress polling only while the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener;
                // A new listener is set on each refresh. Only user drags seek, and only while the
                // service holds this list; the time label follows the drag either way.
                listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int newValue, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistLoaded()) {
                                audioService.seekTo(newValue);
                            }
                            setCurrentTime(TimeFormat.format(newValue));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // Not this screen's list: the bar is disabled and the controls show a blank,
                // no-track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The list travels through the manager's static slot rather than the intent, and it is placed
     * there before the service is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.action.SAVE", null,
                this, Audio455131_PlaylistManager.class);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio455131_playlist.json");
        Audio455131_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyPlaybackIcons() {
        setShuffleIcon(getShuffleMode());
        setRepeatIcon(getRepeatMode());
    }

    /**
     * Gets the service through the ServiceBinder reference, then reconciles playlists. A service
     * with no list, or an empty one, adopts this list. A matching one replaces this screen's list
     * with the service's instance, so both work on one object. Pending autoplay then runs, and the
     * shuffle and repeat icons are refreshed.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // get() may return null; the checks that follow allow for a null service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaylistLoaded()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            applyPlaybackIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Switches the cache service to the shared audio_cache.dat and then merges
            // Audio455131_cache.dat, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455131_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStateTask = null;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * The refresh action item, present only when refreshNeeded is set. refreshPending records an
     * animation requested before the menu existed; refreshNeeded records that the playlist can be
     * expanded again.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * The running track-info lookup. It is cancelled by dialog 3's cancel handler and by
     * onDestroy.
     */
    TrackInfoLoader currentTask;
    private View trackInfoView;
    /**
     * The item whose info dialog 3 is fetching. It is saved as GettingTrackInfo across recreation.
     */
    AudioItem pendingTrackItem;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Display rotation, read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by updateListAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The menu group tells onContextItemSelected which
     * action was picked, and the item id carries the row position. The track-info entry appears
     * only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }

        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If access was granted, the pending sound
     * request goes on to the storage-permission step; a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean succeeded = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    succeeded = Settings.System.canWrite(this);
                } else {
                    succeeded = true;
                }
                if (!succeeded) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } else if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play always hands this playlist to the service and starts it at the local current index.
     * Pause and stop go to the service whatever list it holds.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service holds this list, prev and next become its commands. Otherwise only
            // the local cursor moves and the rows are redrawn; nothing is played.
            if (isPlaylistLoaded()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistLoaded()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, based on the stored value.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onItemContextMenu. -1 marks an item not added
        // there, so the base class handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Groups 1 to 3 assign a sound in two permission steps: write-settings access first, then
        // storage access inside setSoundWithPermission. A disabled entry is consumed by returning
        // true.
        switch (groupId) {
            case 1:
                if (!ringtoneEnabled) return true;
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;

            case 2:
                if (!notificationEnabled) return true;
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;

            case 3:
                if (!alarmEnabled) return true;
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;

            // Share sends a plain-text ACTION_SEND with the listening text; an empty text is
            // replaced by one naming the app.
            case 4:
                if (!shareEnabled) return true;
                Intent intent = null;
                String shareText = null;
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        shareText = buildListeningText(playlistItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;

            // Track info: the item is parked in pendingTrackItem and progress dialog 3 is shown.
            // onPrepareDialog then starts the lookup from that field.
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download then play: builds a play intent for this row, with the playlist id, the
            // manager's action prefix and a pending load intent for the playlist file. It wraps
            // that intent in a PendingIntent and gives it to the cache service, or to a DOWNLOAD
            // intent when unbound. Live and non-downloadable items are skipped.
            case 11:
                if (playlist == null) {
                    break;
                }

                final AudioItem userItem = playlist.getItem(position);
                if (userItem != null && userItem.isDownloadable() && !userItem.type.isLive()) {
                    // Each PendingIntent gets its own request code from a separate call. The
                    // system shares PendingIntents whose request codes and intents match.
                    final int requestCode = UniqueIds.next();
                    String title = userItem.title;

                    Intent playIntent = new Intent("com.lornero.bubalububalububalu.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_MANAGER_PREFIX", Audio455131_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.lornero.bubalububalububalu.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio455131_PlaylistManager.createLoadIntent(this, "Audio455131_playlist.json");
                    playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    } else if (audioCacheService != null) {
                        audioCacheService.download(userItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", userItem.uri);
                        downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // A plain download with no autoplay, sent through the bound cache service or through a
            // DOWNLOAD intent.
            case 12:
                if (playlist == null) {
                    break;
                }
                final AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(downloadItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;

            case 13:
                if (playlist == null || audioCacheService == null) break;
                final AudioItem cancelItem = playlist.getItem(position);
                if (cancelItem != null) {
                    audioCacheService.cancelDownload(cancelItem.uri);
                }
                break;

            // Both groups play the row, the same as a tap on it.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this list.
            // Retry count and auto-resume are reset before the command is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Restart: the playing row seeks to 0, while any other row only has its stored cache
            // progress set to 0. Rows are redrawn when either happens.
            case 18:
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                if (playlist == null) break;
                final AudioItem downloadedItem = playlist.getItem(position);

                if (downloadedItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(downloadedItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", downloadedItem.uri);
                        startService(downloadIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups that break out of the switch still report true.
        return true;
    }

    /**
     * Order matters here. The controls are inflated before their listeners are attached, the list
     * view is set up before any adapter work, and saved state is read before the playlist is
     * chosen. recyclerView is used without a null check, so the layout must contain R.id.recycler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455131_activity_title);
        // The controls must be inflated before the button lookups below. An inflated id of
        // View.NO_ID lets the inflated layout keep its own id.
        ViewStub controlViewStub = findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            controlViewStub.setInflatedId(View.NO_ID);
            View controlView = controlViewStub.inflate();
            if (controlView == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (appNameId == -1) {
            this.appNameId = AppInfo.getDefaultId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // gettingTrackInfo is true when a track-info lookup was in progress at save time. The
            // key names must match onSaveInstanceState exactly, including "LastBad7Html".
            gettingTrackInfo = ((this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay request is honoured only on a fresh start, not when the activity is
        // recreated from saved state.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is already loading, nothing is requested here and the playlist arrives
        // through PlaylistManagerReceiver. Otherwise an expandable playlist is loaded from its
        // saved file, and a fixed one is built from the resource arrays at once.
        if (!Audio455131_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio455131_track_types, R.array.Audio455131_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed instead of one day when a track-info
                // dialog or lookup is being restored.
                long maxAge =  this.showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio455131/playlist_881549_647135_455131";

                Playlist.PlaylistExpander helper = builder.withResources(this, R.array.Audio455131_track_files,
                                                    R.array.Audio455131_track_titles,
                                                    R.array.Audio455131_track_descriptions,
                                                    R.array.Audio455131_track_types);
                helper.source = Playlist.PlaylistSource.AUTOMATIC;
                helper.shuffleMode = getShuffleMode();
                helper.repeatMode = getRepeatMode();
                helper.id = getClass().getName();
                playlist = helper.build();
                updateListAdapter();
            }
        } else {
            // After recreation, the expandable and refresh flags come from the saved bundle
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio455131_track_types, R.array.Audio455131_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the refresh animation for an expansion that is already running.
            if (Audio455131_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for the colour from the toolbar theme; onToolbarSwatchReady may recolour the
        // controls later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while info loads.
     * When a lookup is running, dialog 3's cancel handler stops it and removes the dialog, so the
     * dialog is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-visible action, or is removed when disabled. The refresh item is
     * kept only when refreshNeeded is set, and an animation requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running lookup, allowing interruption, and drops the service reference; unbinding
     * happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave handled false, including the two shuffle items, are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the adapter refresh after expansion can
                // scroll back to it.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Prefers the service's now-playing text when it is prepared, with the current item's
            // URI appended. Otherwise it uses the local current item through buildListeningText,
            // and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // List position and player state are saved each time the screen leaves the foreground.
        super.onPause();

        saveListIndex();
        retainingConfig = false;
    }

    /**
     * Runs each time showDialog opens dialog 2 or 3. For 2 it copies the trackInfo fields into the
     * views and hides each empty section. For 3 it starts the right lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams query their server for metadata, unless the URL matches
                // lastBadHtml; then the info is shown at once without metadata.
                if (item.type.isLive()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        RemoteInfoTask.TrackSelectionListener listener = new Audio455131$16(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, AudioError.none());
                    }
                } else {
                    this.pendingTrackItem = item;
                    final AudioItem resultItem = item;
                    TrackInfoCallbackListener listener = new Audio455131$17(this, resultItem);
                    // Bundled assets are opened relative to the playlist folder, so folder audio
                    // and uri a.mp3 give audio/a.mp3. An asset that cannot be opened still shows
                    // the info dialog, without metadata.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;

                        try {
                            String assetPath = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(resultItem, AudioError.none());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are probed from their URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                this.handler.post(new Audio455131$19(this));
            }
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu type (1, 2 or 3), which maps to setSound type 1, 2 or 4. An
     * empty array sets nothing. The pending pair is cleared after every answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed. It is expanded again
     * when the manager's last status is EXPANDED, and reloaded with a one-day max age when it is
     * SAVED; other statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio455131_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig marks a configuration change in progress; onPause clears it again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate. The scroll offset is read from the live dialog
     * and saved only while dialog 2 is showing; otherwise none is saved and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * serviceBindRequested stops a second bind while the first is still pending. Receivers are
     * registered only when their field is null, which pairs with the unregistering in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lornero.bubalububalububalu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED");
            filter.addAction("com.lornero.bubalububalububalu.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lornero.bubalububalububalu.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lornero.bubalububalububalu.Audio455131.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service is already bound; a new bind refreshes them
        // again in onServiceConnected.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the three receivers, and drops cached views so they are
     * looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio455131_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

        // A primaryColor of -1 leaves the controls strip colour unchanged. The accent goes to
        // applyThemeColors, where -1 means the colour is taken from the toolbar theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout playbackControls = findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
