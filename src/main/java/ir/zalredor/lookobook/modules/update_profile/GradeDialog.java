/*
 * Shows a spinner of grade labels supplied by the caller, optionally preselecting a starting row.
 * On submit it passes the current label and its position to the abstract onGradeSelected. The
 * spinner listener keeps selectedGrade and selectedGradeIndex up to date, so onClick only forwards
 * them and dismisses.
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

public abstract class GradeDialog extends Dialog implements View.OnClickListener {

    private boolean cancelable = true;
    private String[] grades;
    /**
     * Decimal string of the starting row. "0" leaves the spinner on its default first row; any
     * other value is parsed and selected.
     */
    private String initialGradeIndex;
    private String selectedGrade;
    /**
     * The spinner position of the chosen grade, counted from 0 for the first label in grades.
     */
    private int selectedGradeIndex;

    public GradeDialog(Context context, String[] grades, String selectedGradeIndex) {
        super(context, R.style.LightDialogTheme);
        this.grades = grades;
        this.initialGradeIndex = selectedGradeIndex;
    }

    public abstract void onGradeSelected(String gradeName, int gradeIndex);

    @Override
    public void onBackPressed() {
        if (cancelable) {
            this.dismiss();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.update_profile_submit_grade_btn:
                // Forwards the label and position last stored by the spinner listener.
                this.onGradeSelected(selectedGrade, selectedGradeIndex);
                this.dismiss();
                break;

            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_grade);

        this.setCanceledOnTouchOutside(cancelable);

        IranSansButton btnSubmitGrade = (IranSansButton) findViewById(R.id.update_profile_submit_grade_btn);
        btnSubmitGrade.setOnClickListener(this);

        final ArrayAdapter<String> gradeAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.row_spn, grades);
        gradeAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        Spinner spnGrade = (Spinner) findViewById(R.id.spinner_grade);
        spnGrade.setAdapter(gradeAdapter);
        // Example: "3" selects the fourth grade, while "0" skips the parse and the explicit
        // selection.
        if (!initialGradeIndex.equals("0")) {
            spnGrade.setSelection((Integer.valueOf(initialGradeIndex)));
        }

        // handle changes of grade selection
        spnGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedGrade = gradeAdapter.getItem(i);
                // The index sent to the caller is the raw spinner position, so it lines up with
                // the order of the grades array.
                selectedGradeIndex = i;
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
