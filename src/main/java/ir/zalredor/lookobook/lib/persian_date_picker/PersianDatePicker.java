/*
 * Holds the selection only in its three NumberPicker wheels and keeps no date field.
 * setDisplayPersianDate turns the Gregorian parts of a PersianDate into Jalali parts and sets the
 * wheels, and getDisplayPersianDate reads the wheels and converts back with
 * PersianDate.toGregorian. One listener, shared by the year and month wheels, resets the day
 * wheel's maximum, since those two wheels alone decide the month's length.
 */
package ir.zalredor.lookobook.lib.persian_date_picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A Jalali date picker: three wheels for year, month (by name) and day, built in code, so a layout
 * can declare it with no layout file of its own. The day wheel follows the month's length,
 * including Esfand's 30th day in leap years. Years run from 1300 to 1500; a date outside is shown
 * at the nearest end of that range. It starts on today.
 */
public class PersianDatePicker extends LinearLayout {

    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1500;

    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد",
            "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;

    public PersianDatePicker(Context context) {
        this(context, null);
    }

    public PersianDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // Added in this order, so the wheels run year, month, day from the layout's start side.
        yearPicker = addPicker(context, MIN_YEAR, MAX_YEAR);
        monthPicker = addPicker(context, 1, 12);
        // The month values stay 1-12, and the names change only what is drawn: value 1 shows the
        // first name, so the array must hold exactly 12 entries.
        monthPicker.setDisplayedValues(MONTH_NAMES);
        // Starts at the widest range; updateDayRange narrows it once a month is set.
        dayPicker = addPicker(context, 1, 31);

        NumberPicker.OnValueChangeListener lengthListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                updateDayRange();
            }
        };
        yearPicker.setOnValueChangedListener(lengthListener);
        monthPicker.setOnValueChangedListener(lengthListener);

        // Runs after the listeners are attached; setValue called from code does not fire them,
        // which is why setDisplayPersianDate narrows the day range itself.
        setDisplayPersianDate(new PersianDate());
    }

    /**
     * The picked day as a new PersianDate (its getYear, getMonth and getDay are Gregorian).
     */
    public PersianDate getDisplayPersianDate() {
        int[] gregorian = PersianDate.toGregorian(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
        // The no-argument constructor sets today, but setDate on the next line replaces all of it.
        PersianDate date = new PersianDate();
        date.setDate(gregorian[0], gregorian[1], gregorian[2]);
        return date;
    }

    /**
     * Turns the wheels to the given day. The date is read, not kept.
     */
    public void setDisplayPersianDate(PersianDate date) {
        int[] jalali = PersianDate.toJalali(date.getYear(), date.getMonth(), date.getDay());
        // Only the year is clamped; the month and the day are taken from the original date.
        yearPicker.setValue(Math.max(MIN_YEAR, Math.min(MAX_YEAR, jalali[0])));
        monthPicker.setValue(jalali[1]);
        // The range is narrowed before the day is set, so the day is checked against the month now
        // shown; a clamped non-leap year caps Esfand at 29.
        updateDayRange();
        dayPicker.setValue(jalali[2]);
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Values change only by scrolling, so no half-typed number is left behind.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Zero width with weight 1 shares the row equally among the three wheels.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * Limits the day wheel to the length of the chosen month; NumberPicker lowers a day past the
     * end to the last day.
     */
    private void updateDayRange() {
        dayPicker.setMaxValue(PersianDate.jalaliMonthLength(yearPicker.getValue(), monthPicker.getValue()));
    }
}
