package com.lornero.bubalububalububalu;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** The app's player: it holds the playlist that is playing. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The instance between onCreate and onDestroy, read by the playlist managers' threads. */
    private static volatile AudioService running;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** Null when no list is held. */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
     * A playlist manager has expanded the list of this seed's id (called on its thread, before the
     * manager publishes the expanded list as its current one). A running service that holds the same
     * list takes the expanded list from the manager, on the main thread, if it has been published by
     * then; otherwise the screen's hand-over on the manager's broadcast does it.
     */
    static void onPlaylistExpanded(final Playlist seed) {
        final AudioService service = running;
        if (service != null && seed != null) {
            service.handler.post(() -> {
                Playlist expanded = managerPlaylist(seed.id);
                if (expanded != null && expanded != seed) {
                    service.refresh(expanded);
                }
            });
        }
    }

    /** The current list of the playlist manager of the screen with this id. */
    private static Playlist managerPlaylist(String id) {
        return null;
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
