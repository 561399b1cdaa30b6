/*
 * Converts protobuf timestamps to local date-times and between time zones, and turns the gap
 * between two date-times into a localized message. The message uses the largest unit that fits:
 * minutes, hours, days, months or years. Static methods only, with no shared state.
 */
package com.solnotix.core.utils;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import vendor.com.google.protobuf.Timestamp;

import static java.lang.Math.abs;
import static java.lang.Math.floor;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.MINUTES;
import static java.time.temporal.ChronoUnit.MONTHS;
import static java.time.temporal.ChronoUnit.YEARS;

/**
 * Enum with no constants, so it can never be instantiated; it only holds static helpers.
 */
public enum TimeUtils {
    /**
     * The lone semicolon ends the empty constant list, which an enum needs before it can declare
     * members.
     */
    ;

    public static LocalDateTime timestampToLocalDateTime(Timestamp timestamp) {
        // Uses the offset in effect right now for every timestamp, not the offset at the
        // timestamp's own instant.
        ZoneOffset zone = OffsetDateTime.now().getOffset();
        return LocalDateTime.ofEpochSecond(timestamp.getSeconds(), timestamp.getNanos(), zone);
    }

    public static ZonedDateTime localDateTimeToZonedDateTime(LocalDateTime localDateTime, ZoneId original, ZoneId convertTo){
        // atZone reads the wall-clock time in the original zone, and withZoneSameInstant keeps
        // that instant while changing the clock. For example, 12:00 in UTC becomes 14:00 in
        // UTC+02:00.
        return localDateTime.atZone(original).withZoneSameInstant(convertTo);
    }

    public static String getTimeDifference(LocalDateTime date1, LocalDateTime date2)
    {
        // Absolute values make the month and minute counts independent of argument order. Whole
        // units only, so 59 min 59 s counts as 59.
        int monthsUntilExpiry = (int) floor(abs(MONTHS.between(date1, date2)));
        int minutesUntilExpiry = (int) floor(abs(MINUTES.between(date1, date2)));
        // Minutes
        if (minutesUntilExpiry < 60) {
            // Exactly one unit uses the singular message key. Zero and every other count take the
            // plural key, with the count passed as the first format argument.
            if (minutesUntilExpiry == 1) {
                return Messages.getMessage("TimeUtilsMinute");
            } else {
                return MessageFormat.format(Messages.getMessage("TimeUtilsMinutes"), minutesUntilExpiry);
            }
        }
        // Hours
        else if (minutesUntilExpiry < 60 * 24) {
            // Reached from 60 through 1439 minutes. For example, 90 minutes gives 1 whole hour and
            // the singular hour message.
            int hours = (int) abs(HOURS.between(date1, date2));
            if (hours == 1) {
                return Messages.getMessage("TimeUtilsHour");
            } else {
                return MessageFormat.format(Messages.getMessage("TimeUtilsHours"), hours);
            }
        }
        // Less than 1 month - use days
        else if (monthsUntilExpiry == 0) {
            // Reached from 24 hours up to under one whole month. For example, 2 days 3 hours is
            // 3060 minutes and 0 months, so it gives 2 days.
            int daysUntilExpiry = (int) abs(DAYS.between(date1, date2));
            if (daysUntilExpiry == 1) {
                return Messages.getMessage("TimeUtilsDay");
            } else {
                return MessageFormat.format(Messages.getMessage("TimeUtilsDays"), daysUntilExpiry);
            }
        }
        // Months
        else if (monthsUntilExpiry <= 11) {
            // Months 1 through 11 land here. For example, 14 months falls through to years, where
            // it counts as 1 year.
            if (monthsUntilExpiry == 1) {
                return Messages.getMessage("TimeUtilsMonth");
            } else {
                return MessageFormat.format(Messages.getMessage("TimeUtilsMonths"), monthsUntilExpiry);
            }
        }
        else {
            int years = (int) floor(abs(YEARS.between(date1, date2)));
            if (years == 1) {
                return Messages.getMessage("TimeUtilsYear");
            } else {
                return MessageFormat.format(Messages.getMessage("TimeUtilsYears"), years);
            }
        }
    }
}
