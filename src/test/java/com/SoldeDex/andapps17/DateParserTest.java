/*
 * Checks that DateParser.parse reads feed dates in RFC 822 and ISO 8601 forms, with numeric
 * offsets, zone names and fractional seconds, as one instant. It must return null for free text,
 * for a valid date followed by extra text, and for null.
 */
package com.SoldeDex.andapps17;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateParserTest {

    // Wed, 03 Jun 2026 08:00:00 UTC
    private static final long TIME = 1780473600000L;

    @Test
    public void readsFeedDates() {
        assertEquals(TIME, DateParser.parse("Wed, 03 Jun 2026 08:00:00 +0000").getTime());
        assertEquals(TIME, DateParser.parse("Wed, 03 Jun 2026 08:00:00 GMT").getTime());
        // EDT is four hours behind UTC, so 04:00 EDT is the same instant as the 08:00 UTC forms;
        // this form also leaves out the seconds.
        assertEquals(TIME, DateParser.parse("Wed, 03 Jun 2026 04:00 EDT").getTime());
        assertEquals(TIME, DateParser.parse("2026-06-03T08:00:00Z").getTime());
        assertEquals(TIME, DateParser.parse("2026-06-03T10:00:00.000+02:00").getTime());
    }

    @Test
    public void givesNullOnGarbage() {
        assertNull(DateParser.parse("next Wednesday"));
        assertNull(DateParser.parse("Wed, 03 Jun 2026 08:00:00 +0000 and more"));
        assertNull(DateParser.parse(null));
    }
}
