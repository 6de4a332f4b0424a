package com.valtator.aipen.sdk.comm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text, in the given SimpleDateFormat pattern and the default time zone.
 */
public class TimeUtils {

    public static String convertTime(String pattern, long millis) {
        return format(pattern, new Date(millis));
    }

    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
