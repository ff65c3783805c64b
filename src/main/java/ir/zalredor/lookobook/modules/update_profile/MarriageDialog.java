/*
 * Shows a spinner of marriage status labels supplied by the caller and preselects the row given as
 * a numeric string. On submit it passes the current label and a code to the abstract
 * onMarriageSelected. The code is simply the spinner position written as a string, so the order of
 * statuses fixes which code each label gets.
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

public abstract class MarriageDialog extends Dialog implements View.OnClickListener {

    private boolean cancelable = true;
    String selectedStatus;
    String selectedStatusCode;

    String[] statuses;
    /**
     * The starting row as a decimal string, parsed with Integer.valueOf in onCreate; text that is
     * not a number throws NumberFormatException.
     */
    String initialStatusIndex;

    public MarriageDialog(Context context, String[] statuses, String marriage) {
        super(context, R.style.LightDialogTheme);
        this.statuses = statuses;
        this.initialStatusIndex = marriage;
    }

    /**
     * Callback that is called when marriage status is selected
     */
    public abstract void onMarriageSelected(String status, String statusCode);

    @Override
    public void onBackPressed() {
        if (cancelable) {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.update_profile_submit_marriage_btn:
                // Forwards the label and code last stored by the spinner listener.
                this.onMarriageSelected(selectedStatus, selectedStatusCode);
                this.dismiss();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_marriage);
        this.setCanceledOnTouchOutside(cancelable);

        IranSansButton btnSubmitMarriage = (IranSansButton) findViewById(R.id.update_profile_submit_marriage_btn);
        btnSubmitMarriage.setOnClickListener(this);

        final ArrayAdapter<String> statusAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.row_spn, statuses);
        statusAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        Spinner spnStatus = (Spinner) findViewById(R.id.spinner_marriage);
        spnStatus.setAdapter(statusAdapter);
        // Example: "1" selects the second status, whose code will then be "1".
        spnStatus.setSelection((Integer.valueOf(initialStatusIndex)));

        // handle changes of marriage status selection
        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedStatus = statusAdapter.getItem(i);
                // Example: the first status gives code "0" and the third gives "2".
                selectedStatusCode = String.valueOf(i);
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
