/*
 * Checks on Robolectric's paused main looper that BlinkController calls its callback every half
 * second, that a second start adds no second schedule, and that stop ends the calls.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkControllerTest {
    @Test
    public void ticksEveryHalfSecondOnceHoweverOftenStartedUntilStopped() {
        int[] ticks = { 0 };
        BlinkController blinker = new BlinkController(() -> ticks[0]++);

        blinker.start();
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Calls at 500, 1000 and 1500 ms make 3, while two running schedules would make 6.
        assertEquals(3, ticks[0]);

        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks[0]);
    }
}
