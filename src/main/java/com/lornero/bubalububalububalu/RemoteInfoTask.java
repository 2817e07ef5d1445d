/*
 * Fetches the 7.html page from the stream URL's scheme and authority on AsyncTask's background
 * thread, strips its markup and turns the seven comma-separated fields into an AudioError. Every
 * failure path returns null after storing a code in failure. onPostExecute then passes uri and
 * that code to onResponse, and hands AudioError.none() to onResult.
 */
package com.lornero.bubalububalububalu;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's status page (7.html, whose body reads
 * "current,status,peak,max,unique,bitrate,title").
 */
public class RemoteInfoTask extends TrackInfoLoader<String, AudioError> {
    /** No data, or data that can't be read. */
    static final int NO_DATA = -1;
    /** Any other failure. */
    static final int OTHER_FAILURE = -2;
    /** The server could not be reached. */
    static final int CONNECTION_FAILED = -3;

    public interface TrackSelectionListener {
        void onResult(AudioError result);

        /** The lookup of this uri failed with one of the codes above; onResult(none()) follows. */
        default void onResponse(String uri, int code) {
        }
    }

    private final TrackSelectionListener listener;
    private String uri;
    private int failure;

    public RemoteInfoTask(TrackSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioError doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(uri);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as no data, not as a connection failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = NO_DATA;
                return null;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = read(in);
            }
            return parse(body);
        } catch (IOException e) {
            // A null connection means the URL could not be built or opened, so no request was
            // made; once the connection exists, errors from the response code or from reading the
            // body count as a failed connection.
            failure = (connection == null) ? OTHER_FAILURE : CONNECTION_FAILED;
        } catch (RuntimeException e) {
            failure = OTHER_FAILURE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private AudioError parse(String body) {
        // The limit of 7 keeps commas in the title: "<body>3,1,10,100,7,128,Song, Part 2</body>"
        // gives fields 0 to 5 as 3,1,10,100,7,128 and field 6 as "Song, Part 2".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            failure = NO_DATA;
            return null;
        }
        try {
            // The arguments are status, current, unique, peak, max, bitrate and title, taken from
            // the page's fields 1, 0, 4, 2, 3, 5 and 6.
            return new AudioError(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            failure = NO_DATA;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // All bytes are collected before decoding, so a multi-byte UTF-8 character split across
        // two 4096-byte reads stays intact.
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(AudioError result) {
        if (result == null) {
            listener.onResponse(uri, failure);
            result = AudioError.none();
        }
        listener.onResult(result);
    }
}
