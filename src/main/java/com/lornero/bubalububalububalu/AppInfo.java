package com.lornero.bubalububalububalu;

import android.content.Context;

/** The application's Context and name. */
public final class AppInfo {
    private static volatile Context appContext;

    private AppInfo() { }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The application Context, or null before a screen has started. */
    public static Context context() {
        return appContext;
    }

    /** The string resource of the application's label. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
