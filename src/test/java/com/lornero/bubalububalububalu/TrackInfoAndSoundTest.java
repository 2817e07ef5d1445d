package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu of Audio454942's rows: track info (dialog 3, the lookup, dialog 2) for an
 * asset, a URL and a live stream, and setting a row as ringtone, notification or alarm sound
 * through the permission prompts and SetRingtoneService. Rows: 0 Chime (asset), 1 Breeze,
 * 2 Chime, 3 Harbour (the podcast's URLs), 4 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndSoundTest {
    /**
     * Expected multi-line texts are built with this JVM's line separator, so on Linux the live
     * title check expects the stream name, two newlines, then a track title.
     */
    private static final String LS = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built in start(); settle() is called after every action that hands work on, and destroy()
     * runs only after the activity is torn down.
     */
    private AndroidHost host;
    private ActivityController<Audio454942> controller;
    private Audio454942 screen;

    @Before
    public void start() throws Exception {
        // Safe to call before every test: start() creates the server only once per process, and
        // rows 1 to 4 point at its URLs.
        StandInServer.start();
        // AudioService is made bindable so the activity's binding to it can succeed under
        // Robolectric.
        host = new AndroidHost().media().bindable(AudioService.class);
        controller = Robolectric.buildActivity(Audio454942.class).setup();
        screen = controller.get();
        // Settling after setup lets startup work finish before any test long-presses a row.
        host.settle();
    }

    @After
    public void end() {
        // The activity goes through pause, stop and destroy before the host is destroyed, so it
        // unbinds while the host still exists.
        controller.pause().stop().destroy();
        host.destroy();
    }

    // Track info

    @Test
    public void assetInfoShowsItsTags() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio454942/chime.wav");
        // The shadow retriever matches metadata by DataSource, so the key is built from the same
        // descriptor, offset and length that openFd gives for the asset.
        DataSource chime = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        choose(0, "Track info");
        // Checked before awaitInfo idles the looper, while the lookup is still pending.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // dialog 3 while it looks up
        AlertDialog info = awaitInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals("A short chime", text(info, R.id.description_text));
        // The status section only shows for a live stream, so text() gives null here.
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void urlInfoShowsItsTags() throws Exception {
        // For a URL, the shadow metadata is keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(StandInServer.url("/audio/breeze.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Wind");
        choose(1, "Track info");
        AlertDialog info = awaitInfo();
        assertEquals("Breeze", text(info, R.id.title_text));
        assertEquals("The Wind", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("8044 bytes of audio", text(info, R.id.description_text));
    }

    @Test
    public void liveInfoShowsTheStreamServersStatus() throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(StandInServer.url("/live")).openConnection();
        // Reading from /live before the lookup means the server has already counted this listener
        // and set the title on air, because it does both before it writes any bytes.
        try (InputStream in = listener.getInputStream()) {
            in.readNBytes(44); // one listener, and a title on air
            choose(4, "Track info");
            AlertDialog info = awaitInfo();
            assertTrue(text(info, R.id.title_text),
                    text(info, R.id.title_text).matches("Stand-in live stream" + LS + LS + "(Breeze|Chime|Harbour)"));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("The stream is online" + LS + "Listeners: "));
            // Rules out a zero count, which shows that this connection was counted.
            assertFalse(status, status.startsWith("The stream is online" + LS + "Listeners: 0 "));
            // The bitrate is byteRate * 8 / 1000 from the first file's WAV header, so 64 kbps
            // means 8000 bytes per second.
            assertTrue(status, status.endsWith(LS + "Bitrate: 64 kbps"));
            assertEquals("Live from the stand-in server", text(info, R.id.description_text));
            assertNull(text(info, R.id.artist_text));
        } finally {
            // Disconnecting makes the server's write fail, which lowers its listener count in its
            // finally block.
            listener.disconnect();
        }
    }

    @Test
    public void aLiveStreamWhoseLookupFailedIsNotLookedUpAgainWhileItIsTheLastFailed() throws Exception {
        // The playlist is shared static state, so the changed URI is put back at the end of the
        // test.
        AudioItem live = Audio454942_PlaylistManager.getCurrentPlaylist().getItem(4);
        String working = live.uri;
        int closed;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the lookup's connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        live.uri = "http://127.0.0.1:" + closed + "/live"; // its server is gone

        choose(4, "Track info");
        // A task exists only while a lookup has been started.
        assertNotNull(screen.trackInfoTask);
        AlertDialog info = awaitInfo();
        assertEquals("Stand-in live stream", text(info, R.id.title_text)); // its own title, no status
        assertNull(text(info, R.id.shoutcast_text));
        // The failed URI is remembered, and this is what lets the next request skip the lookup.
        assertEquals(live.uri, screen.lastBadHtml);
        close(info);

        choose(4, "Track info");
        // The same URI as the last failure starts no task, and the dialog is built straight from
        // the playlist item.
        assertNull(screen.trackInfoTask); // not looked up again
        info = awaitInfo();
        assertEquals("Live from the stand-in server", text(info, R.id.description_text));
        close(info);

        // A different URI no longer matches lastBadHtml, so the third request looks it up again.
        live.uri = working;
        choose(4, "Track info");
        assertNotNull(screen.trackInfoTask);
        assertTrue(text(awaitInfo(), R.id.shoutcast_text).startsWith("The stream is online"));
    }

    @Test
    public void aTrackThatCantBeReadStillShowsItsOwnTitleAndDescription() throws Exception {
        // Makes the retriever throw for this URL, so the dialog has no tags and falls back to the
        // item's own fields.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(StandInServer.url("/audio/harbour.wav")),
                new IllegalArgumentException("not audio"));
        choose(3, "Track info");
        AlertDialog info = awaitInfo();
        assertEquals("Harbour", text(info, R.id.title_text));
        assertEquals("8044 bytes of audio", text(info, R.id.description_text));
        assertNull(text(info, R.id.artist_text));
        close(info);

        // Row 0 is the asset Chime; pointing it at an asset that does not exist makes openFd fail
        // inside the lookup.
        Audio454942_PlaylistManager.getCurrentPlaylist().getItem(0).uri = "missing.wav"; // an asset that isn't there
        choose(0, "Track info");
        info = awaitInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short chime", text(info, R.id.description_text));
    }

    @Test
    public void anAssetLookupRestoredBeforeThePlaylistIsBackShowsTheTracksOwnInfo() throws Exception {
        choose(0, "Track info");
        Bundle state = new Bundle();
        // The lookup is still running when its state is saved, so the rebuilt activity has to
        // handle a restored request before its playlist is available.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio454942.class).setup(state);
        screen = controller.get();
        // Android restores the progress dialog and prepares it again; Robolectric restores none
        screen.showDialog(3);
        AlertDialog info = awaitInfo();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short chime", text(info, R.id.description_text));
    }

    @Test
    public void aLookupWithNothingToLookUpToastsTheError() {
        // No row was chosen, so the lookup has nothing to work on.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Checks that the dialog was removed from the managed dialogs, not that it was dismissed.
        assertNull(shadowOf(screen).getDialogById(3)); // removed (Robolectric's removeDialog doesn't dismiss it)
    }

    // Ringtone, notification and alarm sound

    @Test
    public void eachSoundTypeIsSetFromARow() {
        // Both grants are given up front, so no prompt interrupts any of the three requests.
        allow(true, true);
        set(0, "Set as ringtone");
        set(1, "Set as notification sound");
        set(3, "Set as alarm sound");
        // The title is read from the media store row that the default sound URI points to.
        assertEquals("Chime", defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Breeze", defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Harbour", defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theRequestIsCarriedAcrossBothPermissionPrompts() {
        // With neither grant, write settings is asked for first and storage only after that.
        allow(false, false);
        set(3, "Set as alarm sound");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set the default sound, allow the app to change system settings.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        press(prompt, Dialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The grant is changed before the result comes back, and the result code is
        // RESULT_CANCELED, so the request can only go on because of the grant itself.
        allow(true, false); // the user allows it there, and comes back
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // Nothing is set while the storage permission is still pending.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        allow(true, true);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Settling lets the sound-setting work run to completion before the check.
        host.settle();
        assertEquals("Harbour", defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusals() {
        allow(true, true);
        set(4, "Set as alarm sound");
        assertEquals("A live stream can't be set as your alarm sound", ShadowToast.getTextOfLatestToast());

        // With unmounted storage, the request is refused with a toast; the state is put back to
        // mounted afterwards for the steps that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        set(1, "Set as notification sound");
        assertEquals("No storage is available to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A device that takes no calls is offered no ringtone, and refuses one asked for before
        MenuItem ringtone = (MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter()
                .getItem(openContextMenu(0, "Set as ringtone"));
        // The ringtone item was taken from a menu opened while the phone type still allowed calls,
        // so it can be replayed after the menu stops offering it.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, openContextMenu(0, "Set as ringtone"));
        // Replaying the kept item checks that the refusal also happens on selection, not only when
        // the menu is built.
        screen.onContextItemSelected(ringtone);
        host.settle();
        assertEquals("This device can't take calls, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());

        // No default is set for any type after all these refusals.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /** Write-settings and storage grants, on a mounted storage. */
    static void allow(boolean writeSettings, boolean storage) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED stands for a refused write-settings grant and MODE_ALLOWED for a given one,
        // for this app's uid and package.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Storage is always mounted here, so the tests that need it unmounted change it after
        // calling allow.
        if (storage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    static String defaultSoundTitle(int type) {
        Application app = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Fails the test at once if no default sound of this type was set.
        assertNotNull(sound);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // The query asks for a single column, so getString(0) is the title.
            row.moveToFirst();
            return row.getString(0);
        }
    }

    /** Picks the item of the row's context menu and lets the app do what follows. */
    private void set(int position, String title) {
        choose(position, title);
        // choose only clicks the item; settling lets the work that follows, such as prompts,
        // permission requests and setting the sound, run.
        host.settle();
    }

    /** Long-presses the row and picks the item of its context menu, as a user does. */
    private void choose(int position, String title) {
        int index = openContextMenu(position, title);
        // The failure message is the item's title, so a missing menu item is easy to identify.
        assertTrue(title, index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Opens the row's context menu and gives the place of the item of that title in it, or -1. */
    private int openContextMenu(int position, String title) {
        // Robolectric shows the context menu as an alert dialog whose list adapter holds the
        // MenuItems.
        assertTrue(Audio454942Test.row(screen, position).performLongClick());
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Gives the first item whose title matches, so the index can be clicked on that same
        // dialog.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
                return i;
            }
        }
        return -1;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's posted work before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes dialog 2 with its button. Android prepares a managed dialog each time it is shown;
     * Robolectric's showDialog prepares only a new one, so the screen lets this one go.
     */
    private void close(AlertDialog info) {
        press(info, Dialog.BUTTON_POSITIVE);
        // Removing dialog 2 makes the next showDialog(2) create a new dialog and prepare it again.
        screen.removeDialog(2);
    }

    /** Waits for the lookup's result and returns dialog 2, the track info. */
    private static AlertDialog awaitInfo() throws InterruptedException {
        // Polls up to 1000 times, sleeping 10 ms each time, so about 10 seconds in all; each idle
        // runs the lookup's posted result on the main thread.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog extends the framework AlertDialog, not the support one tested here,
            // so dialog 3 never matches and only dialog 2 is returned.
            if (d instanceof AlertDialog && d.isShowing()) {
                return (AlertDialog) d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** A text of dialog 2, or null where the dialog hides that section. */
    private static String text(Dialog dialog, int id) {
        TextView v = (TextView) dialog.findViewById(id);
        // Any view that is not VISIBLE, whether GONE or INVISIBLE, gives null.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }
}
