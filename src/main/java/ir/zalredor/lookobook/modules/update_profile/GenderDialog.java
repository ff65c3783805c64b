/*
 * Shows a spinner of gender labels supplied by the caller and preselects the row given as a
 * numeric string. On submit it passes the current label and a short code to the abstract
 * onGenderSelected. The spinner listener keeps selectedGenderName and selectedGenderCode up to
 * date, so onClick only forwards them and dismisses.
 */
package ir.zalredor.lookobook.modules.update_profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.widgets.IranSansButton;

public abstract class GenderDialog extends Dialog implements View.OnClickListener {

    /**
     * Read once in onCreate for outside-touch cancelling and on every back press; setCancelable
     * only stores it.
     */
    private boolean cancelable = true;
    String selectedGenderName;
    String selectedGenderCode;

    String[] genders;
    /**
     * The starting row as a decimal string. onCreate parses it with Integer.valueOf, so text that
     * is not a number throws NumberFormatException there.
     */
    String initialGenderIndex;

    public GenderDialog(Context context, String[] genders, String gender) {
        super(context, R.style.LightDialogTheme);
        this.genders = genders;
        this.initialGenderIndex = gender;
    }

    /**
     * Callback that is called when gender is selected
     */
    public abstract void onGenderSelected(String gender, String gender_code);

    @Override
    public void onBackPressed() {
        if (cancelable) {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.update_profile_submit_gender_btn:
                // Forwards the values last stored by the spinner listener, not a fresh read of the
                // spinner.
                this.onGenderSelected(selectedGenderName, selectedGenderCode);
                this.dismiss();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gender);

        this.setCanceledOnTouchOutside(cancelable);

        IranSansButton btnSubmitGender = (IranSansButton) findViewById(R.id.update_profile_submit_gender_btn);

        btnSubmitGender.setOnClickListener(this);

        final ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.row_spn, genders);
        genderAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        Spinner spnGender = (Spinner) findViewById(R.id.spinner_gender);
        spnGender.setAdapter(genderAdapter);
        // Example: a constructor argument of "2" selects the third label in genders.
        spnGender.setSelection((Integer.valueOf(initialGenderIndex)));

        // handle changes of gender selection
        spnGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The name is taken from the adapter, so it is the label text the caller supplied
                // at that position.
                selectedGenderName = genderAdapter.getItem(i);
                // Codes follow spinner position: 0 gives "ns", 1 gives "f" and 2 gives "m". Any
                // other position updates the name but keeps the previous code, so the labels in
                // genders must be ordered to match these codes.
                switch (i) {
                    case 0:
                        selectedGenderCode = "ns";
                        break;
                    case 1:
                        selectedGenderCode = "f";
                        break;
                    case 2:
                        selectedGenderCode = "m";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }
    @Override
    public void setCancelable(boolean flag) {
        this.cancelable = flag;
    }
}
