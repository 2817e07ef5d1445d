/*
 * Shows one playlist of audio tracks with a bottom player bar, and hands playback to a bound
 * AudioService, playlist loading, expanding and saving to Audio455134_PlaylistManager through
 * intents, and download state to AudioCacheService. onCreate builds the playlist from resources or
 * asks the manager for it, and PlaylistManagerReceiver installs each result into the list adapter
 * and the service. onStart binds the service and registers three local receivers, which onStop
 * undoes. AudioServiceReceiver keeps the seek bar, times, title and buttons in step with service
 * broadcasts. Context-menu actions carry permission round trips in pendingRequestCode and
 * pendingTrackIndex, and track info moves through dialogs 3 and 2, with its fields saved across
 * recreation.
 */
package com.lornero.bubalububalububalu;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio455134 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set from the binder in playlistConnection and cleared in onDestroy. Callers test it for null
     * first, because broadcasts and clicks can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Set only by cacheConnection. While it is null, the menu actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is raised just before
     * bindService, so onStart does not bind a second time while a connection is pending. onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheStateTask cacheStateTask;
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Request code and row index carried through the write-settings and storage permission round
     * trips. The code is 1 for ringtone, 2 for notification and 3 for alarm; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created with the activity, so runnables posted here from loader callbacks run on the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate swaps in AppInfo.getDefaultId; it supplies the app name for the
     * fallback share text.
     */
    int appNameId = -1;

    /**
     * State of track info dialog 2: the texts onPrepareDialog copies into its rows, plus the
     * description scroll offset. onSaveInstanceState writes all of them to the bundle and onCreate
     * reads them back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; non-null marks a lookup in progress. onSaveInstanceState
     * stores it under GettingTrackInfo, and onCreate then passes a max age of 0 to the playlist
     * load.
     */
    AudioItem pendingItem;
    /**
     * Running loader behind dialog 3; it is cancelled from the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoLoader infoTask;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the info rows and the scroll view.
     */
    private View trackInfoView;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null before the menu is built or when the
     * refresh item was removed; in that case a refresh animation is only remembered in
     * progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack holds the AutoPlayTrack extra from a fresh launch, -1 for none, and
     * autoPlayPending asks for the first track. refreshPlaylistAdapter or onServiceConnected
     * consumes each request once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Next visibility the blinker applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is compared with
     * the no_track string to decide whether a message may be overwritten.
     */
    private String statusText;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later. It is also saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;
    boolean showingTrackInfo;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * URL that isNewUrl treats as already tried. It is volatile, so a value written on another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    // Local broadcast receiver for messages from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts only while the service plays this activity's playlist, then routes by action. State
         * changes reset or refresh the player bar and redraw the rows; position updates move the
         * seek bar and the elapsed time; text changes set the title; errors replace the title with
         * the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the service is not playing this playlist, ignore.
            if (!isPlayingCurrentPlaylist()) return;

            String extra;
            if ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.lornero.bubalububalububalu.extra.STATE");
                int playerType = intent.getIntExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant, so senders must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    // A track is starting: show its now-playing text and the pause button, and
                    // zero the seek bar and elapsed time until position broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi reloads duration, position and title from the service,
                        // and while playing it starts the one-second progress updater.
                        refreshPlayerUi();
                        // Set up buttons.
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    // Pausing is the only state that starts the blinker; the others stop it.
                    // stopBlinker has no effect until currentTimeView has been looked up.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it may need to be found again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // Clear the title unless it shows the "No track" message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // When playback state changes, update the UI to account for it.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                // Every row is redrawn so its state indicator follows the new playback state.
                // recyclerView is set in onCreate, before any receiver is registered.
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED".equals(action)) {
                // When playback position changes, update the time displays and
                // the seek bar.
                if (seekBar != null) {
                    // The position uses the same units as the service's duration, which
                    // refreshPlayerUi set as the seek bar's max.
                    int position = intent.getIntExtra("com.lornero.bubalububalububalu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The "now playing" text changed.
                extra = intent.getStringExtra("com.lornero.bubalububalububalu.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text is blanked
                // when the service is stopped and the title shows something other than no_track,
                // so a stopped player does not keep showing a finished track's name.
                if ((extra == null) || (extra.length() == 0)) {
                    extra = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        extra = "";
                    }
                }
                // Set track name to "now playing" text.
                setTrackTitle(extra);

            } else if ("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.lornero.bubalububalububalu.broadcast.ERROR".equals(action)) {
                // Broadcast service sent when an error occurs.
                extra = intent.getStringExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lornero.bubalububalububalu.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs the playlists the manager reports. A loaded one replaces the local playlist and is
     * saved back; a missing file triggers expansion from resources; an expanded one replaces the
     * local playlist; and expansion errors end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For PLAYLIST_LOADED, wasPlaying is measured before the local playlist is replaced,
            // because isSameAs compares against the old one. It is true when the service has no
            // playlist or holds this one.
            if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should the service take over the loaded playlist?
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Remember the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes come from preferences, so the user's current choices override
                // whatever the loaded file stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the loaded playlist from the Playlist manager.
                Playlist loaded = Audio455134_PlaylistManager.getLoadedPlaylist();
                // The manager leaves its result in a static holder; null means there is nothing to
                // install.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Initialize the service with the new playlist.
                    setServicePlaylist(playlist);
                    // Tell the adapter about the loaded playlist.
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    // Hands the playlist to the manager's SAVE action, so the file reflects the
                    // modes just applied.
                    savePlaylist();
                    // setServicePlaylist may return without installing the playlist. So when the
                    // service held this playlist or none, it is installed here again, with
                    // retryCount reset to 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // A paused service blinks the time display once the UI has been refreshed.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start populating the playlist.
                expandPlaylist();
            } else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without the save, because expansion was
                // requested with SAVE_AFTER_EXPANDING, and without restarting the blinker.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio455134_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // We can let go of the refresh progress.
                stopRefreshAnimation();
            } else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs UI work: it stops the refresh animation that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
     * Reconciles the cache service's per-track records with the files on disk and with the
     * player's state, in the background, then redraws the list on the main thread if anything
     * changed. host must be assigned before execute, since every field is reached through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455134 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked; the result stays false and
            // no redraw follows.
            if ((host.playlist != null) && (host.cacheService != null)) {
                // cacheFileExists below is false whenever isWifiConnected() returns false. In that
                // case marked items are unmarked and DOWNLOADED ones are reset to NONE.
                boolean wifi = ConnectivityHelper.isWifiConnected();
                boolean online = ConnectivityHelper.isOnline();
                if (host.audioService != null) {
                    // playing is true when the service holds this playlist. current is then the
                    // service's item, otherwise AudioItem.empty().
                    boolean playing = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem current = playing ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel(true) in onStop ends
                    // it between items.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (host.cacheService.isTracked(uri)) {
                                CacheItem cached = host.cacheService.getCacheItem(uri);
                                // isTracked() was checked, so the entry is expected to exist. A
                                // marked entry stays marked only while its file is present.
                                if (cached.marked) {
                                    boolean cacheFileExists = wifi && host.cacheService != null && (cached.path != null) && (cached.path.length() > 0) && (new File(host.cacheService.getCachePath(cached.path))).exists();
                                    if (!cacheFileExists) {
                                        host.cacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unmarked DOWNLOADED entry becomes marked when its file
                                    // exists and drops back to NONE when it does not. Either way
                                    // the list needs a redraw.
                                    boolean cacheFileExists = wifi && host.cacheService != null && (cached.path != null) && (cached.path.length() > 0) && (new File(host.cacheService.getCachePath(cached.path))).exists();
                                    if (cacheFileExists) {
                                        host.cacheService.setMarked(uri, true);
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued downloads are resubmitted only while online, and
                                // only for downloadable items that are not live
                                // streams.
                                if (online && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        host.cacheService.startDownload(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playing || !isCurrent)) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the row as it is.
                            if (playing && isCurrent) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued downloads are not
                    // resubmitted and no playback state is written.
                    int count = host.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.cacheService.isTracked(uri)) {
                                CacheItem cached = host.cacheService.getCacheItem(uri);
                                if (cached.marked) {
                                    boolean cacheFileExists = wifi && host.cacheService != null && (cached.path != null) && (cached.path.length() > 0) && (new File(host.cacheService.getCachePath(cached.path))).exists();
                                    if (!cacheFileExists) {
                                        host.cacheService.setMarked(uri, false);
                                        changed = true;
                                    }
                                } else  if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = wifi && host.cacheService != null && (cached.path != null) && (cached.path.length() > 0) && (new File(host.cacheService.getCachePath(cached.path))).exists();
                                    if (cacheFileExists) {
                                        host.cacheService.setMarked(uri, true);
                                    } else {
                                        host.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // We got canceled. Return without doing anything.
        }

        /**
         * Runs on the main thread. It redraws only when the task was not cancelled, something
         * changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean)obj;

            if (!isCancelled()

                    // Did we find anything new?
                    && result

                    // Is the list view active?
                    && (host.recyclerView != null)) {

                // If we've made changes, inform the playlist adapter that data has changed.
                RecyclerView.Adapter recyclerAdapter = host.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one item: the title, any album, artist and year in parentheses,
     * then the URI. For title "Song", album "A", no artist, year "1999" and a URI "song.mp3" that
     * passes hasUri, the argument is "Song (A, 1999) song.mp3". With no title the URI alone is
     * used, and a null item gives an empty argument. The result is always wrapped in the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; otherwise the bare title is kept.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText = title + " (";
                    if (hasAlbum) {
                        listeningText += album;
                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            listeningText += artist;
                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningText += year;
                        }
                    }
                    title = listeningText + ")";
                }
                if (item.hasUri()) {
                    listeningText = title;
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                } else {
                    listeningText = title;
                }
            } else {
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    listeningText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound; type 1, 2 and 3 map to
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. It checks the storage write permission and
     * either acts at once or uses the type as the request code, so onRequestPermissionsResult can
     * finish the job.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the confirm dialog asks first. OK requests the
            // permission; Cancel, any other button or dismissing the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio455134.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending values are cleared once the call is made. A type outside 1 to 3 sets
            // nothing.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
     * handles.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.LOAD", null, Audio455134.this, Audio455134_PlaylistManager.class);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio455134_playlist.json");
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receiving end of a track info lookup. It clears the lookup state, then on the main thread
     * closes progress dialog 3, fills the dialog 2 fields and shows the dialog scrolled to the
     * top. An error other than AudioError.none() is read as stream metadata: title "Station" with
     * song title "Tune" becomes "Station", a blank line, then "Tune", and the listener and bitrate
     * lines fill the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final AudioError error) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    {
                        if ((error != null) && (error != AudioError.none())) {
                            String eol = System.getProperty("line.separator");
                            AudioError metadata = error;
                            trackInfoTitle = item.title;
                            if (metadata.getSongTitle().length() > 0) {
                                trackInfoTitle = trackInfoTitle + eol + eol + metadata.getSongTitle();
                            }
                            // A non-zero status selects the online label; zero selects the offline
                            // one.
                            String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                            trackInfoShoutcast = status + eol + currentListeners + eol + peakListeners + eol + maxListeners + eol + bitrate;
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked on this path, so onPrepareDialog
                        // hides those sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is a managed dialog, and onPrepareDialog copies these fields into
                    // it each time it is shown.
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
        infoTask = null;
        pendingItem = null;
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
     * Tints the shuffle button. SHUFFLE applies activeColor to whatever drawable is already set;
     * every other mode resets the drawable and applies inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference, then updates the icon and toasts the message if there is one. getShuffleMode
     * reads the preference back, so the stored value is what the buttons and menus use later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Set mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle because in SHUFFLE mode.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // Set mode.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle because in SHUFFLE mode.
                boolean differentPlaylist = (playlist != null) ? !servicePlaylist.sameTracks(playlist) : true;
                if (differentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icons should reflect the new state.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode next
                // reads it.
                editor.commit();
            }
        }
        // Send brief confirmation message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Chooses the repeat drawable and tint. ONE_TRACK shows the repeat-one icon in activeColor,
     * ALL_TRACKS the plain icon in activeColor, and OFF or an unknown mode the plain icon in
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // The repeat icon takes different forms and colors depending on the mode.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service, the local playlist and the REPEAT_MODE preference,
     * then updates the icon and toasts the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service needs to know about this.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            // App needs to remember this.
            playlist.repeatMode = repeatMode;
        }
        // The icons should reflect the new state.
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Send brief confirmation message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Back or a
     * touch outside the dialog reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is shown: pause only when visible is true and the service
     * plays this playlist. For example, visible true while another playlist plays still shows
     * play. Each button is found on first use and then cached.
     */
    private void updatePlayPauseButtons(final boolean visible) {
        boolean visibility = visible && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(visibility ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for null and for the URL stored in lastBadHtml, and true for anything else. A
     * live stream whose URL is recorded there gets the basic info without another remote query.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First step for setting a sound when the app cannot write system settings. On OK it opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes with the stored type and index; any other outcome drops them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lornero.bubalububalububalu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so rapid messages update a single toast's text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Derives activeColor and inactiveColor and tints the player bar: controls and time texts take
     * activeColor, shuffle and repeat take inactiveColor. A color of -1 means no swatch color; the
     * toolbar theme's primary color is then used when that theme attribute exists, and otherwise
     * activeColor keeps its previous value. inactiveColor is the theme's secondary color for
     * activeColor, or activeColor itself when there is no toolbar theme.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the player text colors from the swatch.
        // NOTE: We need to do all the elements.
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView elapsedTime = findViewById(R.id.time_current);
        if (elapsedTime != null) {
            elapsedTime.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here whatever their mode; updateShuffleIcon and
        // updateRepeatIcon retint them the next time they run.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView duration = findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeColor);
        }
    }

    /**
     * Validates before handing off to SetRingtoneService, in this order: external storage mounted,
     * a playlist present, a valid position, not a live stream, and a phone radio when the type is
     * TYPE_RINGTONE. The first failed check gives a long toast. Success starts the service with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        boolean ok = true;
        String error = null;
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            ok = false;
            // getRingtoneTypeLabel throws for any type other than the three RingtoneManager types,
            // so only those may be passed here.
            error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
        } else if (playlist != null) {
            // Get the selected indexed track.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    ok = false;
                    error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                }
                // If we're not a phone, we can't do ringtones.
                else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    ok = false;
                    error = getString(R.string.unable_to_set_ringtone_on_wifi);
                } else {
                    // Launch a service, which will run outside the activity.
                    Intent intent = new Intent(Audio455134.this, SetRingtoneService.class);
                    intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                ok = false;
                error = getString(R.string.error_could_not_get_selected_item);
            }
        } else {
            ok = false;
            error = getString(R.string.error_no_playlist);
        }
        if (!ok) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of row index. It moves the local cursor, gives the service this playlist and
     * sends the service's play action with TRACK_INDEX. Nothing is sent unless the adapter returns
     * an item for the index and the service is connected. trackTitleView is dropped so the next
     * setTrackTitle looks it up again. When the service is not bound yet, the same intent is used
     * to bind; otherwise the bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        AudioItem adapterAudioItem = recyclerAdapter != null ? ((PlaylistAdapter)recyclerAdapter).getItem(index) : null;
        if ((adapterAudioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks still see the
     * message.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A blank playlist carrying
     * path, source, modes and id goes into the manager's static holder first, and the intent
     * carries the resource ids for files, titles, descriptions and types. With
     * SAVE_AFTER_EXPANDING the manager also writes the file. The refresh animation started here
     * ends on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Send playlist expansion message to the Playlist Manager Service.
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio455134_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio455134/playlist_881549_647135_455134";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio455134_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455134_track_files);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455134_track_titles);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455134_track_descriptions);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455134_track_types);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio455134_playlist.json");
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter once and otherwise swapping its
     * playlist. It then restores the scroll position saved by savePlaybackState and consumes any
     * pending auto-play request once both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // Update the existing adapter or create if none.
            if (recyclerView.getAdapter() == null) {
                // With a resource id for a view to inflate for rows.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio455134));
            } else {
                // Tell the adapter about the loaded playlist.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(MODE_PRIVATE) is this activity's own file, separate from
            // getAppPreferences. savePlaybackState writes listIndex there, and 0 is used before
            // the first save.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if ((playlist != null) && (audioService != null)) {
                // A requested track plays only when the player is stopped or is paused on another
                // playlist, so an active session is not interrupted. For AutoPlayTrack 3 with the
                // service stopped, row 3 starts; if the service is playing, the request is still
                // cleared.
                if (autoPlayTrack >= 0) {
                    boolean wasPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Start the track if the player is stopped, or paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean wasPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Start the first track if the player is stopped, or paused on another playlist.
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        if (!wasPlayingPlaylist) {
                            playTrack(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Binding callback for AudioService. On connect it adopts the service, refreshes the bar and
     * blinks a paused time. It then settles which playlist object both sides use, runs any pending
     * auto-play and updates the mode icons.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // If the binder's reference yields null, the checks below skip all playlist work.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // If the audio is paused, blink the time display.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the local playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Give the service our playlist if it has none.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // If the service holds the same playlist, use its copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // When the service already holds this playlist, its object replaces the
                        // local one, so both sides share one cursor and one player state.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // Tell the adapter about the new playlist.
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            ((PlaylistAdapter)recyclerAdapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If the user already selected a track, play that one instead.
                if (autoPlayTrack >= 0) {
                    // Unlike refreshPlaylistAdapter, this path plays the requested track without
                    // checking the service state.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It keeps the service, then switches it to
     * audio_cache.dat before merging in Audio455134_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.loadAndMerge("Audio455134_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStateTask is dropped together with the service it depended on.
            cacheStateTask = null;
        }
    };

    @Override
    public void onItemClick(int position) {
        // A negative position means no row, so the click is ignored.
        if (position < 0) return;
        playTrack(position);
        String event = getEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each item's group id names the action and its item id is the row
     * position, which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. Track info appears only for a non-null item, and ringtone
     * only on devices with a phone radio.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455134_activity_title);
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
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the system write-settings screen. If writing is still not
     * allowed, the pending request is dropped; otherwise it continues in setSoundWithPermission,
     * which checks the storage permission next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                } else if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play, pause and stop are sent to the service as commands. Previous and
     * next go to the service only while it plays this playlist; otherwise they move the local
     * cursor and redraw. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // We need to set up the service with the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index falls back to 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String title = getActivityTitleForAnalytics();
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing, but the button still needs to work.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing, but the button still needs to work.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switch to alternate shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, using the item id as the row position. Group 6
     * starts a track info lookup; groups 1 to 3 need the write-settings permission and then the
     * storage permission before the sound is set; 4 shares; 11 to 19 handle download, playback and
     * cache actions. Any matched group returns true even when its action does nothing, and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is no row position, so the item goes to the superclass.
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case Menu.NONE:
                        // Menu item didn't belong to a group, so delegate to parent.
                        return super.onContextItemSelected(item);
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(1, position);
                            } else {
                                setSoundWithPermission(1, position);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(2, position);
                            } else {
                                setSoundWithPermission(2, position);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(3, position);
                            } else {
                                setSoundWithPermission(3, position);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            // A failed lookup leaves intent null and shows toastId as a toast
                            // instead.
                            int toastId = 0;
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String contentText = buildListeningText(audioItem);
                                    if (contentText.length() == 0) {
                                        contentText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, contentText);
                                } else {
                                    toastId = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                toastId = R.string.error_no_playlist;
                            }

                            if (intent == null) {
                                Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
                            } else {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download, then play. The play intent is wrapped in a PendingIntent
                            // under a fresh UniqueIds request code; PendingIntents that differ
                            // only in extras count as the same, so distinct codes keep each one
                            // separate. It also carries a PendingIntent for the manager's load
                            // action, so the playlist can be loaded again when needed. Only
                            // downloadable, non-live items qualify.
                            case 11: {
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        int requestCode = UniqueIds.next();
                                        Playlist resultPlaylist = this.playlist;
                                        String resultName = audioItem.title;
                                        Intent playIntent = new Intent(
                                                "com.lornero.bubalububalububalu.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                                        if (resultPlaylist != null) {
                                            playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_ID", resultPlaylist.id);
                                        }
                                        playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_MANAGER_PREFIX", Audio455134_PlaylistManager.getActionPrefix());
                                        if ((resultName != null) && !resultName.isEmpty()) {
                                            playIntent.putExtra("com.lornero.bubalububalububalu.extra.TITLE", resultName);
                                        }

                                        // Make an intent to go to the playlist loader and send it inside a pending intent so it can get loaded if needed.
                                        Intent loadIntent = Audio455134_PlaylistManager.createLoadIntent(this, "Audio455134_playlist.json");
                                        playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                                            } else {
                                                // If the service was not available, use an intent to start the service with cache download action.
                                                Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                                                cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                startService(cacheIntent);
                                            }
                                            String event = getEventName();
                                            String title = getActivityTitleForAnalytics();
                                            return true;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break;
                            }

                            // Downloads without playing, by a direct call when bound or otherwise
                            // by the DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri);
                                        } else {
                                            // If the service was not available, use an intent to start the service with cache download action.
                                            Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                                            cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                        }
                                        return true;
                                    }
                                }
                                break;

                            // Cancelling needs the bound cache service; without it the choice
                            // falls through and nothing happens.
                            case 13:
                                if ((this.playlist != null) &&
                                        (cacheService != null)) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break;

                            // Groups 14 and 15 both start the row the same way a tap does.
                            case 14:
                            case 15: {
                                playTrack(position);
                                String event = getEventName();
                                String title = getActivityTitleForAnalytics();
                                return true;
                            }

                            // Pause, like stop in group 17, acts only when the row is the
                            // service's current item in this playlist; otherwise nothing is sent.
                            case 16:
                                if ((audioService != null) && (this.playlist != null) &&
                                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                                        this.playlist.isCurrent(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break;

                            case 17:
                                if ((audioService != null) && (this.playlist != null) &&
                                        this.playlist.isSameAs(audioService.getPlaylist()) &&
                                        this.playlist.isCurrent(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break;

                            // For the track being played, the player is rewound to 0 before its
                            // saved position is reset. The list is redrawn, and true returned from here,
                            // only when an adapter exists.
                            case 18: {
                                boolean redraw = false;
                                if ((audioService != null) && (this.playlist != null)) {
                                    boolean playing = this.playlist.isSameAs(audioService.getPlaylist()) &&
                                            this.playlist.isCurrent(position);
                                    if (playing) {
                                        // Rewind the player before resetting the saved position of the current track.
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getItemUri(position), 0);
                                        }
                                        redraw = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getItemUri(position), 0);
                                        redraw = true;
                                    }
                                    if (redraw) {
                                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                                        if (recyclerAdapter != null) {
                                            recyclerAdapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            }

                            // Deletes the cached file by a direct call when bound, otherwise
                            // through the DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(audioItem.uri);
                                            return true;
                                        }
                                        Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", audioItem.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else {
                // Track info: the item becomes pendingItem, and showDialog(3) shows the progress
                // dialog, whose onPrepareDialog starts the lookup.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in this order: toolbar title, player controls and their click wiring, the
     * list, saved state, launch extras, then the playlist, and last the volume stream, ads,
     * rotation and default colors. The playlist is requested from the manager or built from
     * resources. That step comes after the bundle restore because showingTrackInfo and the pending
     * lookup choose the max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455134_activity_title);

        // The controls layout is inflated into the stub. View.NO_ID leaves the inflated root with
        // its own id, and a null result hides the stub.
        ViewStub controlPanel = findViewById(R.id.music_controls);
        if (controlPanel != null) {
            controlPanel.setLayoutResource(R.layout.music_controls);
            controlPanel.setInflatedId(View.NO_ID);
            View inflated = controlPanel.inflate();
            if (inflated == null) {
                controlPanel.setVisibility(View.GONE);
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

        ImageButton button;

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore configuration information from activity bundle (when resumed without restart).
            this.showingTrackInfo                       = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These bundle keys must match the ones written in onSaveInstanceState, including
            // LastBad7Html.
            this.lastBadHtml                            = savedInstanceState.getString("LastBad7Html");
            this.pendingItem                            = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle                         = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum                         = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist                        = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear                          = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast                     = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription                   = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY                       = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText                             = savedInstanceState.getString("StatusText");
            // The restored status text is put back into the title view at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending                        = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded                          = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable                     = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after a rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // With the manager idle, an expandable playlist is loaded from its file and flagged for
        // refresh; otherwise it is built from resources at once. A max age of 0
        // is passed while track info is shown or fetched. With the manager running, a fresh start
        // reads expandability from resources, while a restart keeps the bundle's value.
        if (!Audio455134_PlaylistManager.isLoadingOrExpanding(this)) {
            // Service is not running.
            // If the playlist is expandable, we'll need to refresh it.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio455134_track_types, R.array.Audio455134_track_files);
            // DAY_IN_MILLIS is 86,400,000 ms, so a saved file up to a day old is acceptable; while
            // track info is involved, 0 is passed instead.
            if (this.playlistExpandable) {
                // We should refresh this list eventually.
                this.refreshNeeded = true;
                // Use a max age of 24 hours, unless track info is being shown or fetched.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // This list cannot be expanded. Build playlist on the fly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio455134/playlist_881549_647135_455134";
                // withResources returns the expander to use, filled from the four resource arrays.
                // The built playlist goes straight into the adapter, with no manager round trip.
                expander = expander.withResources(this, R.array.Audio455134_track_files,
                        R.array.Audio455134_track_titles,
                        R.array.Audio455134_track_descriptions,
                        R.array.Audio455134_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Service is running.
            if (savedInstanceState == null) {
                // This list can be expanded so flag a refresh.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio455134_track_types, R.array.Audio455134_track_files);
            }
            // If the playlist expand process is still running, animate the refresh action.
            if (Audio455134_PlaylistManager.isExpanding(this)) {
                // Resumes the animation for an expansion that was already running. If the menu
                // item does not exist yet, progressPending keeps the request.
                startRefreshAnimation();
            }
        }

        // Directs hard volume controls to alter voume of "Music" audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize content ads.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation of the default display at creation time is kept in displayRotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply the default player colors before the swatch is ready.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: 3 is a cancellable indeterminate progress dialog for a lookup,
     * and 2 is the track info dialog built around trackInfoView. Closing dialog 2 by OK or by
     * cancelling clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress = null;
        switch (id) {
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling matters only while a loader runs. cancel(true) may interrupt
                        // it, and removeDialog discards dialog 3 so the next lookup gets a fresh
                        // one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is either pinned as an always-visible action with its icon or
     * removed. Refresh is kept only while refreshNeeded is set, and any animation postponed in
     * progressPending starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished lookup and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options. Refresh saves the list position and rebuilds the playlist; share sends
     * now-playing text; the repeat items need a playlist. The shuffle items leave result false, so
     * the superclass also gets them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                String title = getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share: {
                // Fetch the name of the currently playing track.
                String listeningText = "";
                // Share text prefers the prepared service: its now-playing text, unless that is
                // empty or no_track, followed by the current item's URI. Otherwise
                // buildListeningText describes the local current item, and with neither the app
                // name is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            !trackName.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    listeningText = buildListeningText(this.playlist.getCurrentItem());
                }

                // If we have no text at this point, use a catchall.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Send a stop command to the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
        }
        if (!result) {
            // We did not change anything so we'll let the base activity have a go at it.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The list position and playback state are saved on every pause, so refreshPlaylistAdapter can
     * restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs before each showing. For dialog 2 the title is always written, and
     * an empty title shows track_has_no_title. Each of artist, album, year, shoutcast and
     * description is written when non-empty; when empty, its heading, divider and text are hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll back to the position before the configuration change.
                            final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll waits for a post so it runs after layout. It is restored
                            // only when a description is shown.
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the fetch behind progress dialog 3. Live streams are queried remotely unless
            // their URL equals lastBadHtml, in which case basic info shows at once. Assets are
            // read from the package and other items through StreamInfoTask. Each loader reports
            // back through Audio455134$16 (which keeps a failed URL in lastBadHtml) or $17 (which
            // fills artist, album and year).
            case 3: {
                // A final local copy shadows the field, so the runnables below capture this item
                // even after the field is cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLive()) {
                        if (isNewUrl(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            RemoteInfoTask.TrackSelectionListener callback = new Audio455134$16(this, pendingItem);
                            RemoteInfoTask infoLoader = new RemoteInfoTask(callback);
                            infoTask = infoLoader;
                            infoLoader.execute(pendingItem.uri);
                        } else {
                            showTrackInfo(pendingItem, AudioError.none());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        TrackInfoCallbackListener callback = new Audio455134$17(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask infoLoader = new AssetInfoTask(callback);
                            infoTask = infoLoader;
                            try {
                                String assetPath = pendingItem.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // "music" with URI "a.mp3" opens "music/a.mp3".
                                String assetFolder = playlist.folder;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                infoLoader.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // When openFd fails, the lookup state is cleared and the basic
                                // info is shown from the main thread instead.
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // The asset could not be read, so show the basic track info.
                                            showTrackInfo(pendingItem, AudioError.none());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask infoLoader = new StreamInfoTask(callback);
                            infoTask = infoLoader;
                            infoLoader.execute(pendingItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Nothing to show: close the progress dialog and say so.
                        handler.post(new Audio455134$19(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu item that matches each current mode in preferences, so the radio dots
     * follow changes made with the player buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subMenuItem;

        // Update shuffle mode listing to show dot on current mode.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int actionId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(actionId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Update repeat mode listing to show dot on current mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int actionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        actionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        actionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        actionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(actionId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types from setSoundWithPermission, so 1, 2 and 3 set the
     * ringtone, notification or alarm sound for pendingTrackIndex when the first result is
     * granted. The pending values are cleared afterwards for every code, including codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return, an expandable playlist is refreshed according to the manager's stored status.
     * EXPANDED expands again from resources, SAVED reloads the file with a one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio455134_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAge);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores. The scroll offset is read from the live dialog only
     * while track info is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // If we were getting track info, preserve playback item.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        // Preserve track info dialog state.
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle",                  trackInfoTitle);
        bundle.putString("TrackInfoAlbum",                  trackInfoAlbum);
        bundle.putString("TrackInfoArtist",                 trackInfoArtist);
        bundle.putString("TrackInfoYear",                   trackInfoYear);
        bundle.putString("TrackInfoShoutcast",              trackInfoShoutcast);
        bundle.putString("TrackInfoDescription",            trackInfoDescription);
        // Preserve progress indicator state.
        bundle.putBoolean("StartProgressWhenActionReady",   progressPending);
        bundle.putBoolean("NeedRefreshAction",              refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable",           playlistExpandable);
        bundle.putString("StatusText",                      statusText);
    }

    /**
     * Binds to AudioService and registers the three local receivers, each only when it is not
     * already registered, then refreshes the bar. onStop undoes all of these, so every start
     * registers each receiver once. The player type preference is read again on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Rebind the audio service, if needed.
        if (!serviceBound && !serviceBinding) {
            // Start and bind to the service.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.lornero.bubalububalububalu.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
            // With BIND_AUTO_CREATE the service is created if needed. Because this is a binding,
            // the START intent reaches the service's onBind rather than onStartCommand.
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // If the service broadcast receiver was deregistered, register it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // If the ringtone setting broadcast receiver was deregistered, register it again.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lornero.bubalububalububalu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create a new receiver for dealing with playlist expansion progress.
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update the player status.
        refreshPlayerUi();
    }

    /**
     * Releases what onStart and the list set up. It saves an expandable playlist unless the
     * manager is busy with it, cancels the cache task, unbinds the service and unregisters the
     * receivers. It also drops the cached title view and seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio455134_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist unless the playlist manager is busy with it.
            savePlaylist();
        }

        if (cacheTask != null) {
            // This activity is no longer active, so stop the loader.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the audio service.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            // Activity is no longer active, so lose the broadcast receiver.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Activity is no longer active, so lose the broadcast receiver.
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Activity is no longer active, so lose the broadcast receiver.
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means there is none, and the bar background is left alone.
     * applyToolbarTheme still runs, and it derives colors from the theme when swatchTextColor is
     * also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // Apply background color to bottom player layout on main activity.
            LinearLayout bottomLayout = findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Preferences file shared under the AudioActivity name; it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lornero.bubalububalububalu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF. valueOf throws on a stored name
     * that is not a RepeatMode constant. The playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String stringValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup for the shuffle mode, stored under PLAYLIST_MODE and defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String stringValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, into the activity's own preferences. Without a
     * layout manager nothing is saved.
     */
    private void savePlaybackState() {
        // Remember the current list position.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor peditor = prefs.edit();
                if (peditor != null) {
                    peditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        peditor.putString("playerState", playlist.playerState.name());
                        peditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    peditor.commit();
                }
            }
        }
    }

    /**
     * Gate for most player UI: true only when a service is set and holds a playlist that isSameAs
     * this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the check passes; from API 23, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the telephony service reports a phone type other than PHONE_TYPE_NONE, and also
     * when no telephony service is returned.
     */
    private boolean hasCellularPhone() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (android.telephony.TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType()) {
                result = true;
            }
        } else {
            result = true;   // just in case, don't block operation
        }
        return result;
    }

    /**
     * Expands the refresh item's action view as the progress display. Without the item, the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean refreshPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        progressPending = refreshPending;
    }

    /**
     * Collapses the refresh action view when it exists and clears any postponed request in every
     * case.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Brings the player bar in line with the service, looking the seek bar up again on each call.
     * While the service plays this playlist and is prepared, it shows max, position, both times
     * and the title, and starts the one-second updater if playing. Otherwise it disables the bar,
     * zeroes both times, shows no_track, stops blinking and redraws the rows.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Is the playlist being used by the current player?
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the now playing text unless another message is already shown.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no other message is shown, so an error
                        // text stays until the next track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int pos = audioService.getPosition();
                    // -1 means the position is unknown, so the bar shows 0 and the time 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    pos = audioService.getDuration();
                    timeText = pos != -1 ? TimeFormat.format(pos) : "0:00";
                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each refresh replaces the previous listener. Only user drags seek, and only
                // while this playlist is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Set the track title.
                setTrackTitle(getString(R.string.no_track));

                stopBlinker();

                // When playback state changes, update the UI to account for it.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager's SAVE action reads the playlist from its static holder, so it is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455134.PlaylistManager.action.SAVE", null, this, Audio455134_PlaylistManager.class);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", "Audio455134_playlist.json");
        Audio455134_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs playlist into the service while keeping playback continuous. A service holding a
     * different playlist is left untouched. A service holding the same playlist as another object
     * has its current track carried over, and its player state is copied too. The track is found
     * by the service's index when that row is still its current item, otherwise by item and then
     * by URI.
     */
    private void setServicePlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCursor();
                // If the service playlist is not the local one, carry its current track over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // Leave the service alone if it holds another playlist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Find current track in the service playlist,
                    // by URI or position, and then transfer it into the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index 4 no longer holds the playing item, a
                    // search runs. An index that is not valid for the new playlist leaves its
                    // cursor unchanged.
                    boolean needToFindTrack = (index == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem());
                    if (needToFindTrack) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Take over the player state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Both icons follow the stored preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Does nothing until setCurrentTime has found currentTimeView. The view is made visible so
     * stopping mid-blink cannot leave it hidden.
     */
    private void stopBlinker() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. blinker.start is called
     * for the Paused state, and stopBlinker ends it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refresh loop started by refreshPlayerUi. It sets the seek bar and elapsed time, then reposts
     * itself every 1000 ms while the service plays, and stops once playback ends or onStop clears
     * seekBar. A position of -1 is passed to setProgress, which clamps it to the bar's minimum,
     * and the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // If still playing, schedule the next progress update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
}
