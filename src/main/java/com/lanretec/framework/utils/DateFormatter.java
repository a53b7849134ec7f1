package com.lanretec.framework.utils;

import com.lanretec.resource.ResourceBundle;
import java.util.Calendar;

/**
 * Formats a Calendar by %-codes; other text is copied. Codes: %F switches the following %I to the
 * 12-hour clock (1-12, with %A giving TXT_AM/TXT_PM; without %F, %I is 0-23 and %A empty), %M
 * month number, %D day of month, %I hour, %T minutes as two digits, %N month name (TXT_JANUARY..),
 * %*N short month name (TXT_SHORT_JANUARY..), %% a percent sign. An unknown code is copied.
 */
public class DateFormatter {
    private static final String[] MONTHS = { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY",
            "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" };
    /** Keys of the short names; February's key is spelled TXT_SHORT_FEBUARY in RC. */
    private static final String[] SHORT_MONTHS = { "JANUARY", "FEBUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY",
            "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" };

    public static String format(String pattern, Calendar cal) {
        StringBuilder sb = new StringBuilder();
        boolean hour12 = false;
        int n = pattern.length();
        for (int i = 0; i < n; i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 == n) {
                sb.append(c);
                continue;
            }
            boolean shortForm = pattern.charAt(i + 1) == '*' && i + 2 < n;
            char code = pattern.charAt(shortForm ? i + 2 : i + 1);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            switch (code) {
                case 'F': hour12 = true; break;
                case 'M': sb.append(cal.get(Calendar.MONTH) + 1); break;
                case 'D': sb.append(cal.get(Calendar.DAY_OF_MONTH)); break;
                case 'I': sb.append(hour12 ? (hour + 11) % 12 + 1 : hour); break;
                case 'T': sb.append(cal.get(Calendar.MINUTE) / 10).append(cal.get(Calendar.MINUTE) % 10); break;
                case 'A':
                    if (hour12) {
                        sb.append(ResourceBundle.getString(hour < 12 ? "TXT_AM" : "TXT_PM"));
                    }
                    break;
                case 'N':
                    int m = cal.get(Calendar.MONTH);
                    sb.append(ResourceBundle.getString(shortForm ? "TXT_SHORT_" + SHORT_MONTHS[m] : "TXT_" + MONTHS[m]));
                    break;
                case '%': sb.append('%'); break;
                default:
                    sb.append(pattern, i, shortForm ? i + 3 : i + 2);
            }
            i += shortForm ? 2 : 1;
        }
        return sb.toString();
    }

    /** Seconds as minutes and two-digit seconds through TXT_DURATION, e.g. 65 gives "1:05". */
    public static String formatDuration(int seconds) {
        int s = seconds % 60;
        return CommonUtils.format(ResourceBundle.getString("TXT_DURATION"),
                new Object[] { String.valueOf(seconds / 60), (s < 10 ? "0" : "") + s });
    }
}
