package com.lornero.bubalububalububalu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player: it holds the playlist of the screen that handed it over, plays its items with a
 * MediaPlayer, takes the screens' PLAY, PAUSE, STOP, PREVIOUS and NEXT intents, and tells the screens
 * what happens through local broadcasts.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.lornero.bubalububalububalu.audio.action.";
    private static final String ACTION_START = ACTION + "START";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION + "NEXT";

    private static final String EXTRA = "com.lornero.bubalububalububalu.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST = "com.lornero.bubalububalububalu.broadcast.";
    private static final String MANAGER_PLAYLIST_ID = "com.lornero.bubalububalububalu.PlaylistManager.extra.PLAYLIST_ID";

    /** A failed track is tried again this many times, this long apart, before the service stops. */
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 3000;

    private static final String CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;

    /** The instance between onCreate and onDestroy, read by the playlist managers' threads. */
    private static volatile AudioService running;

    /** The failures of the current track so far; the screens reset it on every hand-over and command. */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    /** The item loaded in the player; null when stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private int playerType;
    /** The autoplay that waits for its playlist manager to load the list of this id. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;

    private final Runnable retry = this::startCurrent;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        handler.removeCallbacks(retry);
        stopWaitingForManager();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            switch (action) {
                case ACTION_PLAY:
                    onPlay(intent);
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_STOP:
                    stop();
                    break;
                case ACTION_PREVIOUS:
                    if (playlist != null) {
                        playlist.previous();
                        startCurrent();
                    }
                    break;
                case ACTION_NEXT:
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        startCurrent();
                    }
                    break;
                default:
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /** Null when no list is held. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False cancels an autoplay that waits for its list. */
    public void setAutoResume(boolean autoResume) {
        if (!autoResume) {
            stopWaitingForManager();
        }
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** A track is loaded and its duration is known. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** The loaded track comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUri();
    }

    /** In ms, or -1. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms, or -1. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
        }
    }

    /** The current item's title (its uri when it has none), or no_track when none is loaded. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title.isEmpty() ? currentItem.uri : currentItem.title;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays TRACK_INDEX of the held list; -1, or the index of the paused track, resumes the current
     * track. An intent for another list (PLAYLIST_ID) takes that list from its playlist manager,
     * which loads it first when it has none.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist list = managerPlaylist(id);
            if (list == null) {
                waitForManager(id, index, intent);
                return;
            }
            playlist = list;
            index = trackIndex(list, index, intent.getStringExtra(EXTRA_TITLE));
        }
        if (playlist == null || index < -1 || index >= playlist.size()) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        if (index == -1) {
            if (playlist.getCurrentItem() == null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
        } else {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (AudioItem.isSameTrack(currentItem, item) && state != PlaybackState.Stopped) {
            resume();
        } else {
            startCurrent();
        }
    }

    /** The index of the track with this title, where the list has moved it, or the index as given. */
    private static int trackIndex(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        if (title != null && item != null && !title.equals(item.title)) {
            for (int i = 0; i < list.size(); i++) {
                if (title.equals(list.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Asks the playlist manager to load the list, and plays the track once it has broadcast it. */
    private void waitForManager(String id, int index, Intent intent) {
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (prefix == null || load == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        stopWaitingForManager();
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        managerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String listId = pendingPlaylistId;
                boolean loaded = broadcast.getAction().endsWith("broadcast.PLAYLIST_LOADED");
                if (loaded && !listId.equals(broadcast.getStringExtra(MANAGER_PLAYLIST_ID))) {
                    return;
                }
                stopWaitingForManager();
                Playlist list = loaded ? managerPlaylist(listId) : null;
                if (list != null) {
                    playlist = list;
                    playlist.setCurrentIndex(trackIndex(list, pendingTrackIndex, pendingTitle));
                    startCurrent();
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(managerReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaitingForManager();
        }
    }

    private void stopWaitingForManager() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            if (player == null) {
                startCurrent();
            } else if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            handler.removeCallbacks(retry);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(retry);
        releasePlayer();
        boolean changed = currentItem != null;
        currentItem = null;
        setState(PlaybackState.Stopped);
        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastText();
        }
        stopSelf();
    }

    /**
     * Loads the held list's current item into a new player, which starts once prepared. Without a
     * current item (the cursor has left the list) playback stops.
     */
    private void startCurrent() {
        handler.removeCallbacks(retry);
        AudioItem item = (playlist == null) ? null : playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        boolean changed = !item.matches(currentItem);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(mp -> onCompletion());
        player.setOnErrorListener((mp, what, extra) -> {
            onFailure();
            return true;
        });
        player.setOnSeekCompleteListener(mp -> broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition())));
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        }
        broadcastText();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onFailure();
        }
    }

    private void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** The track has played to its end: the list's repeat and shuffle modes choose the next. */
    private void onCompletion() {
        retryCount = 0;
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        startCurrent();
    }

    /** The track can't be played: tell the screens, try it again later, or stop after MAX_RETRIES. */
    private void onFailure() {
        String message = getString(R.string.audio_service_error_playing, getNowPlayingText());
        broadcastError(message);
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            releasePlayer();
            setState(PlaybackState.Preparing);
            handler.postDelayed(retry, RETRY_DELAY_MS);
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateNotification();
    }

    private void broadcastText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * While a track prepares or plays the service is in the foreground with an ongoing notification;
     * paused, the notification stays and may be swiped away, which stops; stopped, it goes.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(AppInfo.getAppName(this, 0))
                .setOngoing(!paused)
                .setDeleteIntent(serviceIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_service_previous),
                        serviceIntent(ACTION_PREVIOUS));
        if (paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_service_play),
                    serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_service_pause),
                    serviceIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_service_next),
                serviceIntent(ACTION_NEXT));
        Notification notification = builder.build();
        if (paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A playlist manager has loaded this list (called on its thread). A running service that holds
     * the same list takes the loaded copy, on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(() -> service.refresh(loaded));
        }
    }

    /**
     * A playlist manager has expanded a list (called on its thread). A running service that holds
     * the same list takes the expanded one, as it takes a loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** The current list of the playlist manager of the screen with this id. */
    private static Playlist managerPlaylist(String id) {
        switch (String.valueOf(id)) {
            case "com.lornero.bubalububalububalu.Audio454942":
                return Audio454942_PlaylistManager.getCurrentPlaylist();
            case "com.lornero.bubalububalububalu.Audio454950":
                return Audio454950_PlaylistManager.getCurrentPlaylist();
            case "com.lornero.bubalububalububalu.Audio454952":
                return Audio454952_PlaylistManager.getCurrentPlaylist();
            case "com.lornero.bubalububalububalu.Audio455131":
                return Audio455131_PlaylistManager.getLoadedPlaylist();
            case "com.lornero.bubalububalububalu.Audio455134":
                return Audio455134_PlaylistManager.getLoadedPlaylist();
            case "com.lornero.bubalububalububalu.Audio455136":
                return Audio455136_PlaylistManager.getLastPlaylist();
            case "com.lornero.bubalububalububalu.Audio455137":
                return Audio455137_PlaylistManager.getCurrentPlaylist();
            default:
                return null;
        }
    }

    /** Takes a newer copy of the held list, keeping its current item, its state and its modes. */
    private void refresh(Playlist fresh) {
        Playlist held = playlist;
        if (running != this || held == null || held == fresh || !held.isSameAs(fresh)) {
            return;
        }
        AudioItem current = held.getCurrentItem();
        fresh.setCurrentIndex(current == null ? -1 : fresh.indexOfUri(current.uri));
        fresh.playerState = held.playerState;
        fresh.repeatMode = held.repeatMode;
        if (fresh.shuffleMode != held.shuffleMode) {
            fresh.shuffleMode = held.shuffleMode;
            if (fresh.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                fresh.shuffle();
            }
        }
        playlist = fresh;
    }
}
