/*
 * Signs a user in. Two text watchers remove disallowed trailing characters as the username and
 * password are typed. attemptLogin checks the lengths and copies both values into fields, and
 * LoginTask reads those fields in onPreExecute to build a Login with the Firebase token, which it
 * sends off the main thread. On success the returned API key is stored through AccountStore,
 * MainActivity starts and this screen finishes. The forgot-password, register, back and support
 * taps share one click handler, and forgot-password is also gated by two values read from
 * SettingsStore.
 */
package ir.zalredor.lookobook.modules.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Login;
import ir.zalredor.lookobook.model.LoginResponse;
import ir.zalredor.lookobook.modules.forget_password.ForgetPasswordActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.register.RegisterActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansEditText usernameInput;
    private IranSansEditText passwordInput;
    private String username;
    private String password;
    /**
     * Checks only the character just added at the end of the username. Replacing the text runs
     * this watcher again, so a paste such as "ab#$" is trimmed one character per call down to
     * "ab". Characters before the last one are not checked, so in "a#b" the "#" stays.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // only lowercase letters, digits and underscore are accepted; anything else is removed again
            if (s.length() > 0) {
                char last = s.charAt(s.length() - 1);
                if ((last < '0' || last > '9') &&
                        (last < 'a' || last > 'z') &&
                        last != '_') {

                    usernameInput.setText(s.toString().substring(0, s.length() - 1));
                    // Moves the cursor to the end of the shortened text so typing continues after
                    // the kept characters.
                    usernameInput.setSelection(usernameInput.length());

                    Toast.makeText(LoginActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
                }

            }

        }
    };
    /**
     * Applies the same last-character rule and repeated trimming to the password field, so
     * passwords are also limited to lowercase letters, digits and underscore.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // only lowercase letters, digits and underscore are accepted; anything else is removed again
            if (s.length() > 0) {
                char last = s.charAt(s.length() - 1);
                if ((last < '0' || last > '9') &&
                        (last < 'a' || last > 'z') &&
                        last != '_') {

                    passwordInput.setText(s.toString().substring(0, s.length() - 1));
                    passwordInput.setSelection(passwordInput.length());

                    Toast.makeText(LoginActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
                }

            }

        }
    };


    /**
     * Must run after setContentView in onCreate, because each lookup searches the inflated
     * activity_login layout. All five clickable views are routed to onClick below.
     */
    private void initViews() {

        usernameInput = (IranSansEditText) findViewById(R.id.login_edt_username);
        passwordInput = (IranSansEditText) findViewById(R.id.login_edt_password);

        usernameInput.addTextChangedListener(usernameWatcher);
        passwordInput.addTextChangedListener(passwordWatcher);

        findViewById(R.id.login_btn_submit).setOnClickListener(this);
        findViewById(R.id.login_txt_forget_password).setOnClickListener(this);
        findViewById(R.id.login_txt_register).setOnClickListener(this);
        findViewById(R.id.login_txt_back).setOnClickListener(this);
        findViewById(R.id.login_txt_support).setOnClickListener(this);

    }

    /**
     * Opens ForgetPasswordActivity and closes this screen only if both limits pass. Otherwise a
     * toast names the limit that blocked the request and the screen stays.
     */
    private void onForgetPasswordClick() {

        SettingsStore store = new SettingsStore(getApplicationContext());

        long lastForgetPasswordTime = store.getLong("LAST_FORGET_PASSWORD_TIME", 0L);

        // 1000 * 60 * 5 is 300000 ms, five minutes. With the default of 0 the difference is the
        // whole current epoch time, so a first request passes. A request stored 200000 ms ago
        // gives 200000, which is not above 300000, so it is refused.
        boolean smsAllowed = System.currentTimeMillis() - lastForgetPasswordTime > 1000 * 60 * 5;

        if (!smsAllowed) {

            Toast.makeText(getApplicationContext(), "برای تغییر رمز عبور ، باید از آخرین زمان تغییر رمز 5 دقیقه گذشته باشد.", Toast.LENGTH_LONG).show();

            return;
        }

        int todayForgetPasswordCount = store.getInt("TODAY_FORGET_PASSWORD_COUNT", 0);

        // Blocks once the stored count reaches 5, the requests allowed a day. Neither stored value
        // is written here.
        if (todayForgetPasswordCount >= 5) {

            Toast.makeText(getApplicationContext(), "در روز فقط 5 بار میتوانید رمز عبور جدید دریافت کنید.", Toast.LENGTH_LONG).show();

            return;
        }

        startActivity(new Intent(getApplicationContext(), ForgetPasswordActivity.class));

        finish();
    }

    /**
     * Validates lengths before any network work. A 3-character username is refused and 4 passes. A
     * password needs at least 5 characters, since 4 still meets the <= 4 test. The values go into
     * fields because LoginTask reads them from there, not from the views.
     */
    private void attemptLogin() {

        if (usernameInput.length() < 4) {

            Toast.makeText(getApplicationContext(), "نام کاربری حداقل باید 4 کاراکتر باشد.", Toast.LENGTH_LONG).show();

            return;
        }

        if (passwordInput.length() <= 4) {

            Toast.makeText(getApplicationContext(), "رمز عبور حداقل باید 5 کاراکتر باشد.", Toast.LENGTH_LONG).show();

            return;
        }

        username = usernameInput.getText().toString();
        password = passwordInput.getText().toString();

        // LoginTask's steps run in order: onPreExecute on the main thread, the request in the
        // background, then onLoginResponse back on the main thread.
        new LoginTask().execute();

    }

    /**
     * Dispatches by view id. Register replaces this screen with RegisterActivity. The support link
     * opens WebViewActivity with a page address and a title as extras and leaves this screen open
     * underneath.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_btn_submit:
                attemptLogin();
                break;
            case R.id.login_txt_register:
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                finish();
                break;
            case R.id.login_txt_forget_password:
                onForgetPasswordClick();
                break;
            case R.id.login_txt_back:
                finish();
                break;
            case R.id.login_txt_support:
                startActivity(new Intent(this, WebViewActivity.class)
                        .putExtra("WEB_DIALOG_URL", "https://www.ketabno.example/support/")
                        .putExtra("NOVEL_TITLE", "پشتیبانی کتابنو"));
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
    }

    /**
     * Raw AsyncTask whose background result is the server's response string. onPostExecute casts
     * that result back and hands it to onLoginResponse.
     */
    private class LoginTask extends AsyncTask {

        private ApiClient2 apiClient;

        private Login login;

        private CircularProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new CircularProgressDialog(LoginActivity.this);
            dialog.show();

            apiClient = new ApiClient2();

            // error handling for the request: close the dialog on error, start a new task on retry
            new BasePresenter(apiClient, LoginActivity.this, this) {

                @Override
                public boolean shouldHandleError(int errorCode) {

                    dialog.dismiss();

                    return true;
                }

                @Override
                public void retry() {
                    new LoginTask().execute();
                }

                @Override
                public void exit() {

                }
            };

            // Built on the main thread from the fields set by attemptLogin. A retry builds it
            // again from the same fields, so it sends the same credentials.
            login = new Login();

            login.setMobname(username);
            login.setPassword(password);
            // Attaches the device's current Firebase registration token to the login request.
            login.setGcm_id(FirebaseInstanceId.getInstance().getToken());
        }

        /**
         * Runs on the background thread through doInBackground and returns the string from
         * ApiClient2.login as the task result.
         */
        protected String requestLogin(Object... params) {
            return apiClient.login(login);
        }

        protected void onLoginResponse(String response) {
            super.onPostExecute(response);

            // Parses the response as JSON into LoginResponse. Its api_key is saved as the account
            // token before MainActivity is started.
            LoginResponse loginResponse = new Gson().fromJson(response, LoginResponse.class);

            AccountStore.saveToken(getApplicationContext(), loginResponse.getApi_key());

            dialog.dismiss();

            startActivity(new Intent(getApplicationContext(), MainActivity.class));

            finish();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestLogin(objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoginResponse((String) result);
        }
    }
}
