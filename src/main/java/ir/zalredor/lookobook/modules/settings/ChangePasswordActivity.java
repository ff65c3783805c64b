/*
 * Changes the account password after local checks on three fields. Each field has its own
 * TextWatcher that strips a just-typed character outside lowercase a–z, digits and underscore,
 * showing a toast each time. Submit checks, in order, that the current password is non-empty, that
 * the new one has at least 5 characters, and that the confirmation matches it; the first failed
 * check decides the toast. On success the two strings are copied into fields that
 * ChangePasswordTask reads in the background, and when it finishes the activity shows a fixed
 * success message and closes.
 */
package ir.zalredor.lookobook.modules.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansEditText currentPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * Set on the main thread just before ChangePasswordTask starts, which reads them from
     * doInBackground.
     */
    private String currentPassword, newPassword;

    /**
     * Guards the current-password field; e.g. typing "ab!" leaves "ab", and "abC" also loses 'C'
     * because uppercase letters sort below 'a'.
     */
    private TextWatcher currentPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                // Drop the last typed character unless it is a lowercase letter, digit or underscore
                char c = editable.charAt(editable.length() - 1);
                if ((c < '0' || c > '9') &&
                        (c < 'a' || c > 'z') &&
                        c != '_') {
                    // setText fires afterTextChanged again; that pass sees the earlier, already
                    // accepted last character and makes no change, so the recursion stops after
                    // one step.
                    currentPasswordInput.setText(editable.toString().substring(0, editable.length() - 1));
                    // Moves the cursor back to the end of the shortened text so typing continues
                    // there.
                    currentPasswordInput.setSelection(currentPasswordInput.length());
                    Toast.makeText(ChangePasswordActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Same last-character rule for the new-password field.
     */
    private TextWatcher newPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                // Drop the last typed character unless it is a lowercase letter, digit or underscore
                char c = editable.charAt(editable.length() - 1);
                if ((c < '0' || c > '9') &&
                        (c < 'a' || c > 'z') &&
                        c != '_') {
                    newPasswordInput.setText(editable.toString().substring(0, editable.length() - 1));
                    newPasswordInput.setSelection(newPasswordInput.length());
                    Toast.makeText(ChangePasswordActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Same last-character rule for the confirmation field, so it cannot hold characters the new
     * password may not.
     */
    private TextWatcher confirmPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                // Drop the last typed character unless it is a lowercase letter, digit or underscore
                char c = editable.charAt(editable.length() - 1);
                if ((c < '0' || c > '9') &&
                        (c < 'a' || c > 'z') &&
                        c != '_') {
                    confirmPasswordInput.setText(editable.toString().substring(0, editable.length() - 1));
                    confirmPasswordInput.setSelection(confirmPasswordInput.length());
                    Toast.makeText(ChangePasswordActivity.this, "فقط حروف انگلیسی کوچک ، اعداد انگلیسی و زیرخط مجاز میباشد", Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private void initViews() {
        currentPasswordInput = (IranSansEditText) findViewById(R.id.change_password_edt_current);
        newPasswordInput = (IranSansEditText) findViewById(R.id.change_password_edt_new);
        confirmPasswordInput = (IranSansEditText) findViewById(R.id.change_password_edt_new_confirm);
        // Each field gets its own watcher because each one rewrites only the field it is bound to.
        currentPasswordInput.addTextChangedListener(currentPasswordWatcher);
        newPasswordInput.addTextChangedListener(newPasswordWatcher);
        confirmPasswordInput.addTextChangedListener(confirmPasswordWatcher);
        findViewById(R.id.change_password_txt_back).setOnClickListener(this);
        findViewById(R.id.change_password_btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_password_btn_submit:
                String msg;
                // Checks run outer to inner, so a missing current password is reported before any
                // problem with the new one.
                if (currentPasswordInput.length() > 0) {
                    // Greater than 4 means at least 5 characters: "abcd" is rejected, "abcde"
                    // passes.
                    if (newPasswordInput.length() > 4) {
                        currentPassword = currentPasswordInput.getText().toString();
                        newPassword = newPasswordInput.getText().toString();
                        // Plain equals, so the confirmation must match the new password exactly,
                        // including length.
                        if (confirmPasswordInput.getText().toString().equals(newPassword)) {
                            new ChangePasswordTask().execute();
                            return;
                        }
                        msg = "تکرار رمزعبور صحیح نمیباشد.";
                    } else msg = "رمز عبور جدید حداقل باید 5 کاراکتر باشد.";
                } else msg = "رمزعبور فعلی را وارد کنید.";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            case R.id.change_password_txt_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initViews();
    }

    private class ChangePasswordTask extends AsyncTask<Object, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Object[] params) {
            return api.changePassword(currentPassword, newPassword);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            progressDialog.dismiss();
            // Shows a fixed success text instead of the msg returned by the call.
            Toast.makeText(ChangePasswordActivity.this, "رمزعبور تغییر یافت.", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ChangePasswordActivity.this);
            progressDialog.show();
            api = new ApiClient2();
            // shouldHandleError hides the spinner and returns true; retry reruns with the same
            // stored passwords, and exit does nothing.
            new BasePresenter(api, ChangePasswordActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new ChangePasswordTask().execute();
                }

                @Override
                public void exit() {}
            };
        }
    }
}
