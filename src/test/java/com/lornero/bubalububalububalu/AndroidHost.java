package com.lornero.bubalububalububalu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part for the app under Robolectric, and no more: each service that the app starts
 * is created once and given its intent, each bind to one of the app's services gets the real
 * service's binder, and MediaPlayer is given the media's duration.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** Lets binds to these services reach the real services. */
    @SafeVarargs
    final AndroidHost bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> c : classes) {
            Service s = service(c);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, c), s.onBind(new Intent(app, c)));
        }
        return this;
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> c) {
        return c.cast(services.computeIfAbsent(c.getName(), n -> Robolectric.buildService(c).create().get()));
    }

    /** Ends the app as Android does when its process goes: each service created is destroyed. */
    void destroy() {
        for (Service s : services.values()) {
            s.onDestroy();
        }
        services.clear();
    }

    /** Runs the main looper and delivers the started services' intents until nothing is left to do. */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(c).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs until the app is at rest: the main looper idle, every started service given its intent,
     * and the work queued on the app's own background loopers (the IntentServices' threads) done.
     */
    void settle() {
        do {
            run();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /**
     * Gives MediaPlayer each medium's duration as a player reads it from the wav header: of the
     * asset its descriptor points into, or of the file at its URL. A stream that sends no length
     * (the live stream) has none, -1, and plays on until it is stopped.
     */
    AndroidHost media() {
        Map<String, Integer> assets = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "asset@" + offset;
            assets.computeIfAbsent(key, k -> assetDuration(fd, offset));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            Integer duration = name.startsWith("http") ? urlDuration(name) : assets.get(name);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration == null ? -1 : duration, 0);
            if (info.duration < 0) {
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            }
            return info;
        });
        return this;
    }

    private static int assetDuration(FileDescriptor fd, long offset) {
        ByteBuffer header = ByteBuffer.allocate(44);
        try {
            new FileInputStream(fd).getChannel().read(header, offset); // the descriptor stays open
        } catch (IOException e) {
            return -1;
        }
        return wavDuration(header.array());
    }

    private static int urlDuration(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                return c.getContentLengthLong() < 0 ? -1 : wavDuration(in.readNBytes(44));
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    /** The ms of a canonical wav header: data bytes (at 40) over bytes per second (at 28). */
    private static int wavDuration(byte[] header) {
        if (header.length < 44) {
            return -1;
        }
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        return (int) (b.getInt(40) * 1000L / b.getInt(28));
    }
}
