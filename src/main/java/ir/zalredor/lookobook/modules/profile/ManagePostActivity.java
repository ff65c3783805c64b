/*
 * Shows the actions available for one post, which arrives as the serializable "POST" extra,
 * offering edit and delete to the post's owner and report to anyone else. Edit opens
 * NewPostActivity for a result and, when it answers with TYPE 200, hands the returned post back to
 * this screen's caller and closes. Delete asks for confirmation, then DeletePostTask calls
 * deletePost off the main thread and returns TYPE 300 to the caller. Report shows ReportPostDialog
 * and closes this screen once it is dismissed. The post field is set in onCreate and read by every
 * action, including the inner task.
 */
package ir.zalredor.lookobook.modules.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.new_post.NewPostActivity;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

public class ManagePostActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set once in onCreate from the launching intent; the click handlers and DeletePostTask all
     * read it, so the intent must carry a "POST" extra.
     */
    private Post post;
    /**
     * Request code for the edit screen; onActivityResult only acts on results that come back with
     * this code.
     */
    private final int requestEdit = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_post);

        post = (Post) getIntent().getSerializableExtra("POST");

        View editButton = findViewById(R.id.manage_post_btn_edit);
        View deleteButton = findViewById(R.id.manage_post_btn_delete);
        View reportButton = findViewById(R.id.manage_post_btn_report);
        // Ownership is decided by comparing the signed-in user's id with the post's fk_user; for
        // example, if both are 17 the owner sees delete (and edit unless the type is 4), otherwise
        // only report is shown.
        if (AppUtils.getMyId(this) == post.getFk_user()) {
            if (post.getType() == 4)
                editButton.setVisibility(View.GONE);
            else
                editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            reportButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.VISIBLE);
        }
        // Listeners go on all three buttons, but GONE views cannot be clicked, so only the visible
        // ones reach onClick.
        editButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on only for TYPE 200; otherwise this screen stays open.
        if (requestCode == requestEdit && resultCode == RESULT_OK) {
            // A missing TYPE extra reads as 0, so only an explicit 200 is forwarded.
            if (data.getIntExtra("TYPE", 0) == 200) {
                Intent intent = new Intent();
                intent.putExtra("TYPE", 200);
                // The post forwarded is the one returned by the edit screen, not the copy held in
                // the field.
                intent.putExtra("POST", data.getSerializableExtra("POST"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * The dialog is cancelable, so leaving it by back or outside touch deletes nothing; only the
     * positive button starts the task.
     */
    private void showDeleteDialog() {
        MessageDialog messageDialog = new MessageDialog(this,
                "حذف ارسال",
                "آیا مطمئن هستید؟");
        messageDialog.setCancelable(true);
        messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog) {
                messageDialog.dismiss();
                // The confirmation is dismissed first so that the progress dialog shown in
                // onPreExecute is the only one on screen.
                new DeletePostTask().execute();
            }
        });
        messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.manage_post_btn_edit:
                startActivityForResult(
                        new Intent(this, NewPostActivity.class).putExtra("POST", post),
                        requestEdit);
                break;
            case R.id.manage_post_btn_delete:
                showDeleteDialog();
                break;
            case R.id.manage_post_btn_report:
                ReportPostDialog reportPostDialog = new ReportPostDialog(this, post);
                // This screen finishes whenever the report dialog goes away, whether a report was
                // sent or the dialog was cancelled.
                reportPostDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                reportPostDialog.show();
                break;
        }
    }

    /**
     * onPreExecute runs on the UI thread before doInBackground and creates the service and
     * progress dialog that the later steps use, so that order must hold.
     */
    private class DeletePostTask extends AsyncTask<Object, Object, String> {

        private ApiClient2 postService;
        private CircularProgressDialog progressDialog;

        @Override
        protected String doInBackground(Object... voids) {
            // The string returned by deletePost becomes the toast text in onPostExecute.
            return postService.deletePost(post.getId());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            progressDialog.dismiss();
            Toast.makeText(getBaseContext(), s, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            // TYPE 300 is sent with no post attached.
            intent.putExtra("TYPE", 300);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(ManagePostActivity.this);
            progressDialog.show();
            postService = new ApiClient2();
            // The presenter is wired to the service, the activity and this task without being
            // stored; on an error it hides the progress dialog, and retry starts a fresh task
            // because an AsyncTask instance can run only once.
            new BasePresenter(postService, ManagePostActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new DeletePostTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }
    }
}
