/*
 * Resets a forgotten password in two steps driven by one submit button. While codeRequested is
 * false, a click sends the mobile number to request a code; when that returns, RequestCodeTask
 * sets the flag, locks the mobile field and shows the code and password fields. Later clicks
 * validate the inputs and run ResetPasswordTask with the saved mobile, code and password. After a
 * reset result, the reset time and a per-day count are stored in SettingsStore, the returned
 * message is shown, and closing that dialog opens the login screen.
 */
package ir.zalredor.lookobook.modules.forget_password;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.ForgetPassword;
import ir.zalredor.lookobook.modules.login.LoginActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.Calendar;

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansEditText mobileInput, codeInput, passwordInput, repeatPasswordInput;
    private IranSansButton submitButton;

    /**
     * Copied from the inputs on the UI thread before a task starts, and read by the tasks as their
     * request data.
     */
    private String mobile;
    private String code;
    private String password;

    /**
     * Only ever set to true, so once a code has been requested every later submit click goes to
     * validateAndSubmit.
     */
    private boolean codeRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);

        bindViews();
    }

    private void bindViews() {
        mobileInput = (IranSansEditText) findViewById(R.id.forget_password_edt_mobile);
        codeInput = (IranSansEditText) findViewById(R.id.forget_password_edt_code);
        passwordInput = (IranSansEditText) findViewById(R.id.forget_password_edt_password);
        repeatPasswordInput = (IranSansEditText) findViewById(R.id.forget_password_edt_password_repeat);

        submitButton = (IranSansButton) findViewById(R.id.forget_password_btn_submit);
        submitButton.setOnClickListener(this);
        findViewById(R.id.forget_password_txt_back).setOnClickListener(this);
        findViewById(R.id.forget_password_txt_support).setOnClickListener(this);
    }

    /**
     * Checks run in order and the first failure shows its toast and stops: mobile not empty, code
     * exactly 4 characters, password at least 5 characters, repeat equal to password.
     */
    private void validateAndSubmit() {

        if (mobileInput.length() > 0) {
            if (codeInput.length() == 4) {

                // Example: a 4-character password fails this check, a 5-character one passes.
                if (passwordInput.length() > 4) {

                    if (passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString())) {
                        // Stored in fields because ResetPasswordTask.onPreExecute builds its
                        // request from them.
                        this.mobile = mobileInput.getText().toString();
                        this.code = codeInput.getText().toString();
                        this.password = passwordInput.getText().toString();

                        new ResetPasswordTask().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), "تکرار رمز عبور صحیح نمیباشد.", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getApplicationContext(), "رمز عبور حداقل باید 5 کاراکتر باشد.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "کد 4 رقمی را وارد کنید.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "شماره موبایل خود را بصورت کامل وارد کنید.", Toast.LENGTH_LONG).show();
        }
    }

    private void requestCode() {
        // Requires at least 10 characters; a 9-character number shows the toast and sends nothing.
        if (mobileInput.length() >= 10) {
            this.mobile = mobileInput.getText().toString();
            new RequestCodeTask().execute();
        } else {
            Toast.makeText(getApplicationContext(), "شماره موبایل خود را بصورت کامل وارد کنید.", Toast.LENGTH_LONG).show();
        }

    }

    private boolean isCodeRequested() {
        return this.codeRequested;
    }

    public void showPasswordFields() {
        // Disabled so the number re-read in validateAndSubmit stays the one the code was sent to.
        mobileInput.setEnabled(false);
        codeInput.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.VISIBLE);
        repeatPasswordInput.setVisibility(View.VISIBLE);

        submitButton.setText("تغییر رمز عبور");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_password_btn_submit:
                if (!isCodeRequested())
                    requestCode();
                else
                    validateAndSubmit();
                break;

            case R.id.forget_password_txt_back:
                finish();
                break;

            case R.id.forget_password_txt_support:
                // Opens the support page in WebViewActivity, passing the URL and a title as
                // extras.
                startActivity(new Intent(this, WebViewActivity.class).putExtra("WEB_DIALOG_URL", "https://www.novel-reader.example/support/").putExtra("NOVEL_TITLE", "پشتیبانی رمانخوان"));
                break;
        }
    }

    /**
     * Submits mobile, code and new password, then records the reset and shows the returned
     * message.
     */
    private class ResetPasswordTask extends AsyncTask {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;
        private ForgetPassword request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(ForgetPasswordActivity.this);
            loadingDialog.show();

            api = new ApiClient2();
            // Handles request errors, retries and exit for this task
            new BasePresenter(api, ForgetPasswordActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new ResetPasswordTask().execute();
                }

                @Override
                public void exit() {

                }
            };

            // Built on the UI thread from the activity fields before doInBackground runs.
            request = new ForgetPassword();
            request.setMobile(mobile);
            request.setCode(code);
            request.setPassword(password);
        }

        protected String runRequest(Object[] objects) {
            return api.submitPasswordReset(request);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);

            loadingDialog.dismiss();

            // Count how many password resets were made on the current day
            SettingsStore store = new SettingsStore(getApplicationContext());
            // 0 is both the default and the test for no earlier reset.
            long lastRequestTime = store.getLong("LAST_FORGET_PASSWORD_TIME", Long.valueOf(0));
            // Overwritten before the comparison below, which is why the earlier time is kept in
            // lastRequestTime.
            store.putLong("LAST_FORGET_PASSWORD_TIME", System.currentTimeMillis());

            // Example: previous reset earlier today with count 2 gives 3; a previous reset on
            // another calendar day, or none at all, sets the count to 1. Dates are compared with
            // Calendar in the default time zone.
            if (lastRequestTime != 0) {
                Calendar currentDate = Calendar.getInstance();
                Calendar lastRequestDate = Calendar.getInstance();
                lastRequestDate.setTimeInMillis(lastRequestTime);

                if (lastRequestDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) &&
                        lastRequestDate.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH) &&
                        lastRequestDate.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH)) {
                    int todayCount = store.getInt("TODAY_FORGET_PASSWORD_COUNT", 0);
                    store.putInt("TODAY_FORGET_PASSWORD_COUNT", ++todayCount);
                } else {
                    store.putInt("TODAY_FORGET_PASSWORD_COUNT", 1);
                }
            } else {
                store.putInt("TODAY_FORGET_PASSWORD_COUNT", 1);
            }

            // No title; the string returned by the reset request is the message.
            MessageDialog dialog = new MessageDialog(ForgetPasswordActivity.this, null, result);
            dialog.setNegativeButton("باشه", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    // The login screen opens only after the dialog's button is pressed, then this
                    // screen closes.
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                }
            });
            dialog.show();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runRequest(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    /**
     * Asks for a reset code for the saved mobile number and, on completion, switches the screen to
     * its second step.
     */
    private class RequestCodeTask extends AsyncTask {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(ForgetPasswordActivity.this);
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, ForgetPasswordActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    // A new instance is needed because an AsyncTask can execute only once.
                    new RequestCodeTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        protected String runRequest(Object[] objects) {
            // Runs on the background thread with the number saved by requestCode.
            return api.requestPasswordReset(mobile);
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);

            // Set on any completed request, whatever the returned string holds, so the next click
            // validates instead of requesting again.
            codeRequested = true;
            loadingDialog.dismiss();
            showPasswordFields();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return runRequest(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }
}
