/*
 * Shows a themed options dialog for one profile with message, report and block actions, and leaves
 * onBlocked for subclasses to fill in. onCreate inflates the layout and wires all three buttons to
 * onClick, which branches on the view id. Message starts ChatActivity with the profile's user id.
 * Report opens a ReportProfileDialog for that user. Block first asks for confirmation, then runs
 * BlockUserTask, which calls the block endpoint off the UI thread and afterwards calls onBlocked
 * and closes this dialog.
 */
package ir.zalredor.lookobook.modules.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.modules.chat.ChatActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

public abstract class ProfileOptionsDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private Profile profile;

    public ProfileOptionsDialog(Activity activity, Profile profile) {
        super(activity, R.style.LightDialogTheme);
        this.activity = activity;
        this.profile = profile;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.profile_options_btn_message:
                // The chat screen is keyed by the viewed user's id under "CHAT_ID", so the chat
                // opened is the one with that user.
                getContext().startActivity(new Intent(getContext(), ChatActivity.class).putExtra("CHAT_ID", profile.getUser_id()));
                break;
            case R.id.profile_options_btn_report:
                new ReportProfileDialog(activity, profile.getUser_id()).show();
                break;
            case R.id.profile_options_btn_block:
                MessageDialog messageDialog = new MessageDialog(activity, "بلاک کاربر", "آیا مطمئن هستید؟");
                messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });
                messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                        // A fresh task is created on every confirmation because an AsyncTask
                        // instance can only be executed once.
                        new BlockUserTask().execute();
                    }
                });
                messageDialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_profile_options);
        bindButtons();
    }

    private void bindButtons() {
        LinearLayout messageButton = findViewById(R.id.profile_options_btn_message);
        // The message button is only ever switched to visible here, so without access it keeps
        // whatever visibility the layout gives it. Its click listener is attached either way.
        if (profile.isHas_access()) {
            messageButton.setVisibility(View.VISIBLE);
        }
        messageButton.setOnClickListener(this);
        findViewById(R.id.profile_options_btn_report).setOnClickListener(this);
        findViewById(R.id.profile_options_btn_block).setOnClickListener(this);
    }

    /**
     * Called on the UI thread after the block request returns, before this dialog is dismissed, so
     * the host can update its own screen.
     */
    public abstract void onBlocked();

    /**
     * Shows a progress dialog, sends the block request in the background, then hands control back
     * to the enclosing dialog.
     */
    private class BlockUserTask extends AsyncTask<Object, Void, Void> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(activity);
            progressDialog.show();
            api = new ApiClient2();
            // The presenter gets the client, activity and this task. Its error hook hides the
            // spinner and returns true, and its retry starts a new task instead of re-running this
            // one.
            new BasePresenter(api, activity, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new BlockUserTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected Void doInBackground(Object... voids) {
            return blockUser(voids);
        }

        @Override
        protected void onPostExecute(Void data) {
            onBlockFinished(data);
        }

        /**
         * The API result is discarded. Null is returned only because the task's result type is
         * Void.
         */
        private Void blockUser(Object... voids) {
            api.blockFriend(profile.getUser_id());
            return null;
        }

        /**
         * The progress dialog is closed first, then the subclass hook runs. The final dismiss
         * resolves to the enclosing ProfileOptionsDialog, since AsyncTask has no such method.
         */
        private void onBlockFinished(Void data) {
            super.onPostExecute(data);
            progressDialog.dismiss();
            onBlocked();
            dismiss();
        }
    }
}
