/*
 * Checks two small screen helpers: TimeFormatter, which turns milliseconds into clock text, and
 * BlinkRunner, which repeats a task on the main looper until it is stopped.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void timesShowMinutesAndSecondsAndHoursFromAnHourOn() {
        // Partial seconds are dropped, seconds are padded to two digits, and hours appear only
        // from 3,600,000 ms on; 3,725,000 ms is 1 h 2 min 5 s.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("59:59", TimeFormatter.format(3_599_000));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }

    @Test
    public void blinkRunsEveryHalfSecondUntilStoppedAndARestartDoesNotDoubleIt() {
        final int[] ticks = {0};
        BlinkRunner blinker = new BlinkRunner(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Two ticks in 1000 ms means one tick every 500 ms. A second start gives two more, not
        // four, and after stop none come.
        assertEquals(2, ticks[0]);
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, ticks[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks[0]);
    }
}
