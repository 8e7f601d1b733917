package com.SoldeDex.andapps17;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 ("Wed, 03 Jun 2026 08:00:00 +0000", also with a zone
 * name or without seconds) and ISO 8601 ("2026-06-03T08:00:00Z").
 */
public final class DateParser {

    /**
     * Tried in order. The first pattern that consumes the whole text wins.
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm z",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /**
     * @return the date, or null if the text is in none of the forms
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO 8601 zones "Z" and "+01:00" in the RFC 822 form that SimpleDateFormat reads
        String trimmed = text.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // For example, "2026-06-03T08:00:00+01:00" is matched as "...08:00:00+0100".
        for (String pattern : PATTERNS) {
            ParsePosition position = new ParsePosition(0);
            // A new format on each try, since SimpleDateFormat is not thread-safe. Locale.US keeps
            // English day and month names on any device language.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(trimmed, position);
            // The whole text must be read, so "2026-06-03T08:00" is not taken as the bare date
            // with the rest ignored.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
