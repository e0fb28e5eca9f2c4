/*
 * Static helpers that parse and format dates with java.text and java.time, and build
 * month-boundary strings. firstDayOfNextMonth and lastDayOfNextMonth convert a Date to a LocalDate
 * in the JVM default zone, move one month forward and format the day with a fixed time suffix.
 * Each SimpleDateFormat is created per call, so no formatter instance is shared between threads.
 */
package com.syvono.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * @Description 日期工具
 **/

public class UtilDateTime {

    /**
     * 解析日期时间，月、日、时、分、秒可不补零，如 2024-1-5 9:0:0
     */
    public static Date parseDateTime(String text) {
        // The single-letter pattern accepts both padded and unpadded fields; SimpleDateFormat is
        // lenient by default, so out-of-range values such as month 13 roll over instead of
        // failing.
        try {
            return new SimpleDateFormat("yyyy-M-d H:m:s").parse(text);
        } catch (ParseException e) {
            // A parse failure becomes an unchecked exception that carries the rejected text, so
            // callers need no checked handling.
            throw new IllegalArgumentException("日期格式错误: " + text, e);
        }
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String formatDateTime(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatLocal(LocalDate date, String pattern) {
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String formatLocalDate(LocalDate date) {
        return formatLocal(date, "yyyy-MM-dd");
    }

    public static LocalDateTime convertToLocalDateTimeFromDate(Date date) {
        // The JVM default zone is used, so the same Date can give a different local date on a
        // server set to another zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * 下个月第一天 00:00:00
     */
    public static String firstDayOfNextMonth(Date date) {
        // plusMonths clamps the day to the target month's length, so 31 January gives the last day
        // of February; withDayOfMonth(1) then drops the day anyway.
        LocalDate nextMonth = convertToLocalDateTimeFromDate(date).toLocalDate().plusMonths(1);
        return formatLocalDate(nextMonth.withDayOfMonth(1)) + " 00:00:00";
    }

    /**
     * 下个月最后一天 23:59:59
     */
    public static String lastDayOfNextMonth(Date date) {
        LocalDate nextMonth = convertToLocalDateTimeFromDate(date).toLocalDate().plusMonths(1);
        // lengthOfMonth accounts for leap years: from any day of January 2024 this gives
        // 2024-02-29 23:59:59.
        return formatLocalDate(nextMonth.withDayOfMonth(nextMonth.lengthOfMonth())) + " 23:59:59";
    }
}
