/*
 * Checks that TimeFormatter.format turns milliseconds into minutes with two-digit seconds below an
 * hour, and into hours with two-digit minutes and seconds from an hour. Leftover milliseconds are
 * dropped (9999 gives 0:09), and -1 gives 0:00.
 */
package com.galribex.azanaudiomp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void timesBelowAnHourShowMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("59:59", TimeFormatter.format(3599999));
    }

    @Test
    public void timesFromAnHourShowHoursAndPaddedMinutes() {
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 ms is 36000000 + 120000 + 5000, that is 10 h, 2 min and 5 s.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }

    @Test
    public void anUnknownTimeShowsZero() {
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
