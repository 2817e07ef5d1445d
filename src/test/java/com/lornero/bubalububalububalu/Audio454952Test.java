package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio454952 with its real services through AndroidHost; its manager speaks with the com.example
 * prefix. Its track info and sounds are tested with the copies, in ScreenCopiesTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio454952Test {

    @Test
    public void expandsItsPodcastAndPlaysARow() throws Exception {
        StandInServer.start();
        AndroidHost host = new AndroidHost().media().bindable(AudioService.class);
        AudioService service = host.service(AudioService.class);
        ActivityController<Audio454952> controller = Robolectric.buildActivity(Audio454952.class).setup();
        Audio454952 screen = controller.get();
        host.settle();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.item_title)).getText().toString());
        }
        assertEquals(List.of("Rain", "Wind", "Breeze", "Chime", "Harbour", "Live stream"), titles);

        row(screen, 0).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Rain", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        controller.pause().stop().destroy();
        host.destroy();
    }

    private static View row(Audio454952 screen, int position) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }
}
