package com.lornero.bubalububalububalu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The state of the network, read through the application Context. */
public final class ConnectivityHelper {
    private ConnectivityHelper() { }

    private static NetworkInfo activeNetwork() {
        Context context = AppInfo.context();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    /** A network is connected; true when no Context is known yet. */
    public static boolean isOnline() {
        if (AppInfo.context() == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
