/*
 * Builds the chosen screen, lets AndroidHost settle, then lays the window out at the display's
 * size so it can be described and drawn. describe reads only what the screen shows: the
 * RecyclerView's attached rows, with " > " marking activated ones, the now-playing texts, each
 * visible ImageButton in the controls group and the seek bar. Afterwards the screen goes through
 * pause, stop and destroy, and the host settles again so the work this starts is finished before
 * the services are destroyed.
 */
package com.lornero.bubalububalububalu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its Android host: the stand-in server, then one screen (the
 * system property {@code screen}, Audio454942 by default) through its lifecycle, with AndroidHost
 * doing Android's part. It prints what the screen shows and writes target/SCREEN.png.
 * Run: mvn -B test -Dtest=AppStart -Dscreen=Audio454942
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        String screen = System.getProperty("screen", "Audio454942");
        // A screen name that names no class fails here, and a class that is not an Activity fails
        // in asSubclass.
        Class<? extends Activity> c = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        AndroidHost host = new AndroidHost().media().bindable(AudioService.class);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
        // Without this, the bind, the playlist's load and any started service work would still be
        // queued when the view is measured.
        host.settle();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Both specs are EXACTLY, so the decor view takes the full display size whatever its
        // content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);

        System.out.println(describe(activity));
        // Written under target, relative to the working directory, which must already exist.
        File png = new File("target", screen + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());

        controller.pause().stop().destroy();
        host.settle();
        host.destroy();
    }

    private static String describe(Activity a) {
        StringBuilder s = new StringBuilder("\n== ").append(a.getTitle()).append(" ==\n");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are its children; a screen with no recycler
        // lists no rows.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            s.append(row.isActivated() ? " > " : "   ").append(text(row, R.id.item_title));
            String description = text(row, R.id.item_description);
            s.append(description.isEmpty() ? "" : "  (" + description + ")").append('\n');
        }
        s.append("Now playing: ").append(text(a.getWindow().getDecorView(), R.id.track_title))
                .append("  ").append(text(a.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(a.getWindow().getDecorView(), R.id.time_total)).append('\n');
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        s.append("Controls:");
        ViewGroup controls = (ViewGroup) a.findViewById(R.id.music_controls);
        appendButtons(s, controls);
        if (seekBar != null) {
            // A disabled seek bar is shown as "off" instead of its progress.
            s.append(" [seek bar ").append(seekBar.isEnabled() ? seekBar.getProgress() + "/" + seekBar.getMax() : "off")
                    .append(']');
        }
        return s.append('\n').toString();
    }

    private static void appendButtons(StringBuilder s, ViewGroup group) {
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // INVISIBLE and GONE buttons are left out; any other ViewGroup is searched in turn, so
            // buttons in nested layouts still count.
            if (v instanceof ImageButton && v.getVisibility() == View.VISIBLE) {
                s.append(" [").append(v.getContentDescription()).append(']');
            } else if (v instanceof ViewGroup) {
                appendButtons(s, (ViewGroup) v);
            }
        }
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // A missing view, a view that is not a TextView or a GONE view gives "", which describe
        // treats as nothing to show.
        return (v instanceof TextView && v.getVisibility() != View.GONE) ? ((TextView) v).getText().toString() : "";
    }
}
