/*
 * Shows one page: it loads the page and its first batch of posts from the server, fills in the
 * name, images, follower count and buttons, then loads further batches as the list scrolls. The
 * page id comes either from a viewed link or from the PAGE_ID extra. Each network call runs in an
 * AsyncTask that builds its own ApiClient2 in onPreExecute. LoadPageTask shares the postsPage
 * counter with the scroll listener, so the first batch binds the whole page and later batches are
 * appended. Follow, unfollow and returned results from other screens patch the cached page and the
 * list in place, and leaving the screen reports whether the list changed.
 */
package ir.zalredor.lookobook.modules.page;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PostAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.comment.CommentActivity;
import ir.zalredor.lookobook.modules.like.LikeActivity;
import ir.zalredor.lookobook.modules.new_post.NewPostActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.profile.ManagePostActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;
import ir.zalredor.lookobook.modules.search.SearchHashtagActivity;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PageActivity extends AppCompatActivity implements View.OnClickListener {
    private IranSansTextView nameText;
    private MaterialIconTextView editButton, shareButton;
    private ImageView coverImage;
    private ImageView avatarImage;
    private RecyclerView postsList;
    private MaterialProgressBar loadingBar;
    private IranSansButton followButton;
    private IranSansTextView followersCount;
    private FloatingActionButton newPostButton;
    private PostAdapter postsAdapter;

    /**
     * Last bound Page. It stays null until the first LoadPageTask reaches bindPage, so the edit,
     * share and follow branches of onClick rely on that load having finished.
     */
    private Page page;
    /**
     * Set whenever this screen inserts, removes or replaces a post in the list. onBackPressed
     * hands it back as NEED_TO_REFRESH_WALL.
     */
    private boolean needRefresh;
    /**
     * Adapter position of the post sent to ManagePostActivity. It is kept here because the
     * returned result is applied by position in onActivityResult.
     */
    private int postPosition;
    private int pageId;

    /**
     * Must run after setContentView, since findViewById searches the inflated layout. It registers
     * this activity as the click listener for the five controls that onClick switches on.
     */
    protected void bindViews() {
        nameText = (IranSansTextView) findViewById(R.id.page_txt_name);
        editButton = (MaterialIconTextView) findViewById(R.id.page_txt_edit);
        coverImage = (ImageView) findViewById(R.id.page_img_cover);
        avatarImage = (ImageView) findViewById(R.id.page_img_user);
        postsList = (RecyclerView) findViewById(R.id.page_posts_rcv);
        loadingBar = (MaterialProgressBar) findViewById(R.id.page_posts_pgb);
        newPostButton = (FloatingActionButton) findViewById(R.id.page_btn_new_post);
        followButton = (IranSansButton) findViewById(R.id.page_btn_fav);
        followersCount = (IranSansTextView) findViewById(R.id.page_txt_followers_count);
        shareButton = (MaterialIconTextView) findViewById(R.id.page_txt_share);

        shareButton.setOnClickListener(this);
        newPostButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        findViewById(R.id.page_txt_back).setOnClickListener(this);
        followButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        /**
         * check to see how this activity was triggered.
         * if it was trough one of the web links then we
         * extract pageId from given intent and store it
         * locally. otherwise we read pageId from intent
         * extra named PAGE_ID
         */
        String action = getIntent().getAction();
        String linkUrl = getIntent().getDataString();

        if (Intent.ACTION_VIEW.equals(action) && linkUrl != null) {
            // The id is the link's last path segment, so a trailing slash or a query string
            // does not get in the way.
            pageId = Integer.parseInt(getIntent().getData().getLastPathSegment());
        } else {
            // With no PAGE_ID extra the id falls back to 0.
            pageId = getIntent().getIntExtra("PAGE_ID", 0);
        }

        // Views are bound before LoadPageTask starts, because its onPreExecute and onPostExecute
        // already touch the progress views and bindPage.
        bindViews();

        // No arguments are passed. doInBackground reads the pageId and postsPage fields instead.
        new LoadPageTask().execute();
    }

    /**
     * 1-based number of the next batch of posts to request. LoadPageTask increments it in
     * onPostExecute, so after the first bind it is 2, and the next scroll-triggered load asks for
     * batch 2.
     */
    private int postsPage = 1;
    /**
     * Routes each adapter callback either to another screen or to a background task. The empty
     * callbacks leave those clicks with no effect on this screen.
     */
    private PostAdapter.PostActionListener postListener = new PostAdapter.PostActionListener() {
        @Override
        public void onPostClicked(Post post) {

        }

        @Override
        public void onImageClicked(Post post) {
            // Type 4 posts show the picture of their shared post, so the viewer receives that
            // picture rather than the post's own.
            if (post.getType() == 4) {
                startActivity(new Intent(getBaseContext(), PhotoViewerActivity.class).putExtra("IMAGE", post.getShared_post().getPic()));
            } else {
                startActivity(new Intent(getBaseContext(), PhotoViewerActivity.class).putExtra("IMAGE", post.getPic()));
            }
        }

        @Override
        public void onPostLiked(Post post) {
            // Sends the toggled state as 1 - is_like: a liked post (1) sends 0 and an unliked one
            // (0) sends 1. The local post object is not changed here.
            new LikePostTask().execute(post.getId(), 1 - post.getIs_like());
        }

        @Override
        public void onPostManaged(Post post, int position) {
            // Stored before launching, since the result Intent from ManagePostActivity does not
            // carry the position.
            postPosition = position;
            startActivityForResult(new Intent(getBaseContext(), ManagePostActivity.class).putExtra("POST", post), requestManagePost);
        }

        @Override
        public void onLikesClicked(Post post) {
            startActivity(new Intent(PageActivity.this, LikeActivity.class).putExtra("POST", post));
        }

        @Override
        public void onCommentsClicked(Post post) {
            startActivity(new Intent(PageActivity.this, CommentActivity.class).putExtra("POST", post));
        }

        @Override
        public void onShareClicked(int postId) {
            confirmSharePost(postId);
        }

        @Override
        public void onHashtagClicked(String hashtag) {
            startActivity(new Intent(getBaseContext(), SearchHashtagActivity.class).putExtra("HASHTAG", hashtag));
        }

        @Override
        public void onPageClicked(Page page) {
            // Opens a separate PageActivity for the clicked page, identified only by its pid.
            startActivity(new Intent(getApplicationContext(), PageActivity.class).putExtra("PAGE_ID", page.getPid()));
        }

        @Override
        public void onSourceClicked(int postId) {
            startActivity(new Intent(PageActivity.this, PostDetailActivity.class).putExtra("POST_ID", postId));
        }

        @Override
        public void onTitleClicked(Post post) {}

        @Override
        public void onReadClicked(Post post) {

        }
    };
    /**
     * Loads one batch of the page. postsPage decides whether this run shows the full-screen dialog
     * and binds the page (batch 1) or shows the bottom bar and appends posts (later batches).
     */
    private class LoadPageTask extends AsyncTask<Integer, Void, Page> {
        private CircularProgressDialog loadingDialog;
        private ApiClient2 apiService;

        @Override
        protected Page doInBackground(Integer... params) {
            // Reads pageId and postsPage as they are when the task runs; the varargs are unused.
            return apiService.fetchPage(pageId, postsPage);
        }

        @Override
        protected void onPostExecute(Page page) {
            super.onPostExecute(page);

            // The same postsPage test as in onPreExecute, so the indicator that was shown is the
            // one that gets hidden.
            if (postsPage == 1) {
                bindPage(page);
                loadingDialog.dismiss();
            } else {
                postsAdapter.addPosts(page.getPosts());
                postsAdapter.notifyDataSetChanged();
                loadingBar.setVisibility(View.GONE);
            }

            // Moves to the next batch only after the result has been handled.
            postsPage++;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (postsPage == 1) {
                loadingDialog = new CircularProgressDialog(PageActivity.this);
                loadingDialog.show();
            } else {
                loadingBar.setVisibility(View.VISIBLE);
            }

            // A fresh client for each run. BasePresenter receives the client, the activity and
            // this task, and reports failures through the callbacks below.
            apiService = new ApiClient2();
            new BasePresenter(apiService, PageActivity.this, this) {
                @Override
                public void retry() {
                    // Starts a new task instance, because an AsyncTask instance can be executed
                    // only once.
                    new LoadPageTask().execute();
                }

                @Override
                public boolean shouldHandleError(int code) {
                    // Hides whichever progress indicator onPreExecute showed, then returns true
                    // for every error code.
                    if (postsPage == 1) {
                        loadingDialog.dismiss();
                    } else {
                        loadingBar.setVisibility(View.GONE);
                    }

                    return true;
                }

                @Override
                public void exit() {

                }
            };
        }
    }

    /**
     * Called only for batch 1. pageId is written onto the page because the follow and unfollow
     * tasks and the edit screen read the id from this object.
     */
    public void bindPage(Page page) {
        this.page = page;
        this.page.setPid(pageId);

        // When the signed-in user owns the page, the edit, new-post and share controls are shown
        // and follow is hidden. Otherwise the owner controls are hidden and the follow button
        // keeps its layout visibility.
        if (AppUtils.getMyId(this) == this.page.getFk_user()) {
            editButton.setVisibility(View.VISIBLE);
            newPostButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            newPostButton.setVisibility(View.GONE);
        }

        nameText.setText(this.page.getName());
        // The label, background and text colour all key on is_fav == 1, so all three change
        // together.
        followButton.setText(this.page.getIs_fav() == 1 ? "از لیست علاقه مندی حذف کنید" : "به لیست علاقه مندی اضافه کنید");

        if (this.page.getIs_fav() == 1) {
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            followButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        } else {
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            followButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.white));
        }

        // The count is shown only when positive. With zero followers the view keeps its layout
        // visibility.
        if (this.page.getNo_followers() > 0) {
            followersCount.setVisibility(View.VISIBLE);
            followersCount.setText(String.valueOf(this.page.getNo_followers()) + "  دنبال کننده");
        }

        // page cover and avatar images
        Glide.with(this)
                .load(this.page.getCover_pic())
                .placeholder(R.drawable.cover_placeholder)
                .override(450, 200)
                .centerCrop()
                .into(coverImage);

        // The avatar is decoded at 256x256 and centre-cropped, like the cover at 450x200 above.
        Glide.with(this)
                .load(this.page.getAvatar_pic())
                .placeholder(R.drawable.user_placeholder)
                .override(256, 256)
                .centerCrop()
                .into(avatarImage);


        // draw the posts
        postsList.setHasFixedSize(true);
        // A vertical LinearLayoutManager is required, since the scroll listener below casts the
        // layout manager to that type.
        postsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        postsAdapter = new PostAdapter();
        // The list starts with the posts that came with batch 1.
        postsAdapter.setPosts(page.getPosts());
        postsList.setAdapter(postsAdapter);
        // current_page from the listener is ignored, and each load-more reuses postsPage, which
        // LoadPageTask advances.
        postsList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) postsList.getLayoutManager()) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
                new LoadPageTask().execute();
            }
        });
        postsAdapter.setListener(postListener);
    }

    /**
     * task to share a post on the user's page
     */
    private class SharePostTask extends AsyncTask<Integer, Void, String> {
        private ApiClient2 apiService;

        @Override
        protected String doInBackground(Integer... params) {
            // Shares the post whose id is the first argument and returns the server's reply text.
            return apiService.sharePost(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The reply string is shown to the user as it is.
            Toast.makeText(PageActivity.this, result, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            apiService = new ApiClient2();
        }
    }

    /**
     * show a confirmation dialog to user to make sure
     * he/she may be about to share a post on his page.
     * @param post_id ID of post to be shared
     */
    private void confirmSharePost(final int post_id) {
        MessageDialog messageDialog = new MessageDialog(this, null, "پست انتخابی در صفحه شما به اشتراک گذاشته شود؟");
        messageDialog.setCancelable(true);
        messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
                // The dialog is dismissed first, and the share request is sent only from the
                // positive button.
                new SharePostTask().execute(post_id);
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
     * Fire-and-forget like toggle: params[0] is the post id and params[1] the new like state. It
     * has no onPostExecute, so nothing on screen reacts to the result.
     */
    private class LikePostTask extends AsyncTask<Integer, Void, Void> {
        private ApiClient2 apiService;

        @Override
        protected Void doInBackground(Integer... params) {
            apiService.likeItem(params[0], params[1]);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            apiService = new ApiClient2();
        }
    }


    /**
     * Follows the current page by the pid set in bindPage. It shows a blocking progress dialog
     * while running and updates the cached page and the follow controls when done.
     */
    private class FollowTask extends AsyncTask<Object, Void, String> {
        private ApiClient2 apiService;
        private CircularProgressDialog loadingDialog;

        @Override
        protected String doInBackground(Object... params) {
            return apiService.followPage(page.getPid());
        }

        @Override
        protected void onPostExecute(String result) {
            // Delegates to onFollowed, which applies the result to the cached page and the UI.
            onFollowed(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(PageActivity.this);
            loadingDialog.show();

            apiService = new ApiClient2();
            new BasePresenter(apiService, PageActivity.this, this) {
                @Override
                public void retry() {
                    new FollowTask().execute();
                }

                @Override
                public boolean shouldHandleError(int code) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void exit() {}
            };
        }

        protected void onFollowed(String result) {
            super.onPostExecute(result);

            // Local state is updated without reloading. For example, 4 followers become 5 and
            // is_fav becomes 1, so the next click on the button runs UnfollowTask.
            page.setIs_fav(1);
            page.setNo_followers(page.getNo_followers() + 1);

            // The count view is hidden at zero; otherwise it is made visible and shows the new
            // number.
            if (page.getNo_followers() == 0) {
                followersCount.setVisibility(View.INVISIBLE);
            } else {
                followersCount.setVisibility(View.VISIBLE);
                followersCount.setText(String.valueOf(page.getNo_followers()) + "  دنبال کننده");
            }

            // Switches the button to the outlined accent style used for followed pages, matching
            // what bindPage shows when is_fav is 1.
            followButton.setText("از لیست دنبال کنندگان حذف کنید");
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            followButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            // Closes the dialog that onPreExecute opened.
            loadingDialog.dismiss();
        }
    }

    /**
     * Mirror of FollowTask that unfollows the current page and reverses its local changes.
     */
    private class UnfollowTask extends AsyncTask<Object, Void, String> {
        private ApiClient2 apiService;
        private CircularProgressDialog loadingDialog;

        @Override
        protected String doInBackground(Object... params) {
            return apiService.unfollowPage(page.getPid());
        }

        @Override
        protected void onPostExecute(String result) {
            onUnfollowed(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(PageActivity.this);
            loadingDialog.show();

            apiService = new ApiClient2();
            new BasePresenter(apiService, PageActivity.this, this) {
                @Override
                public void retry() {
                    new UnfollowTask().execute();
                }

                @Override
                public boolean shouldHandleError(int code) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void exit() {}
            };
        }

        protected void onUnfollowed(String result) {
            super.onPostExecute(result);

            page.setIs_fav(0);
            // Decrements the cached count, for example from 5 to 4. Reaching 0 makes the count
            // view INVISIBLE.
            page.setNo_followers(page.getNo_followers() - 1);

            if (page.getNo_followers() == 0) {
                followersCount.setVisibility(View.INVISIBLE);
            } else {
                // In this branch the visibility is left unchanged and only the text is refreshed.
                followersCount.setText(String.valueOf(page.getNo_followers()) + "  دنبال کننده");
            }

            // Restores the filled accent style used for pages that are not followed.
            followButton.setText("به لیست دنبال کنندگان اضافه کنید");
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            followButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.white));
            loadingDialog.dismiss();
        }
    }

    /**
     * Request codes that let onActivityResult tell apart results from the new-post, manage-post
     * and edit-page screens.
     */
    private final int requestNewPost = 1;
    private final int requestManagePost = 2;
    private final int requestEditPage = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // when a post added to page we add the post to top of
        // the wall
        if (requestCode == requestNewPost && resultCode == Activity.RESULT_OK) {
            // The new post comes back as a Serializable Post in the POST extra.
            Post post = (Post) data.getSerializableExtra("POST");

            // The post is inserted at index 0 and the list scrolls there so it is visible at once.
            postsAdapter.insertPost(post, 0);
            postsList.scrollToPosition(0);
            needRefresh = true;
        }

        // when coming back from ManagePostActivity we update the wall.
        // TYPE 300 removes the post and 200 replaces it with the edited
        // one; postPosition holds the position of the managed post
        if (requestCode == requestManagePost && resultCode == Activity.RESULT_OK) {
            // A missing TYPE reads as 0, which matches neither branch and leaves the list
            // unchanged.
            int post_manage_status = data.getIntExtra("TYPE", 0);

            if (post_manage_status == 300) {
                postsAdapter.removeAt(postPosition);

                needRefresh = true;
            } else if (post_manage_status == 200) {
                Post post = (Post) data.getSerializableExtra("POST");

                postsAdapter.replacePost(post, postPosition);
                needRefresh = true;
            }
        }

        // After a successful edit, a new PageActivity for the same id is started and this one
        // finishes with RESULT_OK. The edited page is therefore loaded again from batch 1.
        if (requestCode == requestEditPage && resultCode == Activity.RESULT_OK) {
            startActivity(new Intent(getBaseContext(), PageActivity.class).putExtra("PAGE_ID", pageId));
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK; the extra tells the caller whether this screen changed the
        // list.
        setResult(Activity.RESULT_OK, new Intent().putExtra("NEED_TO_REFRESH_WALL", needRefresh));
        finish();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.page_txt_back:
                onBackPressed();
                break;
            case R.id.page_txt_edit:
                // The bound Page is passed to the editor, and its result comes back under
                // requestEditPage.
                startActivityForResult(new Intent(getApplicationContext(), EditPageActivity.class).putExtra("PAGE", page), requestEditPage);
                break;
            case R.id.page_txt_share:
                // The share text puts the page name in single quotes and adds a link built from
                // pageId.
                String pageName = "'" + page.getName() + "'";
                String pageUrl = "http://pages.example/page/" + pageId;
                String text = "صفحه ی " + pageName + " را در اپ نمونه دنبال کنید.\n" + pageUrl;

                // ShareCompat opens the system chooser for plain text with the given title and
                // text.
                ShareCompat.IntentBuilder.from(this)
                        .setChooserTitle("اشتراک گذاری")
                        .setType("text/plain")
                        .setSubject(null)
                        .setText(text)
                        .startChooser();
                break;
            case R.id.page_btn_new_post:
                startActivityForResult(new Intent(PageActivity.this, NewPostActivity.class).putExtra("IS_PAGE_POST", true), requestNewPost);
                break;
            case R.id.page_btn_fav:
                // is_fav 0 runs FollowTask and any other value runs UnfollowTask. Each task sets
                // is_fav when it finishes, so repeated clicks alternate.
                if (page.getIs_fav() == 0) {
                    new FollowTask().execute();
                } else {
                    new UnfollowTask().execute();
                }

                break;
        }
    }
}
