/*
 * Binds AudioService through the host and hands it a three-track playlist whose tracks are known
 * to ShadowMediaPlayer with a 1000 ms length. Tests send play, pause, next, previous and stop as
 * intents through send, which also runs the host, and move playback time forward by idling the
 * main looper. A receiver turns each service broadcast into a short string such as "STATE_CHANGED
 * Playing", and heard() returns and clears these in order. Checks cover the order of those
 * strings, the service's state and the playlist's index. Further tests cover repeat modes at the
 * ends of the list, loading a list through its manager, an out-of-range track and a failing track.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.lornero.bubalububalububalu.";
    /**
     * These addresses are only keys for ShadowMediaPlayer's media info; the player is never handed
     * real media.
     */
    private static final String URL = "http://127.0.0.1:8642/audio/";
    /**
     * Every track lasts this many milliseconds, so idling the main looper for LENGTH plays one
     * track to its end.
     */
    private static final int LENGTH = 1000;

    private final Application context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost().bindable(AudioService.class);
    private final List<String> heard = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void bindAndHandOverAList() {
        // Gives each track a LENGTH-millisecond duration before any play request.
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Picks the extra by action suffix: the state name, the seek position (-1 if
                // absent), the now-playing text, the error message, or nothing.
                String extra = i.getAction().endsWith("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
                        : i.getAction().endsWith("POSITION_CHANGED") ? "" + i.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : i.getAction().endsWith("TEXT_CHANGED") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : i.getAction().endsWith("ERROR") ? i.getStringExtra(P + "extra.ERROR_MESSAGE") : "";
                // Strips the prefix and trims, so a broadcast with no extra becomes
                // "TRACK_CHANGED" with no trailing space.
                heard.add((i.getAction().substring((P + "broadcast.").length()) + " " + extra).trim());
            }
        }, filter);
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        context.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder, and its serviceRef reaches the service instance
                // itself.
                service = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback only runs when the host runs, so service would still be null at
        // setPlaylist without this.
        host.run();
        // The three tracks A, B and C at indexes 0 to 2, with empty descriptions and type audio
        // each.
        list = new Playlist.PlaylistExpander("Test", "Test/list")
                .expand(new String[] {URL + "a.wav", URL + "b.wav", URL + "c.wav"}, new String[] {"A", "B", "C"},
                        new String[3], new String[] {"audio", "audio", "audio"})
                .build();
        service.setPlaylist(list);
    }

    private void send(String action, Integer index) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        context.startService(intent);
        // The service handles the intent before the caller's assertions.
        host.run();
    }

    /** Gives the Audio454942 chime asset a duration. */
    private void addChimeInfo() throws IOException {
        try (AssetFileDescriptor fd = context.getAssets().openFd("Audio454942/chime.wav")) {
            // The data source key depends only on the offset, so the key registered here matches
            // the one built when the service sets the same asset's descriptor.
            DataSource.setFileDescriptorTransform((f, offset) -> "asset@" + offset);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    /** The broadcasts heard since the last call. */
    private List<String> heard() {
        // The copy is cleared from the list, so each check sees only the broadcasts since the
        // previous call.
        List<String> h = new ArrayList<>(heard);
        heard.clear();
        return h;
    }

    @Test
    public void playsAnAssetPausesFromTheNotificationResumesSeeksAndStops() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio454942_track_files, R.array.Audio454942_track_titles,
                R.array.Audio454942_track_descriptions, R.array.Audio454942_track_types);
        expander.id = "Audio454942";
        expander.path = "Audio454942/playlist_881549_647135_454942";
        list = expander.build();
        service.setPlaylist(list);
        addChimeInfo();

        // A fresh start gives Preparing, the track change, the new text, then Playing.
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chime",
                "STATE_CHANGED Playing"), heard());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, list.playerState);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's second action is the pause action, checked by its intent's action.
        Notification.Action pause = playing.actions[1];
        assertEquals(P + "audio.action.PAUSE", shadowOf(pause.actionIntent).getSavedIntent().getAction());

        pause.actionIntent.send();
        host.run();
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard());
        // Playing the paused index again only resumes it: one Playing broadcast and no Preparing.
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard());
        service.seekTo(400);
        host.run();
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), heard());

        send("STOP", null);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED No track"), heard());
        assertTrue(service.isStopped() && !service.isPrepared());
        assertNull(service.getCurrentItem());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        // From the last track, NEXT wraps to A under ALL_TRACKS, where Playing is the fourth
        // broadcast; under every other mode it stops with no current item. From the first track,
        // PREVIOUS wraps to C with four broadcasts under ALL_TRACKS; otherwise it stays on A with
        // three.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send("PLAY", 2);
            heard();
            send("NEXT", null);
            String afterLast = (mode == Playlist.RepeatMode.ALL_TRACKS) ? "A" : null;
            assertEquals(mode.name(), afterLast, service.getCurrentItem() == null ? null : service.getCurrentItem().title);
            assertEquals(mode.name(), afterLast == null ? "STATE_CHANGED Stopped" : "STATE_CHANGED Playing",
                    heard().get(afterLast == null ? 0 : 3));

            send("PLAY", 0);
            heard();
            send("PREVIOUS", null);
            String beforeFirst = (mode == Playlist.RepeatMode.ALL_TRACKS) ? "C" : "A";
            assertEquals(mode.name(), beforeFirst, service.getCurrentItem().title);
            assertTrue(service.isPlaying());
            assertEquals(mode.name(), beforeFirst.equals("A") ? 3 : 4, heard().size());
            send("STOP", null);
        }
        // Plain steps away from the ends, under the last mode the loop set, move the index from 0
        // to 1 and back.
        send("PLAY", 0);
        send("NEXT", null);
        assertEquals(1, list.getCurrentIndex());
        send("PREVIOUS", null);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void aFinishedTrackGivesWayAsTheRepeatModeSays() {
        send("PLAY", 1);
        heard();
        // B plays to its end and C follows. Starting B was already cleared from heard, so only C's
        // start remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED C",
                "STATE_CHANGED Playing"), heard());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        // Under ONE_TRACK, C restarts without a TRACK_CHANGED broadcast.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED C", "STATE_CHANGED Playing"), heard());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertEquals("A", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, three track lengths play A, B and C out, and then playback stops with the
        // index at -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * LENGTH));
        assertTrue(service.isStopped());
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void anAutoplayOfAnotherListHasItsManagerLoadItFirst() throws Exception {
        String id = P + "Audio454942";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).withResources(context,
                R.array.Audio454942_track_files, R.array.Audio454942_track_titles,
                R.array.Audio454942_track_descriptions, R.array.Audio454942_track_types);
        expander.id = id;
        expander.path = "Audio454942/playlist_881549_647135_454942";
        new Playlist.PlaylistLoader(expander.build()).save(context, "Audio454942_playlist.json");
        // With no current list in the manager, the service has to load it through the
        // PLAYLIST_LOAD_INTENT.
        Audio454942_PlaylistManager.setCurrentPlaylist(null);
        addChimeInfo();

        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio454942_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Chime")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio454942_PlaylistManager.createLoadIntent(context, "Audio454942_playlist.json"), 0));
        context.startService(play);
        // The load goes through the manager's pending intent, so the test polls for up to about
        // two seconds until a track is current.
        for (int i = 0; i < 200 && service.getCurrentItem() == null; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertEquals(id, service.getPlaylist().id);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackOutOfRangeIsAnError() {
        // Index 3 is past the last track, 2, so the service reports the error and stays stopped.
        send("PLAY", 3);
        assertEquals(Arrays.asList("ERROR " + context.getString(R.string.error_could_not_get_selected_item)), heard());
        assertTrue(service.isStopped());
    }

    @Test
    public void aFailingTrackIsTriedAgainThenStops() {
        // Setting b.wav as the data source throws, so every attempt to play B fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "b.wav"), new IOException("gone"));
        send("PLAY", 1);
        assertTrue(heard().contains("ERROR Unable to play B"));
        assertEquals(1, service.retryCount);
        // Idling the main looper for 2 × 3000 ms lets the retry run, and the count shows exactly
        // one more attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * 3000));
        assertEquals(2, service.retryCount);
        List<String> h = heard();
        assertEquals(Arrays.asList("ERROR Unable to play B", "ERROR Unable to play B"),
                Arrays.asList(h.stream().filter(s -> s.startsWith("ERROR")).toArray()));
        // Stopped comes third from the end; the last two broadcasts aren't checked.
        assertEquals("STATE_CHANGED Stopped", h.get(h.size() - 3));
        assertTrue(service.isStopped());
    }
}
