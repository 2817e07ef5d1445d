/*
 * Opens each Audio screen class with Robolectric against one shared AudioService from AndroidHost.
 * It checks, screen by screen, what a user sees and what reaches the player. Every UI action is
 * followed by host.settle() before anything is asserted, and every controller opened is recorded
 * so the teardown pauses, stops and destroys it. Loops over COPIES or ALL name the screen class in
 * each failure message. Track info lookups run off the main thread, so their dialogs are awaited
 * by polling, and the live-stream case also starts a local socket server that answers every
 * request with the same short reply.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The copies of Audio454942 (Audio454950, 455131, 455134, 455136, 455137, and Audio454952 made from
 * 454950), run with their real services through AndroidHost; a rule that all the screens share is
 * run over Audio454942 too.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCopiesTest {
    /**
     * The expected live-stream status is matched line by line using the platform's line separator.
     */
    private static final String LS = System.getProperty("line.separator");
    /**
     * COPIES leaves out Audio454942, and ALL adds it for the rules every screen shares.
     */
    private static final List<Class<? extends Activity>> COPIES = List.of(Audio454950.class, Audio454952.class,
            Audio455131.class, Audio455134.class, Audio455136.class, Audio455137.class);
    private static final List<Class<? extends Activity>> ALL = List.of(Audio454942.class, Audio454950.class,
            Audio454952.class, Audio455131.class, Audio455134.class, Audio455136.class, Audio455137.class);
    private AndroidHost host;
    private AudioService service;
    /**
     * Tests that destroy a screen themselves take its controller out of this list, so the teardown
     * doesn't destroy it twice.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private Activity screen;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        // The assertions read the screens' effects on playback from this same service instance.
        host = new AndroidHost().media().bindable(AudioService.class);
        service = host.service(AudioService.class);
    }

    /** The screens and the services go, so that their receivers don't hear the next test. */
    @After
    public void end() {
        // Each screen still open goes through pause, stop and destroy in lifecycle order.
        for (ActivityController<? extends Activity> c : opened) {
            c.pause().stop().destroy();
        }
        host.destroy();
    }

    @Test
    public void audio454950PlaysATappedRowAndRepeatsFromTheMenu() {
        open(Audio454950.class);
        assertEquals(List.of("Dawn", "Dusk", "Live stream"), Audio454942Test.titles(screen));
        playRow(1, "Dusk");
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void audio455131ExpandsItsPodcastPlaysAnEpisodeAndShufflesFromTheMenu() {
        open(Audio455131.class);
        // The screen shows two rows of its own, three from the expanded podcast whose URIs point
        // at StandInServer, and the live stream.
        assertEquals(List.of("Bell", "Gong", "Breeze", "Chime", "Harbour", "Live stream"), Audio454942Test.titles(screen));
        playRow(2, "Breeze");
        assertEquals(StandInServer.url("/audio/breeze.wav"), service.getCurrentItem().uri);
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void audio455134PlaysATappedRowAndRepeatsFromTheMenu() {
        open(Audio455134.class);
        assertEquals(List.of("Meadow", "River", "Live stream"), Audio454942Test.titles(screen));
        playRow(1, "River");
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void audio455136ExpandsItsPodcastPlaysAnEpisodeAndShufflesFromTheMenu() {
        open(Audio455136.class);
        assertEquals(List.of("Spark", "Ember", "Breeze", "Chime", "Harbour", "Live stream"), Audio454942Test.titles(screen));
        playRow(3, "Chime");
        assertEquals(StandInServer.url("/audio/chime.wav"), service.getCurrentItem().uri);
        select(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void audio455137PlaysATappedRowAndRepeatsAllFromTheMenu() {
        open(Audio455137.class);
        assertEquals(List.of("North", "South", "Live stream"), Audio454942Test.titles(screen));
        playRow(0, "North");
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    /** On each copy, as on Audio454942, the elapsed time stays shown while a track plays and blinks while it is paused. */
    @Test
    public void timeBlinksOnlyWhilePaused() {
        for (Class<? extends Activity> c : COPIES) {
            open(c);
            // Row 0 is played first so the pause button has a playing track to pause.
            Audio454942Test.row(screen, 0).performClick();
            host.settle();
            View time = screen.findViewById(R.id.time_current);
            // Half a second of idle time gives a blinking view the chance to turn, and a playing
            // screen must keep the time shown through it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(c.getSimpleName(), View.VISIBLE, time.getVisibility());
            screen.findViewById(R.id.pause).performClick();
            host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(c.getSimpleName(), View.INVISIBLE, time.getVisibility());
        }
    }

    /** A screen started for a track plays it, and recreated after the user has stopped it, doesn't start it again. */
    @Test
    public void theTrackAScreenIsStartedForPlaysOnlyOnce() {
        for (Class<? extends Activity> c : ALL) {
            // The AutoPlayTrack extra names row 1, so after settling the player's current index
            // must be 1.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c,
                    new Intent(RuntimeEnvironment.getApplication(), c).putExtra("AutoPlayTrack", 1)).setup();
            opened.add(controller);
            screen = controller.get();
            host.settle();
            assertEquals(c.getSimpleName(), 1, service.getPlaylist().getCurrentIndex());
            select(R.id.stop);
            // recreate keeps the launch intent with its AutoPlayTrack extra, so the screen must
            // tell from its restored state not to start row 1 again.
            controller.recreate();
            screen = controller.get();
            host.settle();
            assertTrue(c.getSimpleName(), service.isStopped());
        }
    }

    /** A refresh that ends after its screen has stopped still hands the expanded list to the player. */
    @Test
    public void aRefreshEndedAfterTheScreenStopsReachesThePlayer() {
        for (Class<? extends Activity> c : List.of(Audio454942.class, Audio454952.class, Audio455131.class, Audio455136.class)) {
            ActivityController<? extends Activity> controller = open(c);
            Audio454942Test.row(screen, 0).performClick();
            host.settle();
            // Kept so the refreshed playlist can be told apart: it must be a new object with the
            // same id.
            Playlist before = service.getPlaylist();
            screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
            // The screen is destroyed right after asking for the refresh, before settling lets the
            // refresh finish.
            controller.pause().stop().destroy();
            opened.remove(controller);
            host.settle();
            assertTrue(c.getSimpleName(), before != service.getPlaylist() && before.isSameAs(service.getPlaylist()));
        }
    }

    /**
     * 454950 creates the top-level TrackInfoCallback, 454952 TrackInfoCallbackB, 455131 and 455134
     * their $17, 455136 TrackInfoLoadCallback and 455137 its own listener: each shows an asset's tags.
     */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        assertEquals("Ann", assetArtist(Audio454950.class, "Audio454950/dawn.wav"));
        assertEquals("Ann", assetArtist(Audio454952.class, "Audio454952/rain.wav"));
        assertEquals("Ann", assetArtist(Audio455131.class, "Audio455131/bell.wav"));
        assertEquals("Ann", assetArtist(Audio455134.class, "Audio455134/meadow.wav"));
        assertEquals("Ann", assetArtist(Audio455136.class, "Audio455136/spark.wav"));
        assertEquals("Ann", assetArtist(Audio455137.class, "Audio455137/north.wav"));
    }

    private void playRow(int position, String title) {
        Audio454942Test.row(screen, position).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(title, text(screen, R.id.track_title));
    }

    private String assetArtist(Class<? extends Activity> c, String asset) throws Exception {
        open(c);
        long offset;
        // The descriptor is closed once its start offset within the app's assets is read.
        try (AssetFileDescriptor fd = screen.getAssets().openFd(asset)) {
            offset = fd.getStartOffset();
        }
        // The artist is registered only under the key built from this offset, so "Ann" shows only
        // if the screen reads this asset at that place.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        return text(lookUp(0), R.id.artist_text);
    }

    /**
     * Each copy's own live-stream listener and status block (from the stand-in server), its rule
     * that a failed live lookup is not repeated, its fallback for an asset it can't open, and its
     * toast when nothing is pending.
     */
    @Test
    public void trackInfoOfALiveStreamAFailedLookupAMissingAssetAndNothing() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        try (ServerSocket down = new ServerSocket(0)) { // a stream server whose status page can't be read
            Thread t = new Thread(() -> {
                while (true) {
                    // Each connection's request is read once and counted before the same fixed
                    // reply is written. Closing the server socket makes accept throw, which ends
                    // the thread.
                    try (Socket c = down.accept(); OutputStream out = c.getOutputStream()) {
                        c.getInputStream().read(new byte[4096]);
                        lookups.incrementAndGet();
                        out.write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\ndown".getBytes());
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            // A daemon thread can't keep the JVM alive if accept never returns.
            t.setDaemon(true);
            t.start();
            for (Class<? extends Activity> c : COPIES) {
                open(c);
                // The screen's private playlist field is read by reflection so its items can be
                // changed in place.
                Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
                // The live stream is the last row on each copy.
                int row = playlist.size() - 1;
                AudioItem live = playlist.getItem(row);
                Dialog info = lookUp(row);
                assertTrue(text(info, R.id.title_text).startsWith(live.title));
                String status = text(info, R.id.shoutcast_text);
                // Listener counts may vary and are matched as digits, but the maximum of 32 and
                // the 64 kbps bitrate must appear as given.
                assertTrue(c.getSimpleName() + ": " + status, status.matches("The stream is online" + LS
                        + "Listeners: \\d+ \\(\\d+ unique\\)" + LS + "Peak listeners: \\d+" + LS
                        + "Maximum listeners: 32" + LS + "Bitrate: 64 kbps"));

                live.uri = "http://127.0.0.1:" + down.getLocalPort() + "/live";
                // Pointed at the local server, the lookup leaves the status block empty.
                assertEquals(c.getSimpleName(), "", text(lookUp(row), R.id.shoutcast_text));
                // The count is taken after the failed lookup. A second lookup of the same row must
                // show the description without a new connection.
                int looked = lookups.get();
                assertEquals(live.description, text(lookUp(row), R.id.description_text));
                assertEquals(c.getSimpleName(), looked, lookups.get()); // not looked up again

                // An asset name that doesn't exist still gets an info dialog with the track's
                // title.
                playlist.getItem(0).uri = "missing.wav";
                assertEquals(playlist.getItem(0).title, text(lookUp(0), R.id.title_text));
                screen.showDialog(3); // nothing pending
                host.settle();
                assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    /** A copy recreated during an asset's lookup, before its playlist is back, shows the track's own info. */
    @Test
    public void anAssetLookupRestoredBeforeThePlaylistIsBackShowsTheTracksOwnInfo() throws Exception {
        for (Class<? extends Activity> c : List.of(Audio454952.class, Audio455131.class, Audio455136.class)) {
            ActivityController<? extends Activity> controller = open(c);
            String title = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(0).title;
            // Group 6 with item id 0 asks for track info on row 0, as choose does.
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            screen.onContextItemSelected(trackInfo); // the lookup is still running when the screen goes
            Bundle state = new Bundle();
            // State is saved mid-lookup, and the controller is then dropped from opened since it
            // is already destroyed.
            controller.saveInstanceState(state).pause().stop().destroy();
            opened.remove(controller);
            // A new controller builds the screen from the saved state.
            controller = Robolectric.buildActivity(c).setup(state);
            opened.add(controller);
            screen = controller.get();
            // This is the newest dialog so far, so awaitInfo waits for one shown after it.
            Dialog before = ShadowDialog.getLatestDialog();
            screen.showDialog(3); // Android restores the progress dialog and prepares it again; Robolectric restores none
            assertEquals(c.getSimpleName(), title, text(awaitInfo(before), R.id.title_text));
        }
    }

    /**
     * Each copy's own sound setting: the three types from its rows, the write-settings prompt with
     * the storage request carried across it, and the live stream refused.
     */
    @Test
    public void eachSoundTypeIsSetThroughThePrompts() {
        for (Class<? extends Activity> c : COPIES) {
            open(c);
            Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
            TrackInfoAndSoundTest.allow(true, true);
            // Row 0 becomes the ringtone with both allow flags on.
            choose(1, 0);
            // The last row is the live stream, which the alarm choice refuses with a toast.
            choose(3, playlist.size() - 1);
            assertEquals("A live stream can't be set as your alarm sound", ShadowToast.getTextOfLatestToast());
            TrackInfoAndSoundTest.allow(false, false);
            // With both flags off, the notification choice for row 1 first shows a prompt whose
            // positive button starts an activity for a result.
            choose(2, 1);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.settle();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            // The first flag is turned on before a cancelled result returns, after which the
            // screen asks for a permission.
            TrackInfoAndSoundTest.allow(true, false);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
            TrackInfoAndSoundTest.allow(true, true);
            // Granting that request after turning both flags on lets the pending notification
            // setting finish.
            screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            host.settle();
            choose(3, 0);
            // Expected defaults: ringtone row 0, notification row 1, alarm row 0, since the
            // live-stream alarm was refused.
            assertEquals(List.of(playlist.getItem(0).title, playlist.getItem(1).title, playlist.getItem(0).title),
                    List.of(TrackInfoAndSoundTest.defaultSoundTitle(RingtoneManager.TYPE_RINGTONE),
                            TrackInfoAndSoundTest.defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION),
                            TrackInfoAndSoundTest.defaultSoundTitle(RingtoneManager.TYPE_ALARM)));
        }
    }

    /** Picks the item of this context-menu group (6 track info; 1, 2, 3 ringtone, notification, alarm) for the row. */
    private void choose(int group, int row) {
        // The item id carries the row and the group id carries the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** Asks for the row's track info and returns the info dialog that the lookup opens. */
    private Dialog lookUp(int row) throws InterruptedException {
        screen.removeDialog(2); // Robolectric's showDialog prepares only a new dialog
        Dialog before = ShadowDialog.getLatestDialog();
        choose(6, row);
        return awaitInfo(before);
    }

    /** The info dialog that a lookup opens after this dialog. */
    private Dialog awaitInfo(Dialog before) throws InterruptedException {
        Dialog shown;
        // Up to 250 waits of 20 ms, about 5 seconds, until the newest dialog is an AlertDialog
        // other than the one given. The latest dialog is returned even if time runs out.
        for (int i = 0; i < 250 && ((shown = ShadowDialog.getLatestDialog()) == before
                || !(shown instanceof AlertDialog)); i++) {
            Thread.sleep(20); // the lookup runs on AsyncTask's thread
            host.settle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> c) {
        // setup takes the activity through create, start and resume before the host settles.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
        opened.add(controller);
        screen = controller.get();
        host.settle();
        return controller;
    }

    private void select(int id) {
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id));
        host.settle();
    }

    private static String text(Object owner, int id) {
        // Looks the view up in a Dialog, or else in an Activity; the view must be a TextView.
        View v = owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
        return ((TextView) v).getText().toString();
    }
}
