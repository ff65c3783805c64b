/*
 * Checks a phone number by means of a 4-digit code. The screen shows which number the code was
 * sent to, may prefill the code from the launching intent, and runs a 60-second countdown before
 * the resend link appears. Submitting passes the stored mobile number and the typed code to
 * ActivateCodeTask; it parses the reply as JSON, saves the returned key as the account token and
 * starts MainActivity as a new task. Resending calls the server, restarts the countdown and toasts
 * the server's reply. onCreate reads the number from SettingsStore before initViews, which puts it
 * in the prompt.
 */
package ir.zalredor.lookobook.modules.activation;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Activation;
import ir.zalredor.lookobook.model.ActivationResponse;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.register.RegisterActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class ActivationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only one timer at a time: startResendTimer cancels the old one before replacing it, and
     * onDestroy cancels it too.
     */
    private CountDownTimer countDownTimer;
    private IranSansEditText codeEdit;
    private IranSansTextView resendTimerText, resendCodeText, phoneText;

    private SettingsStore prefs;
    /**
     * mobileNumber is null when no MOBILE value is stored; code is set by submitCode just before
     * ActivateCodeTask reads it.
     */
    private String mobileNumber, code;

    private void initViews() {
        codeEdit = (IranSansEditText) findViewById(R.id.activation_edt_code);
        resendTimerText = (IranSansTextView) findViewById(R.id.activation_txt_resend_timer);
        resendCodeText = (IranSansTextView) findViewById(R.id.activation_txt_resend_code);
        phoneText = (IranSansTextView) findViewById(R.id.activation_txt_phone);
        // String concatenation prints null as the text "null", so the prompt shows that word if no
        // number is stored.
        phoneText.setText("کد فعال سازی به شماره " + mobileNumber + " ارسال شد.");

        resendCodeText.setOnClickListener(this);
        findViewById(R.id.activation_btn_submit).setOnClickListener(this);
        findViewById(R.id.activation_txt_support).setOnClickListener(this);
        findViewById(R.id.activation_txt_wrong_number).setOnClickListener(this);
        findViewById(R.id.activation_txt_back).setOnClickListener(this);
    }

    private void startResendTimer() {
        // Cancelling first stops an older timer from writing to the same text views as the new
        // one.
        if (countDownTimer != null) countDownTimer.cancel();
        resendCodeText.setVisibility(View.GONE);
        // Text shown before the first tick arrives.
        resendTimerText.setText("60 ثانیه تا ارسال مجدد کد");
        resendTimerText.setVisibility(View.VISIBLE);
        // 60,000 ms in total, with a tick every 1,000 ms.
        countDownTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the remaining time; for example, 45,300 ms left shows
                // 45.
                resendTimerText.setText((millisUntilFinished / 1000) + " ثانیه تا ارسال مجدد کد");
            }

            @Override
            public void onFinish() {
                resendTimerText.setVisibility(View.GONE);
                resendCodeText.setVisibility(View.VISIBLE);
            }

        }.start();
    }

    /**
     * Submits the activation code to server.
     */
    public void submitCode() {
        // Only the length is checked, so any four characters are accepted and sent as typed.
        if (codeEdit.length() != 4)
            Toast.makeText(getApplicationContext(),
                    "کد 4 رقمی را وارد کنید.", Toast.LENGTH_LONG)
                    .show();
        else {
            // Stored in a field because ActivateCodeTask copies it into the request in
            // onPreExecute.
            code = codeEdit.getText().toString();
            new ActivateCodeTask().execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activation_txt_resend_code:
                new ResendCodeTask().execute();
                break;
            case R.id.activation_btn_submit:
                submitCode();
                break;
            case R.id.activation_txt_support:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("WEB_DIALOG_URL", "https://www.app.example/support/");
                intent.putExtra("NOVEL_TITLE", "پشتیبانی اپ نمونه");
                startActivity(intent);
                break;
            case R.id.activation_txt_wrong_number:
                // Writes 0 under LAST_REGISTER_TIME before returning to registration; finish()
                // removes this screen from the back stack.
                prefs.putLong("LAST_REGISTER_TIME", 0L);
                Intent intent2 = new Intent(this, RegisterActivity.class);
                startActivity(intent2);
                finish();
                break;
            case R.id.activation_txt_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        prefs = new SettingsStore(this);
        // null is the fallback when nothing is stored under MOBILE.
        mobileNumber = prefs.getString("MOBILE", null);

        initViews();

        String autoFillCode = getIntent().getStringExtra("CODE");
        // A prefill code is used only if it has exactly four characters; otherwise the field stays
        // as it was.
        if (autoFillCode != null && autoFillCode.length() == 4)
            codeEdit.setText(autoFillCode);

        // Runs on every create, so a recreated activity starts a fresh 60-second countdown.
        startResendTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from reaching views after the activity is destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    /**
     * Submits the activation code to server.
     */
    private class ActivateCodeTask extends AsyncTask<Object, Object, String> {
        private Activation activation;
        private ApiClient2 service;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(ActivationActivity.this);
            loadingDialog.show();
            service = new ApiClient2();
            // The presenter is not kept in a field. Its error hook dismisses the loading dialog
            // and returns true. Its retry starts a new task, because an AsyncTask instance can be
            // executed only once.
            new BasePresenter(service, ActivationActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new ActivateCodeTask().execute();
                }

                @Override
                public void exit() {
                }
            };

            // The request is built on the UI thread from the current fields, before the background
            // work begins.
            activation = new Activation();
            activation.setMobile(mobileNumber);
            activation.setCode(code);
        }

        @Override
        protected String doInBackground(Object[] params) {
            // Returns the server's reply as a raw string, which onPostExecute parses as JSON.
            return service.activate(activation);
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            ActivationResponse response = new Gson()
                    .fromJson(jsonResponse, ActivationResponse.class);
            // The api key from the reply is stored as the account token before the main screen
            // opens.
            AccountStore.saveToken(getApplicationContext(), response.getApi_key());
            loadingDialog.dismiss();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the current task, so back from the main
            // screen does not return to activation; CLEAR_TASK has no effect without NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Asks the server to send the activation code again.
     */
    private class ResendCodeTask extends AsyncTask<Object, Object, String> {
        /**
         * Does not use the code field; only mobileNumber is sent.
         */
        private ApiClient2 service;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(ActivationActivity.this);
            loadingDialog.show();
            service = new ApiClient2();
            new BasePresenter(service, ActivationActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new ResendCodeTask().execute();
                }

                @Override
                public void exit() {
                }
            };
        }

        @Override
        protected String doInBackground(Object[] params) {
            return service.resendCode(mobileNumber);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);

            // Restarting the timer hides the resend link again, and startResendTimer cancels the
            // previous timer first.
            startResendTimer();

            loadingDialog.dismiss();
            // The server's reply string is shown to the user unchanged.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }
}
