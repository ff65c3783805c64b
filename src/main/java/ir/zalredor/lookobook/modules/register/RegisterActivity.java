/*
 * Runs the sign-up screen. It checks the typed fields locally, sends them to the server on a
 * background task, and then hands the user to the activation screen. onCreate reads the stored
 * time of the last submission: if it is recent, it skips the form and opens activation at once.
 * Otherwise initViews attaches the watchers and click handlers. submit copies the checked text
 * into fields, and SubmitRegisterTask reads those fields to build the request. On success the task
 * stores the submission time and mobile number, which the next onCreate relies on.
 */
package ir.zalredor.lookobook.modules.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Register;
import ir.zalredor.lookobook.modules.activation.ActivationActivity;
import ir.zalredor.lookobook.modules.login.LoginActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.MessageDialog;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private IranSansEditText nameEdit, usernameEdit, mobileEdit, passwordEdit, passwordRepeatEdit;
    /**
     * Filled only by submit, and only after every check passes. SubmitRegisterTask reads them in
     * onPreExecute, and reads mobile again in onRegistered, so they must be set before the task is
     * executed.
     */
    private String name, username, mobile, password;
    private SettingsStore prefs;

    // Only lowercase English letters, digits and underscore are accepted; any other last character is removed
    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
           if(s.length()>0){
               char lastChar = s.charAt(s.length()-1);
               // A character passes if it is a digit 0-9, a lowercase a-z letter or '_'. Only the
               // newest last character is tested, so for "ab" typed as "abC" the 'C' is dropped
               // and "ab" remains.
               if((lastChar<'0'||lastChar>'9')&&(lastChar<'a'||lastChar>'z')&&(lastChar!='_')){
                   // setText fires afterTextChanged again, now on the shortened text.
                   usernameEdit.setText(s.toString().substring(0,s.length()-1));
                   // Moves the cursor back to the end so typing continues after the last
                   // character.
                   usernameEdit.setSelection(usernameEdit.length());
                   Toast.makeText(RegisterActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
               }
           }
        }
    };

    /**
     * Applies the same character rule and message as the username watcher, but to the password
     * field.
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
            if(s.length()>0){
                char lastChar = s.charAt(s.length()-1);
                if((lastChar<'0'||lastChar>'9')&&(lastChar<'a'||lastChar>'z')&&(lastChar!='_')){
                    passwordEdit.setText(s.toString().substring(0,s.length()-1));
                    passwordEdit.setSelection(passwordEdit.length());
                    Toast.makeText(RegisterActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();

                }
            }
        }
    };

    /**
     * Applies the same character rule to the repeated password, so both password fields accept the
     * same characters.
     */
    private TextWatcher passwordRepeatWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s.length()>0){
                char lastChar = s.charAt(s.length()-1);
                if((lastChar<'0'||lastChar>'9')&&(lastChar<'a'||lastChar>'z')&&(lastChar!='_')){
                    passwordRepeatEdit.setText(s.toString().substring(0,s.length()-1));
                    passwordRepeatEdit.setSelection(passwordRepeatEdit.length());
                    Toast.makeText(RegisterActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Raw AsyncTask. onPreExecute shows a progress dialog and builds the request on the UI thread.
     * doInBackground calls register off the UI thread. onPostExecute passes the returned message
     * to onRegistered.
     */
    private class SubmitRegisterTask extends AsyncTask {
        private Register request;
        private CircularProgressDialog dialog;
        private ApiClient2 api;

        protected String register(Object... objs) {
            // The returned string is used as the text of the dialog in onRegistered.
            return api.register(request);
        }

        protected void onRegistered(String result) {
            super.onPostExecute(result);
            dialog.dismiss();

            // onCreate compares against this value, so for the next 24 hours reopening
            // registration jumps to activation.
            prefs.putLong("LAST_REGISTER_TIME", System.currentTimeMillis());
            // LAST_SMS_RECEIVE_TIME gets the same current time as the registration stamp.
            prefs.putLong("LAST_SMS_RECEIVE_TIME", System.currentTimeMillis());
            // Stores the mobile number submitted with this request, because the field holds what
            // submit copied.
            prefs.putString("MOBILE", mobile);

            // Shows the server's returned text. The user moves on only after pressing the dialog's
            // positive button.
            MessageDialog d = new MessageDialog(RegisterActivity.this, null, result);
            d.setPositiveButton("باشه", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    // This activity is not finished here, so it stays in the back stack under
                    // ActivationActivity.
                    startActivity(new Intent(getApplicationContext(), ActivationActivity.class));
                }
            });
            d.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return register(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground returns register's String, so this cast matches what it produced.
            onRegistered((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts. It is dismissed either in onRegistered or in
            // shouldHandleError.
            dialog = new CircularProgressDialog(RegisterActivity.this);
            dialog.show();

            api = new ApiClient2();
            // shouldHandleError closes the progress dialog and returns true for every error code.
            // retry runs a fresh task, whose onPreExecute rebuilds the request from the same
            // stored fields.
            new BasePresenter(api, RegisterActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SubmitRegisterTask().execute();
                }

                @Override
                public void exit() {

                }
            };

            // Built here on the UI thread from the fields submit filled, so the background step
            // only sends it.
            request = new Register();
            request.setName(name);
            request.setUsername(username);
            request.setMobile(mobile);
            request.setPassword(password);
            // Attaches the device's current Firebase messaging token to the request.
            request.setGcm_id(FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * Called only from the branch of onCreate that keeps this screen open.
     */
    private void initViews() {
        nameEdit = (IranSansEditText) findViewById(R.id.register_edt_name);
        usernameEdit = (IranSansEditText) findViewById(R.id.register_edt_username);
        mobileEdit = (IranSansEditText) findViewById(R.id.register_edt_mobile);
        passwordEdit = (IranSansEditText) findViewById(R.id.register_edt_password);
        passwordRepeatEdit = (IranSansEditText) findViewById(R.id.register_edt_password_repeat);

        // The name and mobile fields get no watcher, so any characters can be typed there.
        usernameEdit.addTextChangedListener(usernameWatcher);
        passwordEdit.addTextChangedListener(passwordWatcher);
        passwordRepeatEdit.addTextChangedListener(passwordRepeatWatcher);

        findViewById(R.id.register_btn_submit).setOnClickListener(this);
        findViewById(R.id.register_txt_login).setOnClickListener(this);
        findViewById(R.id.register_txt_back).setOnClickListener(this);
        findViewById(R.id.register_txt_terms).setOnClickListener(this);
        findViewById(R.id.register_txt_support).setOnClickListener(this);
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported. The name needs at least
     * 3 characters, the username at least 4, the mobile at least 1, and the password at least 5;
     * then both passwords must match. For example, name "Al" (length 2) shows the first message
     * even if every other field is empty.
     */
    public void submit() {
        if (nameEdit.length() > 2) {
            if (usernameEdit.length() > 3) {
                if (mobileEdit.length() > 0) {
                    if (passwordEdit.length() > 4) {
                        if (passwordEdit.getText().toString().equals(passwordRepeatEdit.getText().toString())) {
                            name = nameEdit.getText().toString();
                            username = usernameEdit.getText().toString();
                            mobile = mobileEdit.getText().toString();
                            password = passwordEdit.getText().toString();

                            // The task is started only after all checks pass and the fields hold
                            // the new values.
                            new SubmitRegisterTask().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "تکرار رمز عبور صحیح نمیباشد.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "رمز عبور حداقل باید 5 کاراکتر باشد.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "شماره موبایل خود را وارد کنید.", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "نام کاربری حداقل باید 4 کاراکتر باشد.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "نام خود را وارد کنید.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the clicked view's id. Only the five ids registered in initViews reach
        // here.
        switch (v.getId()) {
            case R.id.register_btn_submit:
                submit();
                break;
            case R.id.register_txt_back:
                finish();
                break;
            case R.id.register_txt_login:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // Finishing here means going back from the login screen does not return to
                // registration.
                finish();
                break;
            case R.id.register_txt_terms:
                // Opens the web view screen. The page address goes in WEB_DIALOG_URL and the title
                // in NOVEL_TITLE.
                intent = new Intent(this, WebViewActivity.class)
                        .putExtra("WEB_DIALOG_URL", "https://www.readerapp.example/terms/");
                startActivity(intent.putExtra("NOVEL_TITLE", "قوانین نمونه"));
                break;
            case R.id.register_txt_support:
                intent = new Intent(this, WebViewActivity.class)
                        .putExtra("WEB_DIALOG_URL", "https://www.readerapp.example/support/");
                startActivity(intent.putExtra("NOVEL_TITLE", "پشتیبانی نمونه"));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The store must exist before the timestamp check below and before onRegistered writes to
        // it.
        prefs = new SettingsStore(getApplicationContext());
        // A registration submitted within the last 24 hours goes straight to activation
        long lastSubmitTime = prefs.getLong("LAST_REGISTER_TIME", 0l);
        // A stored 0 means no earlier submission. For example, a submission 10 hours ago gives
        // 36,000,000 ms, which is below 86,400,000 ms (24 h), so the screen redirects.
        if ((lastSubmitTime != 0l) && (System.currentTimeMillis() - lastSubmitTime < 86400000)) {
            startActivity(new Intent(this, ActivationActivity.class));
            // Finishing keeps this screen out of the back stack, so going back from activation
            // does not show the form.
            finish();
        } else {
            initViews();
        }
    }
}
