/*
 * Offers two actions on the other user of a chat: report and block. The report button closes this
 * dialog and opens ReportProfileDialog. The block button asks for confirmation and then runs
 * BlockUserTask, which calls the server, dismisses its loading dialog, calls the abstract
 * onBlocked and finally closes this dialog. Callers subclass it to decide what a completed block
 * does to their screen.
 */
package ir.zalredor.lookobook.modules.chat;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.modules.profile.ReportProfileDialog;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

public abstract class ChatOptionsDialog extends Dialog implements View.OnClickListener {

    /**
     * The report, confirmation and loading dialogs are built on this activity rather than on this
     * dialog.
     */
    private Activity activity;

    /**
     * The user id sent to both report and block. ChatActivity passes its chat id here.
     */
    private int targetId;

    public ChatOptionsDialog(Activity activity, int targetId) {
        super(activity, R.style.LightDialogTheme);

        this.activity = activity;
        this.targetId = targetId;
    }

    /**
     * Called from onCreate after setContentView, when the buttons exist.
     */
    private void initViews(){
        findViewById(R.id.chat_options_btn_report).setOnClickListener(this);
        findViewById(R.id.chat_options_btn_block).setOnClickListener(this);
    }

    /**
     * Called on the main thread after the block request returns, before this dialog is dismissed.
     */
    public abstract void onBlocked();

    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.chat_options_btn_report:
                dismiss();
                new ReportProfileDialog(activity, targetId).show();
                break;

            case R.id.chat_options_btn_block:

                // This options dialog stays open behind the confirmation, and only the positive
                // button starts the block.
                MessageDialog blockDialog = new MessageDialog(activity,
                        "بلاک کاربر", "آیا مطمئن هستید؟");
                blockDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                });

                blockDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onButtonClicked(MessageDialog dialog) {
                        dialog.dismiss();
                        new BlockUserTask().execute();
                    }
                });
                blockDialog.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chat_options);

        // init views
        initViews();
    }

    private class BlockUserTask extends AsyncTask<Object, Object, Void>{

        private CircularProgressDialog loadingDialog;

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            loadingDialog = new CircularProgressDialog(activity);
            loadingDialog.show();

            // init api
            api = new ApiClient2();

            // error handler
            new BasePresenter(api, activity, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new BlockUserTask().execute();
                }

                // exit is empty, so declining after an error leaves the dialog and the screen as
                // they are.
                @Override
                public void exit() {

                }
            };
        }

        protected Void blockInBackground(Object... objects){

            // Any return value of blockFriend is ignored, and the task always returns null.
            api.blockFriend(targetId);
            return null;
        }

        /**
         * The order is fixed: first the loading dialog is closed, then the caller is notified, and
         * then this dialog is dismissed.
         */
        protected void onBlockComplete(Void param){
            super.onPostExecute(param);

            loadingDialog.dismiss();

            // notify
            onBlocked();

            // dismiss
            dismiss();
        }

        @Override
        protected Void doInBackground(Object[] objects) {
            return blockInBackground(objects);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onBlockComplete(aVoid);
        }
    }
}
