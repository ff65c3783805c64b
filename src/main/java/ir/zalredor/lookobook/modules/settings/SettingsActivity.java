/*
 * Edits local preferences and account state. onCreate creates the SettingsStore before initViews
 * reads the saved values into the radio buttons and switches. Most clicks then write straight back
 * to the store. The privacy switch instead goes through ChangePrivacyTask to the server, which
 * stores the new state in onPostExecute. Deactivation first asks in a MessageDialog, then
 * DeactivateTask calls the API, wipes the session and restarts at LoginActivity. Both tasks share
 * the activity's prefs and views, and the result is built from prefs at the moment the screen
 * finishes.
 */
package ir.zalredor.lookobook.modules.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.modules.login.LoginActivity;
import ir.zalredor.lookobook.modules.update_profile.UpdateProfileActivity;
import ir.zalredor.lookobook.utils.AccountStore;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.Fonts;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

/**
 * Settings, opened from the drawer for a result. Text size (-1/0/1), notifications and privacy
 * are kept in the default SettingsStore; the other rows open the account screens. Every way out
 * returns RESULT_OK with the current "text_size", which MainActivity compares with its own copy.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created in onCreate before initViews reads from it. Every click case, both tasks and finish
     * use it, so it must exist before any listener is set.
     */
    private SettingsStore prefs;

    private RadioButton smallTextButton, normalTextButton, largeTextButton;
    /**
     * Kept as fields so onClick and ChangePrivacyTask can read and reset their checked state after
     * initViews.
     */
    private SwitchCompat notificationsSwitch, privateSwitch;

    /**
     * 1 private, 0 public. Set on the switch click and read by ChangePrivacyTask, also on retry.
     */
    private int privacyStatus;

    /**
     * Must run after setContentView and after prefs is assigned. With nothing stored, a fresh
     * install shows normal text (0), notifications on and a public account.
     */
    private void initViews() {
        smallTextButton = (RadioButton) findViewById(R.id.settings_rb_text_small);
        normalTextButton = (RadioButton) findViewById(R.id.settings_rb_text_normal);
        largeTextButton = (RadioButton) findViewById(R.id.settings_rb_text_large);
        notificationsSwitch = (SwitchCompat) findViewById(R.id.settings_sw_notifications);
        privateSwitch = (SwitchCompat) findViewById(R.id.settings_sw_private);

        // RadioButton has no font attribute, so the app font is set here.
        smallTextButton.setTypeface(Fonts.fontRegular);
        normalTextButton.setTypeface(Fonts.fontRegular);
        largeTextButton.setTypeface(Fonts.fontRegular);

        // Only -1, 0 and 1 check a button. Any other stored number, such as 2, leaves all three
        // unchecked.
        int textSize = prefs.getInt("text_size", 0);
        smallTextButton.setChecked(textSize == -1);
        normalTextButton.setChecked(textSize == 0);
        largeTextButton.setChecked(textSize == 1);
        notificationsSwitch.setChecked(prefs.getBoolean("receive_notifications", true));
        privateSwitch.setChecked(prefs.getBoolean("is_private", false));

        // Click listeners, not change listeners, so setting a state from code starts nothing.
        smallTextButton.setOnClickListener(this);
        normalTextButton.setOnClickListener(this);
        largeTextButton.setOnClickListener(this);
        notificationsSwitch.setOnClickListener(this);
        privateSwitch.setOnClickListener(this);
        findViewById(R.id.settings_txt_back).setOnClickListener(this);
        findViewById(R.id.settings_txt_edit_profile).setOnClickListener(this);
        findViewById(R.id.settings_txt_change_password).setOnClickListener(this);
        findViewById(R.id.settings_txt_change_mobile).setOnClickListener(this);
        findViewById(R.id.settings_txt_blocked_users).setOnClickListener(this);
        findViewById(R.id.settings_txt_deactivate).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each case writes its value at once, so the store always matches the last tap. The text
        // size values are the same -1/0/1 that initViews and finish read.
        switch (view.getId()) {
            case R.id.settings_txt_back:
                finish();
                break;
            case R.id.settings_rb_text_small:
                prefs.putInt("text_size", -1);
                break;
            case R.id.settings_rb_text_normal:
                prefs.putInt("text_size", 0);
                break;
            case R.id.settings_rb_text_large:
                prefs.putInt("text_size", 1);
                break;
            case R.id.settings_sw_notifications:
                // isChecked already holds the new state here, because a CompoundButton toggles
                // itself before its click listener runs.
                prefs.putBoolean("receive_notifications", notificationsSwitch.isChecked());
                break;
            case R.id.settings_sw_private:
                // The task reads this field rather than a parameter, so it must be set first.
                // Turning the switch on gives 1, and the task sends changePrivacy(1).
                privacyStatus = privateSwitch.isChecked() ? 1 : 0;
                new ChangePrivacyTask().execute();
                break;
            case R.id.settings_txt_edit_profile:
                // Opens the profile editor on the caller's own id, passed under USER_ID.
                startActivity(new Intent(this, UpdateProfileActivity.class).putExtra("USER_ID", AppUtils.getMyId(this)));
                break;
            case R.id.settings_txt_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.settings_txt_change_mobile:
                startActivity(new Intent(this, ChangeMobileActivity.class));
                break;
            case R.id.settings_txt_blocked_users:
                startActivity(new Intent(this, BlockedUsersActivity.class));
                break;
            case R.id.settings_txt_deactivate:
                confirmDeactivate();
                break;
        }
    }

    /**
     * Nothing is sent until the positive button is pressed. The negative button, or cancelling the
     * dialog, leaves the account as it was.
     */
    private void confirmDeactivate() {
        MessageDialog dialog = new MessageDialog(this, "غیرفعال کردن حساب کاربری", "آیا مطمئن هستید؟ پس از غیرفعال شدن، از حساب کاربری خود خارج می شوید.");
        dialog.setCancelable(true);
        dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog) {
                messageDialog.dismiss();
                // The confirmation dialog is dismissed before the task shows its own progress
                // dialog.
                new DeactivateTask().execute();
            }
        });
        dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void finish() {
        // MainActivity reads the extra without a null check, so every way out sets it.
        setResult(RESULT_OK, new Intent().putExtra("text_size", prefs.getInt("text_size", 0)));
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout comes first, then the store, then initViews, which needs both.
        setContentView(R.layout.activity_settings);
        prefs = new SettingsStore(this);
        initViews();
    }

    /**
     * A new instance is made for each attempt, since an AsyncTask runs only once. retry builds
     * another one, which reads privacyStatus as it stands then.
     */
    private class ChangePrivacyTask extends AsyncTask<Object, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Object[] params) {
            return api.changePrivacy(privacyStatus);
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            progressDialog.dismiss();
            // The store is written before the switch is set. initViews and the error callback both
            // read this stored value later.
            prefs.putBoolean("is_private", privacyStatus == 1);
            privateSwitch.setChecked(privacyStatus == 1);
            Toast.makeText(SettingsActivity.this, privacyStatus == 1 ? "حساب کاربری شما خصوصی شد." : "حساب کاربری شما عمومی شد.", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(SettingsActivity.this);
            progressDialog.show();
            // The client is created here on the main thread, before doInBackground uses it. The
            // presenter below is built with this client and this task, and its reference is not
            // kept.
            api = new ApiClient2();
            // On an error the switch goes back to the stored state; a retry sends privacyStatus
            // again.
            new BasePresenter(api, SettingsActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    privateSwitch.setChecked(prefs.getBoolean("is_private", false));
                    return true;
                }

                @Override
                public void retry() {
                    new ChangePrivacyTask().execute();
                }

                @Override
                public void exit() {}
            };
        }
    }

    /**
     * Has the same shape as ChangePrivacyTask, but when it completes it ends the whole session
     * instead of updating a view.
     */
    private class DeactivateTask extends AsyncTask<Object, Void, Void> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Object[] params) {
            api.deactivate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // The session is cleared as on logout: clear() wipes every setting, so intro_passed is
            // written back after it.
            prefs.clear();
            AccountStore.clearToken(getBaseContext());
            prefs.putBoolean("intro_passed", true);
            Toast.makeText(SettingsActivity.this, "حساب کاربری شما غیرفعال شد.", Toast.LENGTH_SHORT).show();
            // The main screen behind this one belongs to the closed session, so the task is cleared.
            startActivity(new Intent(getBaseContext(), LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // finish still runs so the result extra is set. It reads from the store that was just
            // cleared.
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(SettingsActivity.this);
            progressDialog.show();
            api = new ApiClient2();
            new BasePresenter(api, SettingsActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    // Only the progress dialog is closed. Nothing local changed before the call,
                    // so nothing needs restoring.
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new DeactivateTask().execute();
                }

                @Override
                public void exit() {}
            };
        }
    }
}
