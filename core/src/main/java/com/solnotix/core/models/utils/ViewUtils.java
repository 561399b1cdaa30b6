/*
 * Formats times for display: two shared formatters render instants as date-time or date-hour text,
 * and a helper turns an elapsed Duration into a localized relative phrase chosen by unit
 * thresholds.
 */
package com.solnotix.core.models.utils;

import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;

public class ViewUtils
{
    /**
     * The zone is read once, when the class is initialized, so a later change of the default zone
     * does not affect either formatter.
     */
    public static DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    public static DateTimeFormatter DATE_HOUR_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH")
            .withZone(ZoneId.systemDefault());

    /**
     * Each unit is truncated, not rounded, and the checks cascade minutes, hours, days, weeks,
     * years, then months. Example: 45 days gives weeks 6, years 0 and months 1, so the singular
     * month phrase; 70 days gives the months phrase with 2; 400 days gives the year phrase.
     */
    @NotNull
    public static String getElapsedTimeUntilNow(Duration duration)
    {
        long minutes = duration.toMinutes();
        if (minutes == 0) {
            return Messages.getMessage("TimeElapsedNow");
        }
        else if(minutes == 1){
            return Messages.getMessage("TimeElapsedMinuteAgo");
        }
        else if(minutes < 60){
            // A negative duration also lands here, formatted with a negative count.
            return MessageFormat.format(Messages.getMessage("TimeElapsedMinutesAgo"),minutes);
        }

        long hours = duration.toHours();
        if(hours == 1){
            return Messages.getMessage("TimeElapsedHourAgo");
        }
        else if(hours < 24){
            return MessageFormat.format(Messages.getMessage("TimeElapsedHoursAgo"),hours);
        }

        long days = duration.toDays();
        if(days == 1){
            return Messages.getMessage("TimeElapsedDayAgo");
        }
        else if(days < 7){
            return MessageFormat.format(Messages.getMessage("TimeElapsedDaysAgo"),days);
        }

        long weeks = Math.floorDiv(days, 7);
        if(weeks == 1){
            return Messages.getMessage("TimeElapsedWeekAgo");
        }
        else if(weeks < 4){
            return MessageFormat.format(Messages.getMessage("TimeElapsedWeeksAgo"),weeks);
        }

        // Years are checked before months, so 365 days or more always yields a year phrase.
        long years = Math.floorDiv(days, 365);
        if(years == 1){
            return Messages.getMessage("TimeElapsedYearAgo");
        }else if (years > 1){
            return MessageFormat.format(Messages.getMessage("TimeElapsedYearsAgo"),years);
        }

        // Days 28 to 59 give months 0 or 1, and both fall to the singular phrase.
        long months = Math.floorDiv(days, 30);
        if(months > 1){
            return MessageFormat.format(Messages.getMessage("TimeElapsedMonthsAgo"),months);
        }else{
            return Messages.getMessage("TimeElapsedMonthAgo");
        }
    }
}
