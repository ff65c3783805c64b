/*
 * Shows the comments of the post passed in the launching intent under "POST", and lets the user
 * add a comment, reply to a comment, delete a comment or open a commenter's profile. onCreate
 * wires the views and starts CommentsLoadTask. The send button starts SendCommentTask or
 * SendReplyTask depending on the replying flag, which the adapter's reply toggle sets. A confirmed
 * delete starts DeleteCommentTask on selectedComment. Each of the three write tasks refetches the
 * whole list by starting a new CommentsLoadTask when it finishes, and every task reads post, the
 * text field and the chosen comments from the activity's fields, not from execute parameters.
 */
package ir.zalredor.lookobook.modules.comment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.CommentAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Comment;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.List;

public class CommentActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Post taken from the intent; its id keys every fetch and post, and its getFk_user value is
     * passed to the adapter.
     */
    private Post post;
    /**
     * True while the adapter's reply toggle is on; it decides which send task the send button
     * starts.
     */
    private boolean replying;
    /**
     * Comment picked for deletion, kept in a field so the dialog callback and the later background
     * call can both reach it.
     */
    private Comment selectedComment;
    /**
     * Comment being replied to; its comment id is sent as the parent in SendReplyTask.
     */
    private Comment replyComment;
    private RecyclerView commentList;
    private CommentAdapter commentAdapter;
    private IranSansEditText commentEditText;
    private MaterialIconTextView replyIcon;

    /**
     * Must run after post is read in onCreate, because the adapter constructor dereferences it.
     * The adapter is built here but only attached to the RecyclerView once a load finishes in
     * showComments.
     */
    private void initViews() {

        commentList = (RecyclerView) findViewById(R.id.comment_rcv);
        commentEditText = (IranSansEditText) findViewById(R.id.comment_edt_text);
        replyIcon = (MaterialIconTextView) findViewById(R.id.comment_txt_reply_icon);

        commentAdapter = new CommentAdapter(post.getFk_user());
        commentAdapter.setListener(adapterListener);

        commentList.setHasFixedSize(true);
        commentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        findViewById(R.id.comment_btn_send).setOnClickListener(this);
        findViewById(R.id.comment_txt_back).setOnClickListener(this);

    }

    /**
     * Only the positive button starts DeleteCommentTask; the negative button, or cancelling the
     * dialog, just closes it and leaves selectedComment set but unused.
     */
    private void showDeleteDialog() {

        MessageDialog dialog = new MessageDialog(this, "حذف نظر", "آیا مطمئن هستید؟");
        dialog.setCancelable(true);
        dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
                new DeleteCommentTask().execute();
            }
        });
        dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.comment_txt_back:
                finish();
                break;

            case R.id.comment_btn_send:
                // An empty field sends nothing, while any non-empty text, even only spaces, is
                // sent as is.
                if (commentEditText.length() > 0) {

                    if (!replying)
                        new SendCommentTask().execute();

                    else
                        new SendReplyTask().execute();

                }
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // initViews and every task dereference post, so the extra has to be present before the
        // next line runs.
        post = (Post) getIntent().getSerializableExtra("POST");

        initViews();

        // The first load runs once per onCreate; later loads come only from the write tasks or a
        // retry.
        new CommentsLoadTask().execute();

    }

    /**
     * Callbacks the adapter fires from its rows: profile navigation, delete selection and reply
     * toggling.
     */
    private CommentAdapter.CommentListener adapterListener = new CommentAdapter.CommentListener() {
        @Override
        public void onUserClick(int userId) {

            startActivity(new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", userId));

        }

        @Override
        public void onDeleteComment(Comment comment) {

            selectedComment = comment;
            showDeleteDialog();

        }

        // Each toggle overwrites both replying and replyComment, so switching off leaves
        // replyComment holding whatever comment the adapter passed with the off call.
        @Override
        public void onReplyToggle(boolean show, Comment comment) {

            if (show) {

                replyIcon.setVisibility(View.VISIBLE);
                commentEditText.setHint("پاسخ خود را بنویسید ...");

            } else {

                replyIcon.setVisibility(View.GONE);
                commentEditText.setHint("نظر خود را بنویسید ...");

            }

            replying = show;
            replyComment = comment;

        }
    };

    /**
     * Deletes selectedComment on the server, then refetches the list instead of removing the row
     * locally.
     */
    private class DeleteCommentTask extends AsyncTask {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(CommentActivity.this);
            loadingDialog.show();

            apiClient = new ApiClient2();
            // The presenter object is created and not stored. Its overrides dismiss this task's
            // spinner and return true from shouldHandleError, start a fresh DeleteCommentTask from
            // retry (an AsyncTask instance can be executed only once), and do nothing from exit.
            new BasePresenter(apiClient, CommentActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new DeleteCommentTask().execute();
                }

                @Override
                public void exit() {

                }
            };

        }

        /**
         * Called from doInBackground on the worker thread; the server's response string is
         * returned unchanged.
         */
        protected String deleteInBackground(Object... params) {
            return apiClient.deleteComment(selectedComment.getComment_id());
        }

        /**
         * Runs on the main thread after doInBackground; the response isn't examined, and the
         * refetch is what shows the result.
         */
        protected void onCommentDeleted(String response) {

            super.onPostExecute(response);

            loadingDialog.dismiss();
            new CommentsLoadTask().execute();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentDeleted((String) result);
        }

    }

    /**
     * Posts commentEditText's text as a reply to replyComment on the current post, then clears the
     * selection and input and refetches.
     */
    private class SendReplyTask extends AsyncTask {

        private String replyText;
        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(CommentActivity.this);
            loadingDialog.show();

            // The text is captured here on the main thread, so the background call never touches
            // the view.
            replyText = commentEditText.getText().toString();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, CommentActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SendReplyTask().execute();
                }

                @Override
                public void exit() {

                }
            };

        }

        protected String sendReplyInBackground(Object... params) {
            return apiClient.postReply(replyText, post.getId(), replyComment.getComment_id());
        }

        protected void onReplySent(String response) {

            super.onPostExecute(response);

            // Clearing the adapter's selection resets the reply state shown in the list; the field
            // is emptied only after the server call returns.
            commentAdapter.clearSelection();
            commentEditText.setText(null);
            loadingDialog.dismiss();
            new CommentsLoadTask().execute();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendReplyInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onReplySent((String) result);
        }

    }

    /**
     * Posts commentEditText's text as a top-level comment on the current post, then empties the
     * field and refetches the list.
     */
    private class SendCommentTask extends AsyncTask {

        private String commentText;
        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(CommentActivity.this);
            loadingDialog.show();

            // Read on the main thread before doInBackground; later edits to the field don't change
            // what is sent.
            commentText = commentEditText.getText().toString();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, CommentActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SendCommentTask().execute();
                }

                @Override
                public void exit() {

                }
            };

        }

        protected String sendInBackground(Object... params) {
            return apiClient.postComment(commentText, post.getId());
        }

        protected void onCommentSent(String response) {

            super.onPostExecute(response);

            commentEditText.setText(null);
            loadingDialog.dismiss();
            new CommentsLoadTask().execute();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCommentSent((String) result);
        }

    }

    /**
     * Fetches all comments of the post and hands them to the adapter, replacing what it held
     * before.
     */
    private class CommentsLoadTask extends AsyncTask {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(CommentActivity.this);
            loadingDialog.show();

            apiClient = new ApiClient2();
            // On a failed load the user may retry or leave the screen
            new BasePresenter(apiClient, CommentActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new CommentsLoadTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };

        }

        /**
         * Whatever fetchComments returns, null included, is passed straight to setComments.
         */
        protected List<Comment> loadInBackground(Object... params) {
            return apiClient.fetchComments(post.getId());
        }

        protected void showComments(List<Comment> comments) {

            super.onPostExecute(comments);

            // setAdapter runs on every load, so the RecyclerView rebinds its rows each time the
            // list is refreshed.
            commentAdapter.setComments(comments);
            commentList.setAdapter(commentAdapter);
            loadingDialog.dismiss();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The raw List is cast unchecked to List<Comment>, relying on fetchComments' return
            // type.
            showComments((List) result);
        }

    }

}
