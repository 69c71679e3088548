/*
 * Formats a given Date, or the current local time moved by whole days, as a "yyyy-MM-dd HH:mm:ss"
 * string.
 */
package com.melnetec.executor.util;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 时间转换工具类
 *
 */
public class DateUtils {
    private static String DATE_TIME_FORMATTER = "yyyy-MM-dd HH:mm:ss";

    public static String formatDateTime(Date date) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // must not be shared.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMATTER);
        return sdf.format(date);
    }

    public static String plusDays(int day) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER);
        // Uses the system default time zone; a negative day passed to plusDays moves the time
        // backward.
        LocalDateTime date = LocalDateTime.now();
        date = date.plusDays(day);
        return date.format(formatter);
    }

    public static String minusDays(int day) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER);
        LocalDateTime date = LocalDateTime.now();
        date = date.minusDays(day);
        return date.format(formatter);
    }
}
