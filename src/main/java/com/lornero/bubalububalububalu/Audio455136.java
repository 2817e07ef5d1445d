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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio455136 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Intent extra read in onCreate into autoPlayTrack; a missing extra gives -1, which means no
     * track should start by itself.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Key in the activity's own preferences for the first fully visible row; savePlaylistPosition
     * writes it and refreshPlaylistAdapter reads it back with 0 as default to restore the scroll
     * position.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate, so track
     * info, title text and spinner flags survive a recreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * File name passed to the playlist manager for load, save and expand requests and to its
     * createLoadIntent, so all of them address the same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio455136_playlist.json";
    /**
     * Storage key set on the PlaylistExpander in both onCreate and startPlaylistExpand, so the
     * direct build and the expanded build carry the same key.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio455136/playlist_881549_647135_455136";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from 1, 2 and 3, which are reused as runtime permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_RESPONSE = 50;

    /**
     * Ids for the showDialog mechanism: onCreateDialog builds each dialog once and onPrepareDialog
     * fills or starts it every time it is shown.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int LOADING_DIALOG_ID = 3;

    // Context menu groups; the item id of each entry is the track position.
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_PODCAST_PLAY = 11;
    private static final int MENU_ITEM_PODCAST_DOWNLOAD = 12;
    private static final int MENU_ITEM_PODCAST_LATER = 13;
    private static final int MENU_ITEM_PODCAST_PLAY_NORMAL = 14;
    private static final int MENU_ITEM_PODCAST_PLAY_EXTERNAL = 15;
    private static final int MENU_ITEM_PODCAST_PAUSE = 16;
    private static final int MENU_ITEM_PODCAST_STOP = 17;
    private static final int MENU_ITEM_PODCAST_RESET = 18;
    private static final int MENU_ITEM_PODCAST_DELETE = 19;

    // Ringtone types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * getRingtoneTypeName accepts only these three values and throws IllegalArgumentException for
     * any other, so callers must pass one of them.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Created and registered in onStart only while null, unregistered and set back to null in
     * onStop, so a non-null receiver means it is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 marks it as not yet set; onCreate fills it from AppInfo.getDefaultId and the share
     * paths later pass it to AppInfo.getAppName.
     */
    int appNameId = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshSpinner and
     * hideRefreshSpinner act on it and otherwise fall back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays it and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is set true whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable; true selects the playlist-manager path (load, expand, save
     * on stop, re-expand on restart), false the direct build in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both the playlist and the service are available track 0 is
     * played, unless autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    /**
     * The list shown by the adapter; onServiceConnected may swap it for the service's own instance
     * when isSameAs holds, after which the activity and the service share one object.
     */
    private Playlist playlist;
    private CacheStateTask cacheStateTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context menu group and track position waiting on a permission, or -1 for none; every path
     * that ends a request, granted, refused or cancelled, resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * True while the track info dialog should be on screen; the dialog's button and cancel
     * listeners clear it, and it is saved so a recreated activity can tell the dialog was open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, written by setTrackInfo or by the asset fallback in
     * onPrepareDialog and read only when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; it is set before showDialog(LOADING_DIALOG_ID),
     * read by onPrepareDialog, and cleared by showTrackInfo, by cancelling the loading dialog and
     * by onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata loader, kept so the loading dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader metadataTask;
    /**
     * Address whose live-stream lookup last failed, written from the loader's failure callback and
     * read by isNewUrl to skip a repeat lookup; it is marked volatile and saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder when the player connection opens and set to null only in onDestroy, so
     * nearly every use first checks it for null.
     */
    private AudioService audioService;

    /**
     * Set when the cache service connection opens; the podcast menu actions call it directly when
     * present and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private Toast toast = null;
    private String statusText;
    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private int toolbarColor;
    private int activeIconColor = -536870913;
    private int iconTintColor = -536870913;

    /**
     * Cancelled and dropped in onStop so no cache sync outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Feature switches checked both when the context menu is built and again when one of its items
     * is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share action is kept and forced onto the bar or removed from the
     * menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Track index to start on its own, -1 for none; it is consumed once by whichever of
     * onServiceConnected and refreshPlaylistAdapter first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * serviceBound is true while the player connection is open; bindRequested stops onStart from
     * binding a second time while a bind is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Next visibility the blink runnable applies to the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Static, so every instance of the activity shares one ParentChecker, used by
     * isParentReachable.
     */
    private static boolean sEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService; once bound it reconciles the two playlists, then runs any
     * pending auto-play, because playTrackAt does nothing until audioService is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the service; later steps
            // still test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons from the service as soon as it is
            // available.
            updatePlaybackUi();
            // A paused service on this playlist starts the blink timer so the current-time label
            // flashes.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // The service holds no list yet, so it is given this one with its retry count reset
                // and auto-play off, and does not start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same list as the service's: the activity adopts the service's instance so
                    // its current index and playback state show up in the adapter. A different
                    // list leaves both untouched and the service keeps playing its own.
                    if (playlist.isSameAs(servicePlaylist)) {

                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoPlayTrack wins over autoPlayPending; both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators follow the saved preferences, not the service, so the user's last choice
            // is shown even when the service holds other modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it switches the service to the shared cache file
     * and then merges this activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio455136_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStateTask = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current-time label and then flips it, so starting from
     * false the label goes invisible, then visible on the next tick, and so on.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second; it reschedules itself only while isPlaying is
     * true, so it stops on its own when playback halts and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache status broadcasts need no handling here.
        }
    }

    /**
     * Handles player broadcasts; each one is dropped unless the service is playing this activity's
     * playlist, so another list's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED".equals(action)) {

                String stateStr = intent.getStringExtra("com.lornero.bubalububalububalu.extra.STATE");
                intent.getIntExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws for an unknown or missing name.
                AudioService.PlaybackState newstate = AudioService.PlaybackState.valueOf(stateStr);
                switch (newstate) {

                    case Stopped:

                        // onStop sets seekBar to null, so it is looked up again before use.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        showPlayingTrackLabel();

                        // A title that already shows the no_track text is kept; any other title is
                        // cleared, and a null statusText leaves the view alone.
                        if (statusText != null) {

                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Preparing:

                        // Preparing shows the service's now-playing text, switches to the pause
                        // button and resets progress to zero before the first position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        showPlayingTrackLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:

                        // A full refresh sets the seek bar maximum to the new duration and
                        // restarts the one-second progress poller.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showPlayingTrackLabel();
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change all rows are redrawn so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int seekTo = intent.getIntExtra("com.lornero.bubalububalububalu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormat.format(seekTo));
                }
            } else if ("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText
                        = intent.getStringExtra("com.lornero.bubalububalububalu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. While the service is stopped and the
                // title shows something other than that label, the new text is replaced by an
                // empty string; for example a stopped service showing "Song A" that sends "Song A"
                // leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lornero.bubalububalububalu.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.lornero.bubalububalububalu.extra.ERROR_MESSAGE");
                // A null message is ignored, so an error broadcast without text leaves the current
                // title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    /**
     * Handles results from Audio455136_PlaylistManager; PLAYLIST_SAVED is registered in onStart
     * but needs no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // list: true when the service has no list or the same one, and only then is the
                // new list forced onto the service afterwards.
                boolean curTrackSynced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // The manager hands the loaded list over through this static slot, the same slot
                // savePlaylistToService and startPlaylistExpand fill with setLastPlaylist.
                Playlist lastPlaylist = Audio455136_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    // The saved shuffle and repeat modes override whatever the loaded list
                    // carried.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded list is saved back through the manager, which also puts it in the
                    // static last-playlist slot again.
                    savePlaylistToService();

                    if (curTrackSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // Same as on connect: a paused service on this list starts the blink timer.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No stored list could be loaded, so a fresh one is built by expanding from the
                // resource arrays.
                startPlaylistExpand();
            } else if ("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, since the expand request already
                // asks the manager to save after expanding; the spinner is hidden even when no
                // list came back.
                boolean curTrackSynced = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();

                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist lastPlaylist = Audio455136_PlaylistManager.getLastPlaylist();

                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (curTrackSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {

                String status = intent.getStringExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs work, hiding the spinner that startPlaylistExpand showed.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                        case ERROR_LOADING:

                            break;

                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:

                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is gone, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();

        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Builds the string "audio_event" from a lowercased literal and reads no state.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: controls are inflated before their buttons are looked up, the
        // RecyclerView is set up before any playlist is given to it, and saved state is restored
        // before the playlist path is chosen.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio455136_activity_title);

        // The controls live in a ViewStub; with NO_ID as the inflated id the inflated view keeps
        // the id from its own layout, which onToolbarSwatchReady later finds as
        // R.id.music_controls.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are cached in fields for updatePlayPauseButtons; every button is
        // null-checked because the inflated layout may lack it.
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

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // The RecyclerView is used without a null check here and in most later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; -1 marks the field as unset.
        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultId(this);
        }

        // True when the restored state had the track info dialog open or a lookup pending; it
        // forces a playlist reload with age 0 so the list is ready for that dialog.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Putting the saved text back in the title view also sets statusText through
            // setTrackTitle.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);

            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);

        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {

            // Read on the first creation only, so an activity started for a given track plays it
            // once the service and playlist are both ready, and a recreated one doesn't again.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the intent is carried only by autoPlayTrack; the pending-first-track flag
        // always starts false.
        autoPlayPending = false;

        // When the manager is not already loading, this activity decides how to get the list;
        // otherwise the running load will report by broadcast, and only the flags and the spinner
        // need setting.
        if (!Audio455136_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio455136_track_types,
                                                       R.array.Audio455136_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;

                // The maximum age for the stored list: one day in normal use, and 0 when track
                // info is showing or pending.
                long maxAge = 0L;

                if (!showingTrackInfo && !trackInfoPending) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAge);
            } else {

                // A non-expandable playlist is built synchronously from the track resource arrays
                // with the saved modes, so it is shown at once without any manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this,
                        R.array.Audio455136_track_files,
                        R.array.Audio455136_track_titles,
                        R.array.Audio455136_track_descriptions,
                        R.array.Audio455136_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // With saved state the flags were already restored above, so they are only computed on
            // a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio455136_track_types,
                                                                           R.array.Audio455136_track_files);
            }

            // An expand already running in the manager gets its spinner back; showRefreshSpinner
            // defers it until the menu exists.
            if (Audio455136_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll position; both listeners handed to
        // the builder clear showingTrackInfo.
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case LOADING_DIALOG_ID:
                // Indeterminate progress dialog shown while track information is fetched;
                // onPrepareDialog starts the actual lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader and forgets the pending item; removeDialog
                        // discards the dialog so the next showDialog builds it anew and runs
                        // onPrepareDialog again.
                        if (metadataTask != null) {

                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(LOADING_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // Each section is shown only when its value is non-null and non-empty; otherwise
                // its heading, divider and text are all hidden together.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {

                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // The scroll is applied in a posted runnable so it runs after the
                                // text has been laid out, restoring the position saved in
                                // onSaveInstanceState or 0 for a fresh dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case LOADING_DIALOG_ID:
                // Preparing the loading dialog is what starts a lookup, so it runs each time the
                // dialog is shown for a new item.
                final AudioItem item = pendingTrackInfoItem;
                // Nothing to look up, for example after a recreate with no pending item; the
                // dialog is removed and a toast shown in a posted runnable, not inside this callback.
                if (item == null) {

                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorTask(this));
                    }
                    return;
                }

                // For a live stream whose address already failed once, isNewUrl returns
                // false and the dialog shows the item's own title and description without asking
                // the network again.
                if (item.type.isLive()) {
                    if (!isNewUrl(item.uri)) {

                        showTrackInfo(item, AudioError.none());
                        return;
                    }

                    pendingTrackInfoItem = item;

                    RemoteInfoTask.TrackSelectionListener liveCallback = new RemoteInfoTask.TrackSelectionListener() {
                        @Override
                        public void onResult(AudioError info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onResponse(String uri, int code) {
                            // Remember the failing address so it is not queried again.
                            lastBadHtml = item.uri;
                        }
                    };

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(liveCallback);
                    // Stored so cancelling the loading dialog or destroying the activity can stop
                    // the lookup.
                    metadataTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});

                    return;
                }

                pendingTrackInfoItem = item;

                // TrackInfoLoadCallback fills artist, album and year from the tags it gets.
                TrackInfoCallbackListener callback = new TrackInfoLoadCallback(this, item);

                // Bundled assets are opened as a file descriptor, with the playlist folder put in
                // front when it is non-empty: folder "audio" and url "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {

                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    metadataTask = assetInfoTask;
                    try {

                        String url = item.uri;

                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch below then shows a reduced dialog instead.
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Fallback: the loader state is cleared and the info dialog shows only the
                        // item's title and description, with the other sections empty and so
                        // hidden.
                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {

                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_ID);
                                    removeDialog(LOADING_DIALOG_ID);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is looked up from its url by StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});

                break;
        }
    }

    @Override
    protected void onStart() {
        // Binding starts the connection chain that ends in onServiceConnected; BIND_AUTO_CREATE
        // creates the service if it is not running.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lornero.bubalububalububalu.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All player broadcasts are local, so LocalBroadcastManager delivers them only within
            // this app process.
            IntentFilter intentFilter = new IntentFilter("com.lornero.bubalububalububalu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lornero.bubalububalububalu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lornero.bubalububalububalu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.lornero.bubalububalububalu.Audio455136.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever audioService reference is held; on a first start it
        // is still null, so the controls show the idle state until the connection opens.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio455136_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are dropped so later updates look them up afresh.
        trackTitleView = null;
        seekBar = null;

        // A spinner left on by an unfinished expand is removed; PLAYLIST_EXPANDED will not arrive
        // once the receiver is unregistered.
        hideRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing records the scroll position and playback index so the list can be restored on
        // the next creation.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A lookup still running would otherwise call back into a destroyed activity through
        // showTrackInfo.
        if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity an expandable list is refreshed according to the manager's
        // last status: EXPANDED triggers a new expand, SAVED a reload accepting a list up to
        // a day old.
        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus status = Audio455136_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when present, so onCreate reads null otherwise and no
        // lookup restarts.
        if (pendingTrackInfoItem != null) {

            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while it shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed from the menu when
        // sharing is hidden.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {

                // The shuffle submenu marks "on" unless the saved mode is SEQUENTIAL, and the
                // repeat submenu marks "off" unless the saved mode is ONE_TRACK or ALL_TRACKS.
                int shuffleModeItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    shuffleModeItemId = R.id.shuffle_mode_off;
                }
                shuffleModeItem = subMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {

                int repeatModeItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatModeItem = subMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh:

                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to the same row.
                savePlaylistPosition();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String listening = "";

                // Share text prefers what the service is playing: its now-playing text unless it
                // is empty or the no_track label, followed by the url for remote items. Without a
                // track in the service, the playlist's current item is described; with neither,
                // the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem song = audioService.getCurrentItem();
                    if (song != null && song.hasUri()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }

                        listening += song.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    listening = buildListeningText(playlist.getCurrentItem());
                }

                if (listening.length() == 0) {

                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);

                handled = true;
                break;

            // Both shuffle items share one path; no message is passed, so no toast appears.
            // handled stays false here, so the item is also passed to the superclass.
            case R.id.shuffle_mode_off:

            case R.id.shuffle_mode_on:

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                if (item.getItemId() == R.id.shuffle_mode_on) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct call.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Repeat choices take effect only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG)
                        .show();

                handled = true;
                break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // The track position becomes the item id of every entry, so onContextItemSelected can
        // recover the track from item.getItemId().
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem song = playlist.getItem(position);

            if (song != null) {
                menu.setHeaderTitle(song.title);

                menu.add(MENU_ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio, as reported by isPhoneCapable.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(MENU_ITEM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(MENU_ITEM_NOTIFICATION_SOUND,
                         position,
                         Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(MENU_ITEM_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item id -1 cannot be a track position, so such items go straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {

            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_ITEM_TRACK_INFO:
                if (playlist == null) {
                    break;
                }

                AudioItem infoItem = playlist.getItem(position);
                if (infoItem == null) {
                    break;
                }

                infoItem.type.isLive();

                // The item is parked and the loading dialog shown; onPrepareDialog then starts the
                // lookup.
                pendingTrackInfoItem = infoItem;
                showDialog(LOADING_DIALOG_ID);
                break;

            // Setting a sound is a chain: write-settings access first, then the storage
            // permission, then setRingtoneFromMenu; each step may leave and resume through a
            // dialog or a system callback.
            case MENU_ITEM_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_ITEM_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, position);
                    }
                }
                break;

            case MENU_ITEM_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_ITEM_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case MENU_ITEM_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENU_ITEM_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_ALARM_SOUND, position);
                    }
                }
                break;

            case MENU_ITEM_SHARE:
                if (!shareAllowed) {
                    break;
                }

                // Each failure case shows a toast and still consumes the menu item.
                if (playlist == null) {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
                            .show();

                    break;
                }

                AudioItem song = playlist.getItem(position);
                if (song == null) {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                            .show();

                    break;
                }

                // buildListeningText wraps its result in the listening_to string; an empty result
                // is replaced by the app-name text.
                String listening = buildListeningText(song);
                if (listening.length() == 0) {

                    listening = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(sendIntent);
                break;

            case MENU_ITEM_PODCAST_PLAY:
                if (playlist == null) {
                    break;
                }

                AudioItem itemToPlay = playlist.getItem(position);
                // Only items with a source that is not a live stream can be downloaded and played.
                if (itemToPlay == null || !itemToPlay.isDownloadable() || itemToPlay.type.isLive()) {

                    break;
                }

                // Each PendingIntent gets its own request code from UniqueIds.next(), so the play
                // intent and the nested reload intent stay separate PendingIntents.
                int requestCode = UniqueIds.next();

                Playlist listToPlay = playlist;
                String itemTitle = itemToPlay.title;

                // The play intent carries the track index, playlist id, manager prefix and, when
                // present, the title, plus a PendingIntent that reloads this playlist, so the
                // service can act without this activity being alive.
                Intent playIntent = new Intent("com.lornero.bubalububalububalu.audio.action.PLAY", null,
                                               this, AudioService.class);
                playIntent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                if (listToPlay != null) {
                    playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_ID", listToPlay.id);
                }
                playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio455136_PlaylistManager.getPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playIntent.putExtra("com.lornero.bubalububalububalu.extra.TITLE", itemTitle);
                }

                Intent loadIntent = Audio455136_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                playIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                                                        requestCode,
                                                                        playIntent,
                                                                        0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this,
                                   R.string.error_unable_to_start_audio_service,
                                   Toast.LENGTH_LONG)
                            .show();

                    break;
                }

                // The download is asked to start playback through autoPlayIntent when done; with
                // no bound cache service the same request goes out as a DOWNLOAD intent.
                if (audioCacheService != null) {
                    audioCacheService.download(itemToPlay.uri, false, true, autoPlayIntent);
                } else {
                    Intent cacheIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", itemToPlay.uri);
                    cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY_INTENT", autoPlayIntent);

                    startService(cacheIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_ITEM_PODCAST_DOWNLOAD:
                if (playlist == null) {
                    break;
                }

                itemToPlay = playlist.getItem(position);
                if (itemToPlay == null || !itemToPlay.isDownloadable() || itemToPlay.type.isLive()) {

                    break;
                }

                // With no bound cache service the download is requested by intent with auto-play
                // off.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(itemToPlay.uri);
                    break;
                }

                Intent downloadIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", itemToPlay.uri);
                downloadIntent.putExtra("com.lornero.bubalububalububalu.extra.AUTOPLAY", false);

                startService(downloadIntent);
                break;

            case MENU_ITEM_PODCAST_LATER:
                // Cancelling needs a bound cache service; without one the item is consumed
                // silently.
                if (playlist == null || audioCacheService == null) {
                    break;
                }

                itemToPlay = playlist.getItem(position);
                if (itemToPlay == null) {
                    break;
                }

                audioCacheService.cancelDownload(itemToPlay.uri);
                break;

            case MENU_ITEM_PODCAST_PLAY_NORMAL:

            case MENU_ITEM_PODCAST_PLAY_EXTERNAL:

                // Both play variants start the track in the bound player.
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_ITEM_PODCAST_PAUSE:
                // Pause and stop act only when the service is playing this list and the position
                // is its current item; retryCount and auto-play are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case MENU_ITEM_PODCAST_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case MENU_ITEM_PODCAST_RESET:
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean refreshAdapter = false;

                // When this list is playing, the service seeks to 0 and the cached progress for
                // the track's url is zeroed; otherwise only the cached progress is zeroed. Rows
                // redraw only if something changed.
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    }
                    refreshAdapter = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    refreshAdapter = true;
                }

                if (refreshAdapter) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case MENU_ITEM_PODCAST_DELETE:
                if (playlist == null) {
                    break;
                }

                itemToPlay = playlist.getItem(position);
                if (itemToPlay == null) {
                    break;
                }

                // A bound cache service deletes directly; otherwise a DELETE intent is sent to
                // AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(itemToPlay.uri);
                    break;
                }

                Intent deleteIntent = new Intent("com.lornero.bubalububalububalu.AudioCache.action.DELETE",
                                                 null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.lornero.bubalububalububalu.extra.FROM_URI", itemToPlay.uri);

                startService(deleteIntent);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the item as handled, including those that stopped early.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455136_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
        // -1 means no muted color; the controls bar keeps its background and only the vibrant
        // color is passed on, where -1 again means theme colors.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControls
                    = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(vibrantColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                                                    null, this, audioService.getClass());
                    startIntent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX",
                                         playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.lornero.bubalububalububalu.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the local current index moves and the rows redraw, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                                                   null, this, audioService.getClass());
                    startService(prevIntent);
                    break;
                }

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                                   null, this, audioService.getClass());
                    startService(nextIntent);
                    break;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG)
                            .show();
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast at each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the stored list if it is no older than maxAge milliseconds; the
        // answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.action.LOAD", null,
                this, Audio455136_PlaylistManager.class);
        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    private void requestWriteSettingsPermission(int requestCode, int trackNum) {
        // The pending request is recorded first, so onActivityResult can continue with it after
        // the system settings screen returns.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackNum;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button opens the system screen that grants write-settings
                        // access to this package, under request code
                        // WRITE_SETTINGS_PERMISSION_RESPONSE.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lornero.bubalububalububalu"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_RESPONSE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void requestRingtonePermission(int requestCode, int trackNum) {
        // The menu group (1, 2 or 3) doubles as the permission request code, so
        // onRequestPermissionsResult can tell which sound type to set; the fields stay filled
        // until that result arrives.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the platform asks for a rationale, a dialog explains first and its positive
            // button issues the request; otherwise the request is made straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio455136.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
            return;
        }

        // With storage permission already granted the sound is set at once and the pending state
        // cleared.
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                setRingtoneFromMenu(trackNum, RINGTONE_TYPE_RINGTONE);
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                setRingtoneFromMenu(trackNum, RINGTONE_TYPE_NOTIFICATION);
                break;
            case MENU_ITEM_ALARM_SOUND:
                setRingtoneFromMenu(trackNum, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The one click listener is handed to the builder twice; it tells the buttons apart by the
        // which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                // An empty grantResults array counts as refused; the pending request is cleared
                // whatever the outcome.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case MENU_ITEM_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // canWriteSettings is checked again rather than resultCode; with access granted the chain
        // continues to the storage permission step.
        if (requestCode == WRITE_SETTINGS_PERMISSION_RESPONSE) {

            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Write-settings access is checked at run time only from API 23; earlier versions return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneFromMenu(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid item, not a
        // live stream, and for the ringtone type a phone-capable device; each failure shows its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem song = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (song != null) {

                    if (song.type.isLive()) {

                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG)
                                .show();

                        return;
                    }

                    if (!isPhoneCapable() && ringtoneType == RINGTONE_TYPE_RINGTONE) {

                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder and the type; its
                    // result comes back as a broadcast to SetRingtoneReceiver.
                    Intent setRingtoneIntent
                            = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_ITEM", song);
                    setRingtoneIntent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.AUDIO_FOLDER",
                                               playlist.folder);
                    setRingtoneIntent.putExtra("com.lornero.bubalububalububalu.SetRingtoneService.RINGTONE_TYPE",
                                               ringtoneType);
                    startService(setRingtoneIntent);
                } else {

                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                            .show();
                }
            } else {

                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                        .show();
            }
        } else {

            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameResId);
    }

    private SharedPreferences getPrefs() {
        // Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
        // getPreferences, which holds the list index and playback position.
        return getSharedPreferences("com.lornero.bubalububalububalu.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing value gives SEQUENTIAL; a stored name that matches no ShuffleMode constant
            // makes valueOf throw.
            String savedShuffleMode
                    = prefs.getString("PLAYLIST_MODE",
                                          Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing value gives OFF; a stored name that matches no RepeatMode constant makes
            // valueOf throw.
            String savedRepeatMode = prefs.getString("REPEAT_MODE",
                                                         Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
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

    private boolean isServicePlayingPlaylist() {
        // True only when the bound service holds a list isSameAs this activity's list; most UI
        // updates and receivers depend on it.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // The local list is reshuffled when shuffle is turned on; turning it off only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the same mode, but it is reshuffled only when sameTracks
        // reports that it differs from the local list, or when there is no local list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.sameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // commit writes the preference synchronously, so getSavedShuffleMode sees the new
                // value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator
                = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and tints it with the active color; any other
            // mode resets the shuffle drawable with the neutral tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local list, the indicator and the preferences, in that
        // order, then an optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator
                = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable with the active tint; ALL_TRACKS the plain
            // repeat drawable with the active tint; OFF and anything else the plain drawable with
            // the neutral tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText mirrors the visible title so it survives recreation and so the receivers can
        // tell whether the no_track label is showing.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service playing this list the bar is enabled and filled from the service;
            // otherwise every control is reset to the idle state with the no_track title.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the title is unset or shows
                    // no_track, so an error message already showing is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);

                    int maxTime = audioService.getDuration();
                    time = "0:00";
                    // A duration of -1 shows 0:00 as the total time.
                    if (maxTime != -1) {
                        time = TimeFormat.format(maxTime);
                    }
                    setTotalTimeText(time);

                    // The poller is started only while playing; it stops rescheduling itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is playing; the time text
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {

                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                showPlayingTrackLabel();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while the service plays this list, so another list's
        // playback shows play here.
        if (playing && !isServicePlayingPlaylist()) {
            playing = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of play and pause is visible at a time.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // The local current index moves first; the item is read from the adapter at the same
        // position, and without an item or a bound service nothing is started.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the PLAY intent, so the TRACK_INDEX in the
            // intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.lornero.bubalububalububalu.extra.TRACK_INDEX", position);
            startService(startIntent);

            // The title view is looked up again on the next update.
            trackTitleView = null;
            // When not bound yet, the same intent is used to bind, and onServiceConnected
            // refreshes the controls; when bound, they refresh now.
            if (!serviceBound) {

                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 derives the active color from the toolbar theme; when no theme resource resolves, the
        // previous activeIconColor is kept.
        if (color == -1) {

            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                color = ThemeUtils.getPrimaryColor(themedContext);
                activeIconColor = color;
            }
        } else {

            activeIconColor = color;
        }
        iconTintColor = activeIconColor;

        // Shuffle and repeat use a tint contrasted against the toolbar theme, so their neutral
        // state differs from the active color used by the transport buttons and time texts.
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            iconTintColor = ThemeUtils.getSecondaryColor(themedContext, activeIconColor);
        }

        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label
                = findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeIconColor);
        }

        label
                = findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeIconColor);
        }

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        label
                = findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeIconColor);
        }
    }

    private boolean isNewUrl(String url) {
        // A null url is never looked up; otherwise any url except the last failed one counts as
        // new.
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadHtml);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is reused and its text replaced, so quick toggles update the same
            // toast.
            if (toast == null) {
                toast = Toast.makeText(Audio455136.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem item, final AudioError info) {
        // Loader state is cleared at once; the dialog work is posted to uiHandler so it runs on
        // the main thread in a fixed order: remove loading, fill fields, reset scroll, show info.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(LOADING_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup and blanks the previous track's info.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackInfoItem = null;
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

    private void setTrackInfo(AudioItem item, AudioError info) {
        String shoutcast;
        // AudioError.none() is a sentinel compared by identity; it and null both mean no stream
        // data, leaving only the item's title and description.
        if (info != null && info != AudioError.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, two line separators, then the
            // song: item "Station" and song "Tune" give "Station", a blank line, "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Five lines: online or offline depending on whether status is non-zero, current
            // with unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so those sections stay hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isCachedFileAvailable(String cachePath) {
        // True only with a bound cache service, a non-empty path and a file existing at the path
        // the service resolves.
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getCachePath(cachePath)).exists();
    }

    // Hands the new playlist to the service, keeping the current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; a service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.resetCursor();

                // When the service's list isEqualTo the current local list, only the playback
                // state is copied. Otherwise the service must hold a list isSameAs the new one, or
                // it is left playing its own list untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is searched for in the new list, first as
                    // an item and then by url. For example a current track found at position 5
                    // sets index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                                      audioService.getCurrentItem())) {

                        AudioItem song = audioService.getCurrentItem();
                        if (song != null) {

                            index = newPlaylist.indexOf(song);
                            if (index == -1) {

                                index = newPlaylist.indexOfUri(song.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the right state at
                // once.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new list, which keeps the
        // adapter's listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio455136));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaylistPosition, or the top when none was
            // saved.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play here starts only when the service is stopped, or paused on a different
            // list; autoPlayTrack is cleared either way, and with nothing pending the method
            // returns without touching autoPlayPending.
            if (autoPlayTrack >= 0) {

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void savePlaylistToService() {
        Intent saveIntent = new Intent("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.action.SAVE",
                null, this, Audio455136_PlaylistManager.class);
        saveIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The list is handed over through the static slot before the SAVE request starts, so the
        // manager can find it.
        Audio455136_PlaylistManager.setLastPlaylist(playlist);

        startService(saveIntent);
    }

    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is stored, or 0 when none is fully visible.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX, index);
                // playerState and currentTrack are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.lornero.bubalububalububalu.Audio455136.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio455136_PlaylistManager.class);

        // The static slot is seeded with a list built without track resources, carrying the
        // storage key, saved modes and this class name as id; the manager then expands from the
        // resource ids in the intent and saves the result.
        Playlist.PlaylistExpander playlistExpander
                = new Playlist.PlaylistExpander(this);
        playlistExpander.path = PLAYLIST_STORAGE_KEY;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio455136_PlaylistManager.setLastPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio455136_track_files);
        expandIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio455136_track_titles);
        expandIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455136_track_descriptions);
        expandIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio455136_track_types);

        expandIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lornero.bubalububalububalu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both hide
        // the spinner shown next.
        startService(expandIntent);

        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // Without a menu item yet the request is remembered in progressWhenReady, which
        // onCreateOptionsMenu replays.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also stops onCreateOptionsMenu from showing a spinner later.
        progressWhenReady = false;
    }

    private String buildListeningText(AudioItem track) {
        String listening = "";

        if (track != null) {
            // Builds "title (album, artist, year)" with missing parts and their commas left out,
            // then the url for remote items. For example title "Song", artist "Band", year "1999"
            // and no album give "Song (Band, 1999)". A track without a title uses its url, or
            // nothing.
            if (track.title != null && track.title.length() > 0) {
                listening = track.title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    listening += " (";

                    if (hasAlbum) {
                        listening += album;
                        if (hasArtist) {
                            listening += ", " + artist;
                            if (hasYear) {
                                listening += ", " + year;
                            }
                        } else if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasArtist) {
                        listening += artist;
                        if (hasYear) {
                            listening += ", " + year;
                        }
                    } else if (hasYear) {
                        listening += year;
                    }

                    listening += ")";
                }

                if (track.hasUri()) {
                    if (listening.length() > 0) {
                        listening += " ";
                    }

                    listening += track.uri;
                }
            } else {

                if (track.uri != null && track.uri.length() > 0) {

                    listening = track.uri;
                }
            }
        }

        // The result is always passed through the listening_to format string.
        listening = getString(R.string.listening_to, listening);

        return listening;
    }

    private void showPlayingTrackLabel() {
        // Needs currentTimeView already looked up; before that nothing happens. Stopping mid-blink
        // leaves no hidden label.
        if (blinkTimer != null && currentTimeView != null) {

            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that brings each track's cache record in line with connectivity, file
     * presence and the player's current track; the activity field must be set before execution,
     * and the Boolean result says whether rows must redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio455136 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean redrawNeeded = (Boolean) result;

            // Runs on the main thread after the pass; a cancelled task or a pass that changed
            // nothing leaves the rows alone.
            if (!isCancelled() && redrawNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean redrawNeeded = false;

            if (list != null && activity.audioCacheService != null) {
                // Connectivity is sampled once for the whole pass.
                boolean onWifiConnection = ConnectivityHelper.isWifiConnected();
                boolean onNetworkConnection = ConnectivityHelper.isOnline();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With this list playing, the service's current item is compared against each
                    // row; otherwise a placeholder from AudioItem.empty() is used.
                    AudioItem currentTrack = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song == null) {
                            continue;
                        }

                        String key = song.uri;
                        boolean isCurrent = song.matches(currentTrack);

                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            // A marked record stays marked only on Wi-Fi with its file present; a
                            // DOWNLOADED record becomes marked under those conditions and is reset
                            // to NONE otherwise.
                            if (cacheItem.marked) {
                                if (!(onWifiConnection && activity.isCachedFileAvailable(cacheItem.path))) {

                                    activity.audioCacheService.setMarked(key, false);

                                    redrawNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifiConnection && activity.isCachedFileAvailable(cacheItem.path)) {

                                    activity.audioCacheService.setMarked(key, true);
                                } else {

                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }

                                redrawNeeded = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With any network, a QUEUED record starts downloading if its track
                            // has a source that is not live. A record left PLAYING or STREAMING
                            // for a track that is not the current one becomes STOPPED.
                            if (onNetworkConnection && cacheState == CacheItem.CacheState.QUEUED) {

                                if (song.isDownloadable() && !song.type.isLive()) {
                                    activity.audioCacheService.startDownload(song.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!sameList || !isCurrent)) {

                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);

                                redrawNeeded = true;
                            }
                        }

                        // The current track's record takes the player's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and it is left as is
                        // otherwise.
                        if (sameList && isCurrent) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(key, playState);

                            redrawNeeded = true;
                        }
                    }
                } else {
                    // Without a bound player only the marked and downloaded checks run; records
                    // that need no change continue early, so the redraw flag is set only by real
                    // changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song == null) {
                            continue;
                        }

                        String key = song.uri;

                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                            if (cacheItem.marked) {
                                if (onWifiConnection && activity.isCachedFileAvailable(cacheItem.path)) {
                                    continue;
                                }

                                activity.audioCacheService.setMarked(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (onWifiConnection && activity.isCachedFileAvailable(cacheItem.path)) {

                                    activity.audioCacheService.setMarked(key, true);
                                } else {

                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            redrawNeeded = true;
                        }
                    }
                }
            }

            // The flag is boxed so onPostExecute can cast the result to Boolean.
            return new Boolean(redrawNeeded);
        }
    }
}
