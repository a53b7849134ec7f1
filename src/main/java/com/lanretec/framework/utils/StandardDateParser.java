package com.lanretec.framework.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Parses a date in one of the standard forms to epoch milliseconds: RFC 1123 / RFC 822 ("Tue, 3
 * Jun 2008 11:05:30 GMT"), ISO 8601 with offset ("2008-06-03T11:05:30Z") or without (local time).
 * Other text throws DateTimeParseException.
 */
public class StandardDateParser {

    public static long parse(String s) {
        s = s.trim();
        try {
            return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // not RFC 1123
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
    }
}
