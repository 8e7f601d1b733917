/*
 * Checks the play-time and byte-size strings TimeFormatter builds from raw numbers.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void formatsPlayTimes() {
        assertEquals("0:00", TimeFormatter.formatMillis(0));
        // 95999 ms gives 1:35 rather than 1:36, so partial seconds are dropped, and 3725 s is 1 h
        // 2 min 5 s, so an hours field appears.
        assertEquals("1:35", TimeFormatter.formatMillis(95999));
        assertEquals("1:02:05", TimeFormatter.formatSeconds(3725));
    }

    @Test
    public void formatsDownloadProgress() {
        Context context = RuntimeEnvironment.getApplication();
        // 1500000 bytes reads as 1.50 MB, so sizes use powers of 1000 with two decimals before
        // going into the positional pattern.
        assertEquals("1.50 MB of 3.00 MB",
            TimeFormatter.formatProgress(context, 1500000, 3000000, "%1$s of %2$s"));
        assertEquals("Downloaded 1.50 MB",
            TimeFormatter.formatByteCount(context, 1500000, "Downloaded %1$s"));
    }
}
