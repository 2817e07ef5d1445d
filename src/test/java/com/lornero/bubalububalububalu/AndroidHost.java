package com.lornero.bubalububalububalu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the app under Robolectric, and no more: each service that the app starts
 * is created once and given its intent, and each bind to one of the app's services gets the real
 * service's binder.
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
}
