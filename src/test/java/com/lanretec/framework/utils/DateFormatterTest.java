/*
 * Formats a fixed calendar with the resource timestamp patterns, and a duration given in seconds.
 */
package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;

import com.lanretec.resource.ResourceBundle;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

public class DateFormatterTest {

    @Test
    public void formatsRcTimestampPatterns() {
        Calendar cal = new GregorianCalendar(2024, Calendar.FEBRUARY, 5, 15, 7);
        assertEquals("Feb 5, 3:07PM", DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP"), cal));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        // Hour 0 prints as 12 with AM.
        assertEquals("12:07 AM", DateFormatter.format(ResourceBundle.getString("TXT_TIMESTAMP_TODAY_SHORT"), cal));
        assertEquals("2/5", DateFormatter.format(ResourceBundle.getString("TXT_SHORT_DATE"), cal));
        // 65 seconds is one minute and five, the seconds padded to two digits.
        assertEquals("1:05", DateFormatter.formatDuration(65));
    }
}
