package com.lanretec.framework.utils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Parses an RFC 1123 / RFC 822 date ("Tue, 3 Jun 2008 11:05:30 GMT"), the form the servers send,
 * to epoch milliseconds. Other text throws DateTimeParseException.
 */
public class StandardDateParser {

    public static long parse(String s) {
        return ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }
}
