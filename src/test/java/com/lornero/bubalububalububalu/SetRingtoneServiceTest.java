/*
 * Starts SetRingtoneService with the extras the screens send, waits for the one local broadcast it
 * answers with, then checks the result through RingtoneManager and the content resolver. For each
 * of the three sound types, the default must point at a MediaStore entry holding the asset's
 * bytes. That entry must be flagged for the type, filed under the type's standard directory and
 * titled after the item. A track whose asset can't be read must give ERROR and leave the alarm
 * default unset.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started as the screens start it. Robolectric's own MediaStore stand-in
 * (FakeMediaProvider, Android 10+ rules) holds the copies, and its Settings hold the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's broadcast actions and extra keys.
     */
    private static final String P = "com.lornero.bubalububalububalu.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Lists CATEGORY_DEFAULT so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private String set(String uri, int type) throws InterruptedException {
        // Cleared first so each call returns only the broadcast its own request caused.
        broadcasts.clear();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Chime", "", null))
                .putExtra(P + "AUDIO_FOLDER", "Audio454942")
                .putExtra(P + "RINGTONE_TYPE", type));
        host.run();
        // Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper so queued local
        // broadcasts are delivered.
        for (int i = 0; i < 250 && broadcasts.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast is expected; a second would mean the service answered the request
        // twice.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // InputStream.read returns -1 at the end, which ends the loop; the stream is closed here,
        // so callers pass in a fresh one.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsEachTypeAsTheDefaultSound() throws Exception {
        // The asset's own bytes, which each stored copy must match exactly.
        byte[] chime = read(app.getAssets().open("Audio454942/chime.wav"));
        // Three parallel arrays indexed alike: the type, its MediaStore flag and its standard
        // directory.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", set("chime.wav", types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(dirs[i], sound);
            assertArrayEquals(chime, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor row = app.getContentResolver().query(sound,
                    new String[]{flags[i], MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null)) {
                row.moveToFirst();
                assertEquals(1, row.getInt(0));
                // MediaStore keeps RELATIVE_PATH with a trailing slash, as in Ringtones/, so the
                // slash is stripped before comparing with the directory name.
                assertEquals(dirs[i], row.getString(1).replaceAll("/$", ""));
                assertEquals("Chime", row.getString(2));
            }
        }
    }

    @Test
    public void unreadableTrackSendsError() throws Exception {
        assertEquals(P + "ERROR", set("missing.wav", RingtoneManager.TYPE_ALARM));
        // No default alarm was set before, so a failed copy leaves it null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
