/*
 * Lets the user report a post with a written description. Submit starts SubmitPostReportTask only
 * when the text field is non-empty, and exit simply closes the dialog. The task reads the
 * description on the UI thread, sends it with the post id, toasts the returned message and then
 * closes the dialog.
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
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

public class ReportPostDialog extends Dialog implements View.OnClickListener {

    private Post post;
    private IranSansEditText descriptionInput;
    private Activity ownerActivity;

    public ReportPostDialog(Activity ownerActivity, Post post) {
        super(ownerActivity, R.style.LightDialogTheme);
        this.ownerActivity = ownerActivity;
        this.post = post;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_post_btn_submit:
                // An empty field does nothing at all, with no message. Any character, even a
                // space, lets the submit go through.
                if (descriptionInput.length() > 0) {
                    new SubmitPostReportTask().execute();
                }
                break;
            case R.id.report_post_btn_exit:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report_post);
        descriptionInput = findViewById(R.id.report_post_edt_description);
        findViewById(R.id.report_post_btn_submit).setOnClickListener(this);
        findViewById(R.id.report_post_btn_exit).setOnClickListener(this);
    }

    /**
     * Runs the report request with a progress dialog shown until it finishes or its error hook
     * runs.
     */
    private class SubmitPostReportTask extends AsyncTask<Object, Void, String> {

        private CircularProgressDialog progressDialog;
        private ApiClient2 api;
        private String description;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ownerActivity);
            progressDialog.show();
            // The text is copied here because onPreExecute runs on the UI thread, and
            // doInBackground must not touch the view.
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
                    // A retry builds a new task, which reads the field's text again when it
                    // starts.
                    new SubmitPostReportTask().execute();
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
            return api.reportPost(post.getId(), description);
        }

        /**
         * Closes the progress dialog and shows the server's reply as a toast. The final dismiss
         * closes the enclosing report dialog, since AsyncTask has no dismiss of its own.
         */
        private void onReportSubmitted(String data) {
            super.onPostExecute(data);
            progressDialog.dismiss();
            Toast.makeText(getContext(), data, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
}
