/*
 * Checks the wording that TimeUtils.getTimeDifference gives for a span between two timestamps,
 * with one and many of each unit from minutes to years, so that the singular and plural texts are
 * both covered.
 */
package com.solnotix.core.utils;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The texts TimeUtils builds from the messages bundle, singular and plural, for each unit.
 */
class TimeUtilsTest {

    /**
     * A fixed start keeps every span exact: adding one month to the tenth of January lands on the
     * tenth of February, with no end-of-month rounding.
     */
    private static final LocalDateTime START = LocalDateTime.of(2024, 1, 10, 12, 0);

    @Test
    void spansReadInSingularAndPlural() {
        // Each pair checks the count of 1 against a larger count, so a bundle entry that misses
        // its plural form fails here.
        assertEquals("1 minute", TimeUtils.getTimeDifference(START, START.plusMinutes(1)));
        assertEquals("45 minutes", TimeUtils.getTimeDifference(START, START.plusMinutes(45)));
        assertEquals("1 hour", TimeUtils.getTimeDifference(START, START.plusHours(1)));
        assertEquals("5 hours", TimeUtils.getTimeDifference(START, START.plusHours(5)));
        assertEquals("1 day", TimeUtils.getTimeDifference(START, START.plusDays(1)));
        assertEquals("12 days", TimeUtils.getTimeDifference(START, START.plusDays(12)));
        assertEquals("1 month", TimeUtils.getTimeDifference(START, START.plusMonths(1)));
        assertEquals("3 months", TimeUtils.getTimeDifference(START, START.plusMonths(3)));
        assertEquals("1 year", TimeUtils.getTimeDifference(START, START.plusYears(1)));
        assertEquals("2 years", TimeUtils.getTimeDifference(START, START.plusYears(2)));
    }
}
