/*
 * STAND-IN: the podcast host and the live-stream server that the playlists name, which can't be had
 * here. It serves on 127.0.0.1:8642, from the audio files in stubs/media:
 *   /audio/NAME    one of the files, as audio/x-wav
 *   /podcast.xml   an RSS feed with an item for each file (title, description, enclosure)
 *   /live          the live stream: the files one after another, as long as the client reads
 *   /7.html        the stream's status page: current listeners, status, peak, max, unique
 *                  listeners, bitrate and the title on air, counted from the /live clients
 */
package com.lornero.bubalububalububalu.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int PORT = 8642;
    private static final int MAX_LISTENERS = 32;
    /** Set once the server runs in this process; test runners may load this class more than once. */
    private static final String RUNNING = "bubalu.standin.running";

    private final File media;
    private final HttpServer server;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private volatile String onAir = "";

    private StandInServer(File media) throws IOException {
        this.media = media;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/audio/", this::audio);
        server.createContext("/podcast.xml", this::podcast);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::status);
        server.start();
    }

    /** Starts the server once per process, serving the files of stubs/media. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(RUNNING) == null) {
            try {
                new StandInServer(new File("stubs/media"));
            } catch (BindException e) {
                // another test run on this machine serves the same stand-in already
            }
            System.setProperty(RUNNING, "true");
        }
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    private File[] files() {
        File[] files = media.listFiles((dir, name) -> name.endsWith(".wav"));
        Arrays.sort(files);
        return files;
    }

    private static String title(File f) {
        String name = f.getName().substring(0, f.getName().lastIndexOf('.'));
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private void audio(HttpExchange ex) throws IOException {
        File f = new File(media, ex.getRequestURI().getPath().substring("/audio/".length()));
        if (f.getName().isEmpty() || !f.isFile() || !f.getParentFile().equals(media)) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, HttpURLConnection.HTTP_OK, "audio/x-wav", Files.readAllBytes(f.toPath()));
    }

    private void podcast(HttpExchange ex) throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Stand-in podcast</title><description>Every file the stand-in server holds</description>");
        for (File f : files()) {
            rss.append("<item><title>").append(title(f)).append("</title><description>")
                    .append(f.length()).append(" bytes of audio</description><enclosure url=\"")
                    .append(url("/audio/" + f.getName())).append("\" length=\"").append(f.length())
                    .append("\" type=\"audio/x-wav\"/></item>");
        }
        rss.append("</channel></rss>\n");
        send(ex, HttpURLConnection.HTTP_OK, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void live(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerAddresses.add(address);
        }
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.getResponseHeaders().set("icy-name", "Stand-in live stream");
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int round = 0; round < 1000; round++) {
                for (File f : files()) {
                    onAir = title(f);
                    out.write(Files.readAllBytes(f.toPath()));
                    out.flush();
                }
            }
        } catch (IOException clientLeft) {
            // the listener closed the stream
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void status(HttpExchange ex) throws IOException {
        File[] files = files();
        int bitrate = files.length == 0 ? 0 : wavBitrate(files[0]);
        String body;
        synchronized (this) {
            body = "<html><body>" + listeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + bitrate + "," + onAir + "</body></html>";
        }
        send(ex, HttpURLConnection.HTTP_OK, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    /** kbit/s from the WAV header's byte rate. */
    private static int wavBitrate(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        int byteRate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (b[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
