/*
 * Formats and parses with a new SimpleDateFormat on each call, in the default locale and time
 * zone.
 */
package com.jalriro.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates in the default time zone, with SimpleDateFormat patterns.
 */
public class DateUtils {

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    public static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            // A text that does not fit the pattern becomes an unchecked exception wrapping the
            // ParseException.
            throw new IllegalArgumentException(e);
        }
    }
}
