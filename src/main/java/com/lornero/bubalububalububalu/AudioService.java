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
     * A playlist manager has expanded the list of this seed's id (called on its worker thread, which
     * publishes the expanded list right after this call, in the same job). A running service that
     * holds the same list takes the expanded list from the manager once that job is done, on the
     * main thread.
     */
    static void onPlaylistExpanded(final Playlist seed) {
        final AudioService service = running;
        final Looper worker = Looper.myLooper();
        if (service != null && seed != null && worker != null) {
            new Handler(worker).post(() -> {
                final Playlist expanded = managerPlaylist(seed.id);
                if (expanded != null) {
                    service.handler.post(() -> service.refresh(expanded));
                }
            });
        }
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
