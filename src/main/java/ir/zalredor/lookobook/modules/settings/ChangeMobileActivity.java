/*
 * Changes the account's mobile number in two steps on one screen, with the boolean codeSent
 * choosing the step. First, submit sends the typed number through RequestCodeTask; its
 * onPostExecute hides the number field, shows the code field, relabels the button and sets
 * codeSent. The next submit requires a 4-character code and runs VerifyCodeTask, which sends the
 * same number with the code, saves the number under "my_mobile", returns RESULT_OK and finishes.
 * The tasks take no parameters and read newMobile and code from activity fields written in
 * onClick.
 */
package ir.zalredor.lookobook.modules.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansEditText;

public class ChangeMobileActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansEditText newMobileInput, codeInput;
    private IranSansButton submitButton;
    /**
     * False until the code request has completed; it decides which branch the submit button runs.
     */
    private boolean codeSent;
    /**
     * Written on the main thread in onClick before each task starts and read by the tasks in the
     * background; newMobile from step one is reused in step two.
     */
    private String newMobile, code;

    private void initViews() {
        newMobileInput = (IranSansEditText) findViewById(R.id.change_mobile_edt_new);
        codeInput = (IranSansEditText) findViewById(R.id.change_mobile_edt_code);
        submitButton = (IranSansButton) findViewById(R.id.change_mobile_btn_submit);
        findViewById(R.id.change_mobile_txt_back).setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_mobile_btn_submit:
                String msg;
                // Step one accepts any non-empty text with no format check, e.g. a single
                // character still triggers a request.
                if (!codeSent) {
                    if (newMobileInput.length() > 0) {
                        newMobile = newMobileInput.getText().toString();
                        new RequestCodeTask().execute();
                        return;
                    }
                    msg = "شماره موبایل را وارد کنید.";
                } else {
                    // Exactly 4 characters pass; "123" or "12345" fall through to the toast.
                    if (codeInput.length() == 4) {
                        code = codeInput.getText().toString();
                        new VerifyCodeTask().execute();
                        return;
                    }
                    msg = "کد امنیتی 4 رقمی را وارد کنید.";
                }
                // Reached only when validation fails, because both successful branches return
                // early.
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            case R.id.change_mobile_txt_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile);
        initViews();
    }

    private class RequestCodeTask extends AsyncTask<Object, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Object[] params) {
            return api.changeMobileRequest(newMobile);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Hiding the number field keeps newMobile fixed for the verification step.
            newMobileInput.setVisibility(View.GONE);
            codeInput.setVisibility(View.VISIBLE);
            submitButton.setText("تغییر شماره موبایل");
            // Flipped only in onPostExecute, so the next submit click goes to the verify branch.
            codeSent = true;
            // Shows the text returned by the request call.
            Toast.makeText(ChangeMobileActivity.this, msg, Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ChangeMobileActivity.this);
            progressDialog.show();
            api = new ApiClient2();
            // shouldHandleError hides the spinner and returns true; retry reruns a fresh task with
            // the same newMobile, and exit does nothing.
            new BasePresenter(api, ChangeMobileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RequestCodeTask().execute();
                }

                @Override
                public void exit() {}
            };
        }
    }

    private class VerifyCodeTask extends AsyncTask<Object, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Object[] params) {
            // Sends both the number captured in step one and the code from step two.
            return api.changeMobileConfirm(newMobile, code);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            SettingsStore settings = new SettingsStore(getBaseContext());
            // Later reads of the "my_mobile" key return the confirmed number.
            settings.putString("my_mobile", newMobile);
            progressDialog.dismiss();
            Toast.makeText(ChangeMobileActivity.this, msg, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // The empty intent carries no extras; the caller only learns that the change
            // succeeded.
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ChangeMobileActivity.this);
            progressDialog.show();
            api = new ApiClient2();
            new BasePresenter(api, ChangeMobileActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new VerifyCodeTask().execute();
                }

                @Override
                public void exit() {}
            };
        }
    }
}
