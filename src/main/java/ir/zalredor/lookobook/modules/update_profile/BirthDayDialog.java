/*
 * Shows a Persian calendar date picker for a birth date and reports the choice through the
 * abstract onDateSelected, which subclasses implement. onCreate seeds the picker from the array
 * given to the constructor. A click on the save or not-set button writes year, month and day into
 * that same array, then calls onDateSelected and dismisses. A zero year means no date, both when
 * seeding and when clearing.
 */
package ir.zalredor.lookobook.modules.update_profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.lib.persian_date_picker.PersianDate;
import ir.zalredor.lookobook.lib.persian_date_picker.PersianDatePicker;
import ir.zalredor.lookobook.widgets.IranSansButton;

public abstract class BirthDayDialog extends Dialog implements View.OnClickListener {

    private String selectedDateText;
    PersianDatePicker datePicker;
    PersianDate selectedDate;
    /**
     * The constructor replaces this initial array with the caller's, so onClick writes into the
     * caller's own array and the caller sees the new values.
     */
    int[] birthDate = new int[3];

    /**
     * Controls both back-button and outside-touch dismissal. setCancelable only stores the flag,
     * and onCreate reads it once for setCanceledOnTouchOutside, so the outside-touch part follows
     * only a value set before the dialog is first shown.
     */
    private boolean cancelable = true;

    public BirthDayDialog(Context context, int[] birthDate) {
        super(context, R.style.LightDialogTheme);
        this.birthDate = birthDate;
    }

    public abstract void onDateSelected(String dateText, int[] date);

    @Override
    public void onBackPressed() {
        if (cancelable) {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        // Only the two buttons reach the callback; any other view id returns before onDateSelected
        // and dismiss.
        switch (view.getId()) {
            case R.id.birth_day_save:
                selectedDate = datePicker.getDisplayPersianDate();
                selectedDateText = selectedDate.getDateString();
                // The values come from the date the picker shows at the moment of the click, not
                // from selectedDate as seeded in onCreate.
                birthDate[0] = selectedDate.getYear();
                birthDate[1] = selectedDate.getMonth();
                birthDate[2] = selectedDate.getDay();
                break;

            case R.id.birth_day_notset:
                // Not-set is reported as a zero date in both the text and the array, matching the
                // zero year that onCreate treats as no stored date.
                selectedDateText = "0000-00-00";
                birthDate[0] = 0;
                birthDate[1] = 0;
                birthDate[2] = 0;
                break;

            default:
                return;
        }

        this.onDateSelected(selectedDateText, birthDate);
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_persian_calendar);
        this.setCanceledOnTouchOutside(cancelable);

        selectedDate = new PersianDate();
        // Without a stored year the picker keeps whatever date a new PersianDate starts with.
        if (birthDate != null && birthDate[0] != 0) {
            selectedDate.setDate(birthDate[0], birthDate[1], birthDate[2]);
        }

        IranSansButton btnBirthDaySet = (IranSansButton) findViewById(R.id.birth_day_save);
        IranSansButton btnBirthDayNotSet = (IranSansButton) findViewById(R.id.birth_day_notset);

        btnBirthDaySet.setOnClickListener(this);
        btnBirthDayNotSet.setOnClickListener(this);

        datePicker = (PersianDatePicker) findViewById(R.id.update_profile_pdp);
        datePicker.setDisplayPersianDate(selectedDate);
    }

    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
    }
}
