/*
 * Converts between Gregorian and Jalali dates by turning each into one count of days since 1
 * January of year 1 and reading the other calendar back from that count. setDate stores the
 * Gregorian parts and at once derives the Jalali ones through toJalali, so both triples always
 * describe the same day; the fields change nowhere else. toGregorian runs the reverse path, and
 * jalaliMonthLength serves the picker's day wheel. All the helpers are static and share the two
 * tables and JALALI_OFFSET.
 */
package ir.zalredor.lookobook.lib.persian_date_picker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A day held in both calendars.
 *
 * <p>setDate takes the Gregorian year, month and day, and getYear, getMonth and getDay give them
 * back: the Gregorian parts are what the app stores and sends (birth_no is "yyyy-MM-dd" in
 * Gregorian). getDateString and format give the same day in the Jalali (Persian solar) calendar as
 * "yyyy-mm-dd" with Latin digits, e.g. 1990-07-15 reads "1369-04-24"; that text is only shown.
 * PersianDatePicker shows and picks the Jalali day and hands back a PersianDate in this form.
 *
 * <p>The conversion is arithmetic: a Jalali year is leap when its remainder by 33 is one of 1, 5,
 * 9, 13, 17, 22, 26 or 30, and 1 Farvardin 1300 fell on 21 March 1921. That 33-year rule matches
 * the official (astronomical) calendar for about the years 1180 to 1630, which covers 1300-1500.
 */
public class PersianDate {

    /**
     * Days in a common year before the first of each month, indexed by month - 1; a month outside
     * 1-12 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] GREGORIAN_DAYS_BEFORE_MONTH =
            {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * Eight leap years in each 33-year cycle. Static fields are initialised in textual order, so
     * both tables must stay above JALALI_OFFSET, whose initialiser already calls the helpers that
     * read them.
     */
    private static final int[] JALALI_LEAP_REMAINDERS = {1, 5, 9, 13, 17, 22, 26, 30};

    /**
     * Added to the day count of a Jalali new year to put it on the Gregorian day count.
     */
    private static final int JALALI_OFFSET =
            gregorianDayNumber(1921, 3, 21) - (365 * 1300 + jalaliLeapYearsBefore(1300));

    /**
     * Gregorian parts, exactly as given to setDate.
     */
    private int year, month, day;
    /**
     * Derived from the Gregorian parts in setDate; they have no setter of their own.
     */
    private int jalaliYear, jalaliMonth, jalaliDay;

    /**
     * Today, by the device's clock and time zone.
     */
    public PersianDate() {
        Calendar today = new GregorianCalendar();
        // Calendar.MONTH counts from 0, hence the + 1.
        setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Sets the day from its Gregorian parts (month 1-12), which must form a real date.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        // The conversion runs here, once, so the getters and getDateString only read fields.
        int[] jalali = toJalali(year, month, day);
        jalaliYear = jalali[0];
        jalaliMonth = jalali[1];
        jalaliDay = jalali[2];
    }

    /**
     * Gregorian year.
     */
    public int getYear() {
        return year;
    }

    /**
     * Gregorian month, 1-12.
     */
    public int getMonth() {
        return month;
    }

    /**
     * Gregorian day of the month.
     */
    public int getDay() {
        return day;
    }

    /**
     * The Jalali date as "yyyy-mm-dd", zero padded, e.g. "1369-04-24".
     */
    public String getDateString() {
        // Locale.US keeps the digits Latin even where the device locale would print Persian
        // digits.
        return String.format(Locale.US, "%04d-%02d-%02d", jalaliYear, jalaliMonth, jalaliDay);
    }

    /**
     * The Jalali date for display; the same text as getDateString, so a date reads alike whether
     * it was loaded or just picked.
     */
    public String format() {
        return getDateString();
    }

    /**
     * Jalali {year, month, day} of a Gregorian date.
     */
    public static int[] toJalali(int gy, int gm, int gd) {
        int dayNumber = gregorianDayNumber(gy, gm, gd);
        // A Jalali year starts in March, so a date from Nowruz onward is in year gy - 621 and an
        // earlier one in the year before; 1 January 1990 falls before 1 Farvardin 1369 and becomes
        // 1368.
        int jy = gy - 621;
        if (dayNumber < jalaliNewYear(jy)) {
            jy--;
        }
        // 0-based day within the Jalali year.
        int dayOfYear = dayNumber - jalaliNewYear(jy);
        int jm, jd;
        // The first six months have 31 days each, 6 × 31 = 186, and the rest have 30. For 15 July
        // 1990, dayOfYear is 116, so jm = 116 / 31 + 1 = 4 and jd = 116 % 31 + 1 = 24.
        if (dayOfYear < 186) {
            jm = dayOfYear / 31 + 1;
            jd = dayOfYear % 31 + 1;
        } else {
            dayOfYear -= 186;
            jm = dayOfYear / 30 + 7;
            jd = dayOfYear % 30 + 1;
        }
        return new int[]{jy, jm, jd};
    }

    /**
     * Gregorian {year, month, day} of a Jalali date.
     */
    public static int[] toGregorian(int jy, int jm, int jd) {
        // Inverse of the split in toJalali: for 1369-04-24 this gives 3 × 31 = 93, and new year +
        // 93 + 24 - 1 lands on 15 July 1990.
        int dayOfYear = jm <= 7 ? (jm - 1) * 31 : 186 + (jm - 7) * 30;
        int dayNumber = jalaliNewYear(jy) + dayOfYear + jd - 1;

        // 146097 days make 400 Gregorian years, so this is a first guess at the year, formed in
        // long; the two loops then move it to the year whose 1 January is on or before the day.
        int gy = (int) ((long) dayNumber * 400 / 146097) + 1;
        while (gregorianDayNumber(gy, 1, 1) > dayNumber) {
            gy--;
        }
        while (gregorianDayNumber(gy + 1, 1, 1) <= dayNumber) {
            gy++;
        }
        // Walks back from December to the last month that starts on or before the day.
        int gm = 12;
        while (gregorianDayNumber(gy, gm, 1) > dayNumber) {
            gm--;
        }
        int gd = dayNumber - gregorianDayNumber(gy, gm, 1) + 1;
        return new int[]{gy, gm, gd};
    }

    public static boolean isJalaliLeapYear(int jy) {
        // floorMod keeps the remainder in 0-32 for negative years as well.
        int remainder = Math.floorMod(jy, 33);
        for (int leap : JALALI_LEAP_REMAINDERS) {
            if (leap == remainder) {
                return true;
            }
        }
        return false;
    }

    /**
     * Days in a Jalali month: 31 for months 1-6, 30 for 7-11, and 29 for Esfand (30 in a leap
     * year).
     */
    public static int jalaliMonthLength(int jy, int jm) {
        if (jm <= 6) {
            return 31;
        }
        if (jm <= 11) {
            return 30;
        }
        return isJalaliLeapYear(jy) ? 30 : 29;
    }

    /**
     * Days from 1 January of year 1 (proleptic Gregorian) to the given date.
     */
    private static int gregorianDayNumber(int gy, int gm, int gd) {
        int y = gy - 1;
        // Days in the years before gy: 365 each, plus the leap days from the 4, 100 and 400 rules;
        // gregorianDayNumber(1, 1, 1) is 0.
        int days = 365 * y + Math.floorDiv(y, 4) - Math.floorDiv(y, 100) + Math.floorDiv(y, 400);
        days += GREGORIAN_DAYS_BEFORE_MONTH[gm - 1];
        // The leap day counts only for dates after February.
        if (gm > 2 && isGregorianLeapYear(gy)) {
            days++;
        }
        return days + gd - 1;
    }

    private static boolean isGregorianLeapYear(int gy) {
        return (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
    }

    /**
     * Gregorian day number of 1 Farvardin of a Jalali year.
     */
    private static int jalaliNewYear(int jy) {
        // Each leap year before jy adds one day, so the next new year comes 366 days later exactly
        // when jy is leap; that is what gives Esfand its 30th day.
        return 365 * jy + jalaliLeapYearsBefore(jy) + JALALI_OFFSET;
    }

    /**
     * How many leap years lie in [0, jy) under the 33-year rule.
     */
    private static int jalaliLeapYearsBefore(int jy) {
        // Whole 33-year cycles hold 8 leap years each, and the loop counts the leap remainders
        // below the partial cycle's remainder. For 1369: 41 cycles give 328, and remainder 16 adds
        // 1, 5, 9 and 13, so 332.
        int count = 8 * Math.floorDiv(jy, 33);
        int remainder = Math.floorMod(jy, 33);
        for (int leap : JALALI_LEAP_REMAINDERS) {
            if (leap < remainder) {
                count++;
            }
        }
        return count;
    }
}
