/*
 * Lets the user report another user's profile with a written description, keyed only by the user
 * id given to the constructor. Submit starts SubmitProfileReportTask only when the text field has
 * content, and exit closes the dialog. The task captures the text on the UI thread, sends it with
 * the user id in the background, toasts the returned message and then closes the dialog.
 */
package ir.zalredor.lookobook.modules.profile;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

public class ReportProfileDialog extends Dialog implements View.OnClickListener {

    private IranSansEditText descriptionInput;
    private Activity ownerActivity;
    /**
     * Id of the reported user, passed straight to the report call. ProfileOptionsDialog supplies
     * it from the viewed profile.
     */
    private int userId;

    public ReportProfileDialog(Activity ownerActivity, int userId) {
        super(ownerActivity, R.style.LightDialogTheme);
        this.ownerActivity = ownerActivity;
        this.userId = userId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_profile_btn_submit:
                // With an empty description the tap is ignored silently. Whitespace alone still
                // counts as input.
                if (descriptionInput.length() > 0) {
                    new SubmitProfileReportTask().execute();
                }
                break;
            case R.id.report_profile_btn_exit:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_profile);
        descriptionInput = findViewById(R.id.report_profile_edt_description);
        findViewById(R.id.report_profile_btn_submit).setOnClickListener(this);
        findViewById(R.id.report_profile_btn_exit).setOnClickListener(this);
    }

    /**
     * Submits the profile report behind a progress dialog. The presenter's error hook hides that
     * dialog, and its retry starts a new task.
     */
    private class SubmitProfileReportTask extends AsyncTask<Object, Void, String> {

        private CircularProgressDialog progressDialog;
        private ApiClient2 api;
        private String description;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ownerActivity);
            progressDialog.show();
            // The description is read before the background step, because views may only be
            // accessed from the UI thread.
            description = descriptionInput.getText().toString();
            api = new ApiClient2();
            new BasePresenter(api, ownerActivity, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SubmitProfileReportTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected String doInBackground(Object... voids) {
            return submitReport(voids);
        }

        @Override
        protected void onPostExecute(String data) {
            onReportSubmitted(data);
        }

        private String submitReport(Object... voids) {
            return api.reportProfile(userId, description);
        }

        /**
         * The progress dialog is closed and the reply is toasted. Then the enclosing report dialog
         * is dismissed, because the inner task has no dismiss method.
         */
        private void onReportSubmitted(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();
            Toast.makeText(getContext(), data, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
