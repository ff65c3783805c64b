/*
 * Collects an authorship request from six text fields, joins them into one labeled text and sends
 * it with SubmitTask. onClick checks that the summary is not empty, builds requestText and starts
 * the task. The task shows a progress dialog and sends the text in the background. It then shows
 * the server's reply as a toast, returns RESULT_OK to the caller and closes.
 */
package ir.zalredor.lookobook.modules.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

public class RequestAuthorshipActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansEditText nameInput;
    private IranSansEditText telegramInput;
    private IranSansEditText forumsInput;
    private IranSansEditText booksInput;
    private IranSansEditText summaryInput;
    private IranSansEditText textInput;

    /**
     * Must run after setContentView, since the lookups search the activity_request_authorship
     * layout. Only the back and submit views get click handling.
     */
    private void initViews() {

        nameInput = (IranSansEditText) findViewById(R.id.request_authorship_edt_name);
        telegramInput = (IranSansEditText) findViewById(R.id.request_authorship_edt_telegram_id);
        forumsInput = (IranSansEditText) findViewById(R.id.request_authorship_edt_forums);
        booksInput = (IranSansEditText) findViewById(R.id.request_authorship_edt_books);
        summaryInput = (IranSansEditText) findViewById(R.id.request_authorship_edt_summary);
        textInput = (IranSansEditText) findViewById(R.id.request_authorship_edt_text);

        findViewById(R.id.request_authorship_txt_back).setOnClickListener(this);
        findViewById(R.id.request_authorship_btn_submit).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.request_authorship_txt_back:

                finish();

                break;
            case R.id.request_authorship_btn_submit:

                // The summary is the only required field. Empty optional fields still go into the
                // text, each with just its label.
                if (summaryInput.length() <= 0) {

                    Toast.makeText(RequestAuthorshipActivity.this, "خلاصه ای از داستانی که میخواهید شروع کنید را وارد کنید", Toast.LENGTH_LONG).show();

                    return;
                }

                // Each part is a label line, then the field's text, then a blank line, in a fixed
                // order. With every optional field empty the text still carries all six labels.
                requestText = "نام:\n" + nameInput.getText().toString() + "\n\n" +
                        "تلگرام شخصی:\n" + telegramInput.getText().toString() + "\n\n" +
                        "انجمن یا سیستم ها:\n" + forumsInput.getText().toString() + "\n\n" +
                        "عناوین منتشر شده:\n" + booksInput.getText().toString() + "\n\n" +
                        "خلاصه ای از داستان:\n" + summaryInput.getText().toString() + "\n\n" +
                        "توضیحات بیشتر:\n" + textInput.getText().toString() + "\n\n";

                new SubmitTask().execute();

                break;
        }

    }

    /**
     * Written by onClick just before the task starts and read by SubmitTask in the background. A
     * retry reads it again, so the same text is sent.
     */
    private String requestText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_authorship);

        initViews();
    }

    /**
     * Raw AsyncTask. sendRequest runs in the background through doInBackground, and onPostExecute
     * casts its string result back for onSubmitResponse.
     */
    private class SubmitTask extends AsyncTask {

        private ApiClient2 apiClient;

        private CircularProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new CircularProgressDialog(RequestAuthorshipActivity.this);
            dialog.show();

            apiClient = new ApiClient2();

            // error handling for the request: close the dialog on error, start a new task on retry
            new BasePresenter(apiClient, RequestAuthorshipActivity.this, this) {

                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SubmitTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        protected String sendRequest(Object... params) {
            return apiClient.requestAuthorship(requestText);
        }

        /**
         * Runs on the main thread. The response string itself is shown to the user. Then RESULT_OK
         * with an empty Intent goes back to the opening activity before this screen closes.
         */
        protected void onSubmitResponse(String response) {
            super.onPostExecute(response);

            dialog.dismiss();

            Toast.makeText(RequestAuthorshipActivity.this, response, Toast.LENGTH_LONG).show();

            setResult(RESULT_OK, new Intent());

            finish();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return sendRequest(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSubmitResponse((String) result);
        }

    }
}
