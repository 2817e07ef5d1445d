/*
 * Drives Audio454942_PlaylistManager by starting it with explicit intents, then reads back the
 * local broadcasts it sends, its current playlist and its stored status. The send helper notes how
 * many broadcasts were already captured, starts the request and calls host.run(). It then polls,
 * idling the main looper, until a new broadcast arrives, and returns that one. The expand and load
 * tests also give an AudioService from the host the old playlist, then wait until it holds the
 * manager's new one.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager's jobs, through Audio454942's manager started with its screen's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each action, broadcast and extra key used below is one of these prefixes plus a suffix.
     */
    private static final String ACTION = "com.lornero.bubalububalububalu.Audio454942.PlaylistManager.action.";
    private static final String BROADCAST = "com.lornero.bubalububalububalu.Audio454942.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.lornero.bubalububalububalu.PlaylistManager.extra.";
    private static final String ID = "com.lornero.bubalububalububalu.Audio454942";
    /**
     * Every request names this file, and one test overwrites it through openFileOutput, so the
     * manager reads it from the app's private files.
     */
    private static final String FILE = "Audio454942_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private AudioService service;
    /**
     * The receiver fills this in arrival order and it is never cleared within a test, so a
     * broadcast can be awaited by its index.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // A broadcast that carries a category matches only a filter that lists it, so this keeps
        // broadcasts tagged with CATEGORY_DEFAULT from being missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        // Unregistering keeps this receiver from collecting the next test's broadcasts; only tests
        // that took a service from the host have one to destroy.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (service != null) {
            service.onDestroy();
        }
    }

    private Intent request(String action) {
        // An explicit component makes startService reach the manager whatever its intent filters
        // say, and FILENAME points every request at the same file.
        return new Intent(ACTION + action, null, app, Audio454942_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Sends the request and waits for the manager's next broadcast. */
    private Intent send(Intent request) throws InterruptedException {
        // Taking the count before starting makes the returned broadcast the first one this request
        // caused, not an older one still in the list.
        int seen = broadcasts.size();
        app.startService(request);
        host.run();
        return broadcast(seen);
    }

    /** Waits, idling the main thread, for the broadcast of this index. */
    private Intent broadcast(int index) throws InterruptedException {
        await(() -> broadcasts.size() > index);
        return broadcasts.get(index);
    }

    /**
     * Checks before each wait, so a condition already met returns at once. Otherwise it sleeps 5
     * ms and runs the main looper's queued tasks, where LocalBroadcastManager delivers, and fails
     * with "timed out" once 20 seconds have passed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Names the four string arrays the expansion reads and asks for a save afterwards, which is
     * why a second broadcast follows the expanded one.
     */
    private Intent expand() {
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio454942_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio454942_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio454942_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio454942_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio454942/playlist_881549_647135_454942";
        expander.id = ID;
        return expander.build();
    }

    private PlaylistStatus status() {
        return Audio454942_PlaylistManager.readStatus(app);
    }

    @Test
    public void expandBuildsTheArraysAndTheFeedsItemsThenSaves() throws Exception {
        // The expected item URIs are built by StandInServer.url, so the server is running before
        // the expansion.
        StandInServer.start();
        Playlist seed = seed();
        // Both the manager and the player start out holding the seed, so the final wait shows the
        // player was handed the expanded list.
        Audio454942_PlaylistManager.setCurrentPlaylist(seed);
        service = host.service(AudioService.class);
        service.setPlaylist(seed);

        Intent expanded = send(expand());

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(ID, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist p = Audio454942_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio454942", p.folder);
        // Five items: the asset name kept as given, then four server URLs, the last of them the
        // live stream.
        String[] uris = {"chime.wav", StandInServer.url("/audio/breeze.wav"), StandInServer.url("/audio/chime.wav"),
                StandInServer.url("/audio/harbour.wav"), StandInServer.url("/live")};
        assertEquals(uris.length, p.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], p.getItemUri(i));
        }
        assertTrue(p.getItem(0).isAsset());
        assertEquals("Breeze", p.getItem(1).title);
        assertTrue(p.getItem(1).description.endsWith("bytes of audio"));
        assertTrue(p.getItem(4).type.isLive());

        // Index 1, because the expanded broadcast was the first in this test and the requested
        // save comes after it.
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcast(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        await(() -> service.getPlaylist() == p);
    }

    @Test
    public void loadGivesBackWhatWasSaved() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio454942/playlist");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.description = "d";
        expander.creator = "c";
        expander.info = "i";
        expander.artwork = "a";
        // The four arrays are files, titles, descriptions and types, one entry per track; the
        // second track is typed live.
        Playlist saved = expander.expand(new String[] {"one.wav", "http://127.0.0.1:8642/live", "three.wav"},
                new String[] {"One", "Live", "Three"}, new String[] {"1", "2", "3"}, new String[] {"audio", "live", "audio"}).build();
        // These fields are set after building so the round trip also covers state that the arrays
        // don't carry.
        saved.setCurrentIndex(2);
        saved.playerState = AudioService.PlaybackState.Paused;
        AudioItem item = saved.getItem(0);
        item.album = "al";
        item.artist = "ar";
        item.year = "1999";
        item.genre = "g";
        Audio454942_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", send(request("SAVE")).getAction());

        // Clearing the current playlist means whatever LOAD yields can only come from the saved
        // file.
        Audio454942_PlaylistManager.setCurrentPlaylist(null);
        service = host.service(AudioService.class);
        service.setPlaylist(saved);
        Intent loaded = send(request("LOAD"));

        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        // A load without MAX_AGE_MILLISECS reports the file as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist p = Audio454942_PlaylistManager.getCurrentPlaylist();
        // The loaded list is a different object with equal contents and the same play order.
        assertTrue(p != saved && p.isEqualTo(saved) && p.sameTracks(saved));
        assertEquals("Audio454942/playlist", p.name);
        assertEquals("Audio454942", p.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, p.playerState);
        assertEquals("d c i a", p.description + " " + p.creator + " " + p.info + " " + p.artwork);
        assertEquals(2, p.getCurrentIndex());
        AudioItem back = p.getItem(0);
        assertEquals("One 1 al ar 1999 g", back.title + " " + back.description + " " + back.album + " " + back.artist
                + " " + back.year + " " + back.genre);
        assertTrue(p.getItem(1).type.isLive());
        await(() -> service.getPlaylist() == p);
    }

    @Test
    public void loadReportsAMissingAStaleAndABrokenFile() throws Exception {
        // No save has happened yet in this test, so the file is absent.
        Intent missing = send(request("LOAD"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audio454942_PlaylistManager.setCurrentPlaylist(seed());
        send(request("SAVE"));
        // With 20 ms slept and a 10 ms limit, the saved file is already older than allowed, so the
        // load reports STALE.
        Thread.sleep(20);
        Intent stale = send(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        // A truncated JSON object makes the file exist but fail to parse, giving ERROR_LOADING
        // instead of NOT_FOUND.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes());
        }
        Intent broken = send(request("LOAD"));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", broken.getAction());
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandEndsItCancelled() throws Exception {
        Audio454942_PlaylistManager.setCurrentPlaylist(seed());
        // CANCEL is started first and without a host.run() of its own, so it is pending ahead of
        // the expansion.
        app.startService(request("CANCEL"));
        Intent cancelled = send(expand());

        assertEquals(BROADCAST + "ERROR", cancelled.getAction());
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // After a pause there is still only the error broadcast: the requested save never followed
        // the cancelled expansion.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
