/*
 * Drives AudioCacheService through its download, delete, save and load intents, and through direct
 * calls such as switchTo. Each job is checked by the broadcast it sends, by the service's cache
 * map and by the files it leaves. Intents go out through start and run on helper services on their
 * own threads, so await keeps running the host and polling the collected broadcasts until the
 * wanted one arrives. cached puts an entry straight into the map so that a test can start from an
 * already-downloaded file. The final test calls AudioCacheMap.mergeFrom directly, without the
 * service.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService's intent jobs, run through the helper services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, broadcast and extra name, e.g. X + "AudioCache.action.DOWNLOAD".
     */
    private static final String X = "com.lornero.bubalububalububalu.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHIME = StandInServer.url("/audio/chime.wav");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Filled by the receiver below; await removes each broadcast it returns, so a later await of
     * the same action waits for a new one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioCacheService acs;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Must run before the service is created, as it would in a real screen.
        AppInfo.init(app); // as a screen's onCreate does
        acs = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent passes a filter only if the filter lists every category the intent carries, so
        // this admits broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        acs.onDestroy();
        // registerCache is static, so a map registered under this file name would outlive the
        // test; clearing it keeps each test from adopting the previous test's map.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /**
     * Builds an explicit intent such as X + "AudioCache.action.DOWNLOAD" with extra X +
     * "extra.FROM_URI"; a null extra name sends the action alone.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra(X + "extra." + extra, value);
        }
        app.startService(intent);
    }

    /** Runs the host until the service broadcasts this action; the helpers work on their own threads. */
    private Intent await(String action) throws InterruptedException {
        // Tries up to 1000 rounds with a 10 ms sleep each, so it gives up after roughly ten
        // seconds plus the host's run time. Removing inside the for-each loop is only possible
        // because the method returns straight after the removal.
        for (int i = 0; i < 1000; i++) {
            host.run();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(X + "AudioCache.broadcast." + action)) {
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast; got " + broadcasts);
    }

    /** A file the current map records as the download of uri. */
    private File cached(String uri) throws Exception {
        File file = new File(app.getFilesDir(), "chime.wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        acs.setMarked(uri, true);
        acs.cache.setPath(uri, file.getPath());
        return file;
    }

    private boolean downloadNotificationShown() {
        NotificationManager nm = (NotificationManager) acs.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadLandsTheFileInTheCacheAndSavesTheMap() throws Exception {
        // There is no cache file yet, so the service reports ERROR. Awaiting it here consumes that
        // broadcast so it can't be mistaken for a later error.
        acs.switchTo(CACHE_FILE); // as a screen's cache connection does; there is no file yet
        await("ERROR");

        start("DOWNLOAD", "FROM_URI", CHIME);
        Intent downloaded = await("DOWNLOADED");
        // After a download the service also saves the map, so SAVED follows DOWNLOADED.
        await("SAVED");

        File file = new File(acs.getCachePath(CHIME));
        assertEquals(file.getPath(), downloaded.getStringExtra(X + "extra.TO_PATH"));
        // The downloaded copy must have the same length as the source file under stubs/media.
        assertEquals(new File("stubs/media/chime.wav").length(), file.length());
        assertTrue(acs.isCached(CHIME));
        // The download ran in the foreground, and that state and its notification must both be
        // gone once it ends.
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertFalse(downloadNotificationShown());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(CACHE_FILE).toPath()), StandardCharsets.UTF_8));
        assertTrue(saved.getJSONObject(CHIME).getBoolean("marked"));
        assertEquals(file.getPath(), saved.getJSONObject(CHIME).getString("path"));
    }

    @Test
    public void downloadOfACachedFileReportsItWithoutGoingForeground() throws Exception {
        File file = cached(CHIME);

        start("DOWNLOAD", "FROM_URI", CHIME);

        // A cached uri is answered with its existing path and never reaches the foreground, so no
        // foreground notification was ever recorded.
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(CHIME).state);
        assertNull(shadowOf(acs).getLastForegroundNotification());
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadOfAnHtmlPageIsRefused() throws Exception {
        String page = StandInServer.url("/7.html");

        start("DOWNLOAD", "FROM_URI", page);

        // The refusal names the page's content type in the FILE extra, no file is left at the
        // cache path, and the foreground state started for the download has been stopped again.
        assertTrue(await("ERROR").getStringExtra(X + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(page).state);
        assertFalse(acs.isCached(page));
        assertFalse(new File(acs.getCachePath(page)).exists());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cached(CHIME);

        start("DELETE", "FROM_URI", CHIME);

        assertEquals(file.getPath(), await("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(CHIME));
        // Deleting leaves the entry in the map as READY but no longer cached.
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(CHIME).state);
    }

    @Test
    public void saveCacheWritesTheMapToItsFile() throws Exception {
        acs.setMarked(CHIME, true);
        // The path only has to be recorded, not exist, for the save to write it.
        acs.cache.setPath(CHIME, "/cache/chime.wav");

        start("SAVE_CACHE", "FILENAME", CACHE_FILE);

        assertEquals(CACHE_FILE, await("SAVED").getStringExtra(X + "extra.FILENAME"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(CACHE_FILE).toPath()), StandardCharsets.UTF_8));
        assertTrue(saved.getJSONObject(CHIME).getBoolean("marked"));
        assertEquals("/cache/chime.wav", saved.getJSONObject(CHIME).getString("path"));
    }

    @Test
    public void loadCacheReadsTheCurrentFile() throws Exception {
        String breeze = StandInServer.url("/audio/breeze.wav");
        // breeze goes into the map the service holds before any switch, and the assertion below
        // shows it is carried over into the file's map.
        cached(breeze); // in the unnamed map the service starts with
        acs.switchTo(CACHE_FILE);
        await("ERROR"); // no file yet
        assertTrue(acs.isCached(breeze)); // carried into the file's map
        // The file is written after the switch, so LOAD_CACHE with no filename loads the service's
        // current file, CACHE_FILE. The stored progress of 1500 must come back unchanged.
        Files.write(app.getFileStreamPath(CACHE_FILE).toPath(), ("{\"" + CHIME
                + "\":{\"marked\":true,\"path\":\"/cache/chime.wav\",\"state\":\"DOWNLOADED\",\"progress\":1500}}").getBytes(StandardCharsets.UTF_8));

        start("LOAD_CACHE", null, null);

        assertEquals(CACHE_FILE, await("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(acs.isCached(CHIME));
        assertEquals("/cache/chime.wav", acs.getCachePath(CHIME));
        assertEquals(1500, acs.getCacheItem(CHIME).progress);
        assertTrue(acs.isCached(breeze));
    }

    /** A change made after a save has read the map, before the service hears of it, is saved by the next save. */
    @Test
    public void aChangeMadeWhileASaveRunsIsSavedNext() throws Exception {
        acs.setMarked(CHIME, true);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", CACHE_FILE);
        // Calling onStartCommand directly queues the saver's intent in the application's started
        // services instead of running it, so the test can choose when the map is written.
        acs.onStartCommand(save, 0, 1);
        Thread.sleep(2);
        // Runs the saver on the queued intent, so the map is written while CHIME is still only
        // marked.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService()); // the map is written
        // This change comes after the map was read for writing but before SAVED is heard.
        acs.setStatus(CHIME, CacheItem.CacheState.DOWNLOADED);
        await("SAVED");

        // The second save passes ONLY_IF_CHANGED, yet it must still write, because the DOWNLOADED
        // state was never saved.
        app.startService(save.putExtra(X + "extra.ONLY_IF_CHANGED", true));
        await("SAVED");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(CACHE_FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals("DOWNLOADED", saved.getJSONObject(CHIME).getString("state"));
    }

    /** A load that ends after the service has switched to another file doesn't block a later load of it. */
    @Test
    public void aLoadEndedAfterASwitchAwayLetsTheFileBeLoadedAgain() throws Exception {
        Files.write(app.getFileStreamPath("other.dat").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // Registering an empty map under CACHE_FILE makes the second switch adopt that map instead
        // of loading the file.
        AudioCacheService.registerCache(CACHE_FILE, new AudioCacheMap(null));
        acs.switchTo("other.dat"); // not registered: loads
        acs.switchTo(CACHE_FILE); // registered: adopted while other.dat loads
        // Leaving other.dat saves its map, so SAVED is awaited before switching back.
        await("SAVED"); // other.dat's map, saved on leaving it

        acs.switchTo("other.dat");
        // The earlier load of other.dat ended after the switch away from it, and this load must
        // still complete with LOADED for other.dat.
        start("LOAD_CACHE", null, null);
        assertEquals("other.dat", await("LOADED").getStringExtra(X + "extra.FILENAME"));
        // tearDown only clears CACHE_FILE's registration, so other.dat's is cleared here.
        AudioCacheService.registerCache("other.dat", null);
    }

    @Test
    public void mergeKeepsTheMarkedItemAndAddsTheOthers() {
        AudioCacheMap live = new AudioCacheMap(null);
        live.setState("a", CacheItem.CacheState.ERROR);
        live.setMarked("b", true);
        live.setPath("b", "/live/b");
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setMarked("a", true);
        loaded.setPath("a", "/loaded/a");
        loaded.setPath("b", "/loaded/b");
        loaded.setState("c", CacheItem.CacheState.QUEUED);

        // a is unmarked in live and marked in loaded, so loaded's "/loaded/a" wins. b is marked in
        // live, so "/live/b" stays. c is only in loaded, so it is added as QUEUED.
        live.mergeFrom(loaded);

        assertEquals("/loaded/a", live.getPath("a"));
        assertEquals("/live/b", live.getPath("b"));
        assertEquals(CacheItem.CacheState.QUEUED, live.getState("c"));
    }
}
