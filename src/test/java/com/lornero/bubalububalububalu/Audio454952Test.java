package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.lornero.bubalububalububalu.stubs.StandInServer;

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
        // Runs the host's pending work so the screen's rows are built before their titles are
        // read.
        host.settle();

        assertEquals(List.of("Rain", "Wind", "Breeze", "Chime", "Harbour", "Live stream"),
                Audio454942Test.titles(screen));

        Audio454942Test.row(screen, 0).performClick();
        // The click's play request only takes effect once the host runs it.
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Rain", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        controller.pause().stop().destroy();
        host.destroy();
    }
}
