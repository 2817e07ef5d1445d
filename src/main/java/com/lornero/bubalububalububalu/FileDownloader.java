/*
 * Runs queued audio downloads one at a time on the IntentService's worker thread, streaming each
 * URL into a ".part" file that is renamed onto the target, and reports each stage by local
 * broadcast. onStartCommand runs first, on the main thread, and notes each cancel in the
 * concurrent map; the worker reads that map before and during every download, and clears the entry
 * when the queued cancel itself is handled. result() builds every broadcast, so each carries the
 * URI and cache filename. A download reports CANCELLED, ERROR or DOWNLOADED as its outcome.
 */
package com.lornero.bubalububalububalu;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio URLs to files for AudioCacheService, one after another. A start with no action
 * queues a download; the action CANCEL stops the downloads of FROM_URI requested before its
 * TIMESTAMP. Results are the local broadcasts FileDownloader.broadcast.*, each carrying
 * AUDIO_CACHE_FILENAME back.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.lornero.bubalububalububalu.extra.";
    private static final String BROADCAST = "com.lornero.bubalububalububalu.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.lornero.bubalububalububalu.FileDownloader.action.CANCEL";

    /** FROM_URI to the TIMESTAMP of its latest cancel. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that is running, so it is noted here at once; it is
        // queued as well, and forgotten when the worker gets to it.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (ACTION_CANCEL.equals(request.getAction())) {
            // remove(key, value) only drops the entry if it still holds this cancel's timestamp,
            // so a newer cancel for the same URI that arrived meanwhile stays in force.
            cancels.remove(fromUri, timestamp);
        } else {
            download(request, fromUri, timestamp);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelled = cancels.get(fromUri);
        // A cancel applies to requests stamped at or before it: a cancel at 200 stops requests
        // stamped 150 or 200, but not one stamped 250.
        return cancelled != null && cancelled >= timestamp;
    }

    private void download(Intent request, String fromUri, long timestamp) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        String cacheFilename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        File target = new File(toPath);
        // Checked before any broadcast, so a request cancelled while still queued never reports
        // DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            send(result("CANCELLED", fromUri, cacheFilename));
            return;
        }
        // Without OVERWRITE, an existing target is kept and reported as DOWNLOADED straight away,
        // with no network access.
        if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
            send(result("DOWNLOADING", fromUri, cacheFilename).putExtra(EXTRA + "TO_PATH", toPath));
            // The file is written beside the target and renamed at the end, so the target is
            // always a whole file.
            File part = new File(toPath + ".part");
            HttpURLConnection connection = null;
            boolean cancelled = false;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Integer division gives the status class: 200 and 206 give 2 and pass, while 304
                // gives 3 and 404 gives 4, and both are thrown as errors.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Parameters and case are dropped before the refusal check, so "Audio/MPEG;
                // charset=x" is compared as "audio/mpeg"; a missing header gives "".
                String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime + ": " + fromUri);
                }
                // getContentLength returns -1 when the length is unknown, so listeners get 0 as
                // the total in that case.
                long total = Math.max(connection.getContentLength(), 0);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    long lastProgress = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        // Checked after each read, so a cancel noted by onStartCommand stops the
                        // transfer within one 16 KB buffer.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always sends PROGRESS, and
                        // later ones send at most one every 500 ms.
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            send(result("PROGRESS", fromUri, cacheFilename)
                                    .putExtra(EXTRA + "TO_PATH", toPath)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    part.delete();
                    send(result("CANCELLED", fromUri, cacheFilename));
                    return;
                }
                // A failed rename is thrown into the catch below, which deletes the partial file
                // and reports ERROR.
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            } catch (IOException e) {
                part.delete();
                send(result("ERROR", fromUri, cacheFilename)
                        .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
                return;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached both after a finished download and when an existing file was kept; AUTOPLAY
        // defaults to false.
        Intent downloaded = result("DOWNLOADED", fromUri, cacheFilename)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The request's PendingIntent is passed on unchanged in the DOWNLOADED broadcast.
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        send(downloaded);
    }

    private static Intent result(String name, String fromUri, String cacheFilename) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFilename);
        return intent;
    }

    private void send(Intent intent) {
        // Sent through LocalBroadcastManager, so only receivers registered within this app's
        // process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
