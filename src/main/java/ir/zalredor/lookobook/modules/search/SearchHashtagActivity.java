/*
 * Loads and lists the posts for one hashtag, read from the "HASHTAG" intent extra, and handles
 * each action a post row can raise. onCreate reads the hashtag, builds the views and starts
 * LoadPostsTask, whose onPostExecute fills and attaches the adapter. Row actions open other
 * screens or run small tasks for liking and sharing. Managing a post goes through
 * startActivityForResult, and pendingPostPosition carries the row position across to
 * onActivityResult, which then removes or replaces that row.
 */
package ir.zalredor.lookobook.modules.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PostAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.comment.CommentActivity;
import ir.zalredor.lookobook.modules.like.LikeActivity;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.profile.ManagePostActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.List;

public class SearchHashtagActivity extends AppCompatActivity implements View.OnClickListener {

    private String hashtag;

    private PostAdapter postsAdapter;
    private RecyclerView postsRecyclerView;

    /**
     * Fixed request code for ManagePostActivity. onActivityResult compares against it as
     * this.requestCode because its own parameter has the same name.
     */
    private final int requestCode = 1;
    /**
     * Adapter position of the post sent to ManagePostActivity. A later onPostManaged overwrites
     * it, so only one pending position is kept.
     */
    private int pendingPostPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hashtag);

        hashtag = getIntent().getStringExtra("HASHTAG");
        initViews();

        // Must come after the hashtag is read and initViews has run, because doInBackground uses
        // hashtag and onPostExecute uses postsAdapter and postsRecyclerView.
        new LoadPostsTask().execute();
    }

    /**
     * The Integer parameters are declared but unused: execute is called with none, and
     * doInBackground only reads the hashtag field.
     */
    private class LoadPostsTask extends AsyncTask<Integer, Void, List<Post>> {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(SearchHashtagActivity.this);
            loadingDialog.show();

            api = new ApiClient2();
            // retry starts a fresh LoadPostsTask because an AsyncTask instance can be executed
            // only once. exit does nothing, and shouldHandleError closes the loading dialog and
            // returns true for every code.
            new BasePresenter(api, SearchHashtagActivity.this, this) {
                @Override
                public void retry() {
                    new LoadPostsTask().execute();
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected List<Post> doInBackground(Integer... integers) {
            return api.searchHashtag(hashtag);
        }

        @Override
        protected void onPostExecute(List<Post> posts) {
            super.onPostExecute(posts);

            // The whole list is replaced and the adapter reattached on the main thread before the
            // dialog closes.
            postsAdapter.setPosts(posts);
            postsRecyclerView.setAdapter(postsAdapter);

            loadingDialog.dismiss();
        }
    }

    private PostAdapter.PostActionListener postListener = new PostAdapter.PostActionListener() {
        @Override
        public void onPostClicked(Post post) {
            Intent intent;

            // Types 1 and 4 open the author's profile by getFk_user, type 2 opens a novel and type
            // 3 opens a page. Any other type returns before startActivity, so the tap does
            // nothing.
            switch (post.getType()) {
                case 1:
                case 4:
                    intent = new Intent(getBaseContext(), ProfileActivity.class)
                            .putExtra("USER_ID", post.getFk_user());
                    break;
                case 2:
                    intent = new Intent(getBaseContext(), NovelActivity.class)
                            .putExtra("NOVEL_ID", post.getFk_novel());
                    break;
                case 3:
                    intent = new Intent(getBaseContext(), PageActivity.class)
                            .putExtra("PAGE_ID", post.getFk_page());
                    break;
                default:
                    return;
            }

            startActivity(intent);
        }

        @Override
        public void onPageClicked(Page page) {
            startActivity(new Intent(getApplicationContext(), PageActivity.class)
                    .putExtra("PAGE_ID", page.getPid()));
        }

        @Override
        public void onReadClicked(Post post) {
        }

        @Override
        public void onTitleClicked(Post post) {

        }

        @Override
        public void onPostLiked(Post post) {
            // 1 - getIs_like flips a 0/1 flag: a post with is_like 0 sends 1, and one with 1 sends
            // 0. LikePostTask has no onPostExecute, so this call changes nothing on screen.
            new LikePostTask().execute(post.getId(), 1 - post.getIs_like());
        }

        @Override
        public void onShareClicked(int postId) {
            confirmSharePost(postId);
        }

        @Override
        public void onHashtagClicked(String hashtag) {
            // Starts this same activity class with the tapped word as its "HASHTAG" extra.
            startActivity(new Intent(getBaseContext(), SearchHashtagActivity.class)
                    .putExtra("HASHTAG", hashtag));
        }

        @Override
        public void onImageClicked(Post post) {
            // Type 4 posts show the picture of their shared post; every other type shows its own
            // picture.
            if (post.getType() == 4) {
                startActivity(new Intent(SearchHashtagActivity.this, PhotoViewerActivity.class)
                        .putExtra("IMAGE", post.getShared_post().getPic()));
            } else {
                startActivity(new Intent(SearchHashtagActivity.this, PhotoViewerActivity.class)
                        .putExtra("IMAGE", post.getPic()));
            }
        }

        @Override
        public void onSourceClicked(int postId) {
            startActivity(new Intent(getBaseContext(), PostDetailActivity.class)
                    .putExtra("POST_ID", postId));
        }

        @Override
        public void onLikesClicked(Post post) {
            startActivity(new Intent(getBaseContext(), LikeActivity.class)
                    .putExtra("POST", post));
        }

        @Override
        public void onCommentsClicked(Post post) {
            startActivity(new Intent(getBaseContext(), CommentActivity.class)
                    .putExtra("POST", post));
        }

        @Override
        public void onPostManaged(Post post, int position) {
            pendingPostPosition = position;
            // The position is saved before launching so that onActivityResult knows which row to
            // remove or replace.
            startActivityForResult(new Intent(getBaseContext(), ManagePostActivity.class)
                    .putExtra("POST", post), requestCode);
        }
    };

    private void confirmSharePost(final int postId) {
        // Asks before sharing. SharePostTask starts only from the positive button, with the post
        // id as its single argument.
        MessageDialog messageDialog = new MessageDialog(this, null, "پست انتخابی در صفحه شما به اشتراک گذاشته شود؟");
        messageDialog.setCancelable(true);
        messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
                new SharePostTask().execute(postId);
            }
        });
        messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * Expects two Integer arguments, the post id and then the new like value, in the order
     * onPostLiked passes them. It shows no dialog and has no presenter.
     */
    private class LikePostTask extends AsyncTask<Integer, Void, Void> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ApiClient2();
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            api.likeItem(integers[0], integers[1]);
            return null;
        }
    }

    private class SharePostTask extends AsyncTask<Integer, Void, String> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            api = new ApiClient2();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            return api.sharePost(integers[0]);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // The string returned by sharePost is shown as a toast exactly as received.
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private void initViews() {
        postsRecyclerView = findViewById(R.id.search_hashtag_posts_rcv);

        IranSansTextView txtTitle = findViewById(R.id.search_hashtag_txt_title);
        // The title is the raw hashtag with "#" in front of it.
        txtTitle.setText("#" + hashtag);

        postsRecyclerView.setHasFixedSize(true);
        postsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        postsAdapter = new PostAdapter();
        postsAdapter.setListener(postListener);

        findViewById(R.id.search_hashtag_txt_back).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, non-OK results, and any TYPE besides 300 or 200 leave the list as
        // it is. That includes the default 0 when the extra is missing.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            int type = data.getIntExtra("TYPE", 0);

            // 300: the post was deleted, 200: the post was edited
            if (type == 300) {
                postsAdapter.removeAt(pendingPostPosition);
            }
            else if (type == 200) {
                Post post = (Post) data.getSerializableExtra("POST");
                postsAdapter.replacePost(post, pendingPostPosition);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // initViews registers this listener only on the back text view, so that is the only case
        // handled.
        switch (view.getId()) {
            case R.id.search_hashtag_txt_back:
                finish();
                break;
        }
    }
}
