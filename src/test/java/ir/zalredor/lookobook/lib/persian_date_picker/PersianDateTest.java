/*
 * Plain JUnit tests of PersianDate: conversion between Gregorian and Jalali dates in both
 * directions, the Jalali leap-year rule with its month lengths, and an instance that stores a
 * Gregorian date but formats it as Jalali.
 */
package ir.zalredor.lookobook.lib.persian_date_picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PersianDateTest {

    @Test
    public void knownDatesConvertBothWays() {
        // Each row is a Gregorian year, month and day, then the matching Jalali date. 1399-12-30
        // exists only because 1399 is a leap year, and 2000-02-29 covers a Gregorian leap day.
        int[][] pairs = {
                // Gregorian, Jalali
                {2024, 3, 20, 1403, 1, 1},
                {2021, 3, 20, 1399, 12, 30},
                {1979, 2, 11, 1357, 11, 22},
                {1990, 7, 15, 1369, 4, 24},
                {2000, 2, 29, 1378, 12, 10},
        };
        for (int[] p : pairs) {
            assertArrayEquals(new int[]{p[3], p[4], p[5]}, PersianDate.toJalali(p[0], p[1], p[2]));
            assertArrayEquals(new int[]{p[0], p[1], p[2]}, PersianDate.toGregorian(p[3], p[4], p[5]));
        }
    }

    @Test
    public void monthLengthsFollowLeapYears() {
        assertTrue(PersianDate.isJalaliLeapYear(1399));
        assertTrue(PersianDate.isJalaliLeapYear(1403));
        assertFalse(PersianDate.isJalaliLeapYear(1400));
        // In the Jalali calendar, months 1 to 6 have 31 days and month 7 has 30; month 12 has 29
        // days, or 30 in a leap year such as 1399.
        assertEquals(31, PersianDate.jalaliMonthLength(1400, 1));
        assertEquals(31, PersianDate.jalaliMonthLength(1400, 6));
        assertEquals(30, PersianDate.jalaliMonthLength(1400, 7));
        assertEquals(29, PersianDate.jalaliMonthLength(1400, 12));
        assertEquals(30, PersianDate.jalaliMonthLength(1399, 12));
    }

    @Test
    public void setDateTakesGregorianAndShowsJalali() {
        PersianDate date = new PersianDate();
        // The getters keep the Gregorian values given to setDate, while both string forms show the
        // Jalali date zero-padded as year-month-day.
        date.setDate(1990, 7, 15);
        assertEquals("1369-04-24", date.getDateString());
        assertEquals("1369-04-24", date.format());
        assertEquals(1990, date.getYear());
        assertEquals(7, date.getMonth());
        assertEquals(15, date.getDay());
    }
}
