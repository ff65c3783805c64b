/*
 * Shows one post fetched by id. onCreate reads the POST_ID extra and starts PostLoadTask, whose
 * onPostExecute stores the result in the shared post field, looks up and wires the views, then
 * fills them through bindPost. Every click goes through onClick, which opens other screens with
 * the post or its ids, toggles the like locally while LikeTask tells the server, or asks through
 * confirmShare before SharePostTask runs. Type 4 posts wrap another post and take their text,
 * image and source from getShared_post. Returning from ManagePostActivity either closes this
 * screen or reloads the post.
 */
package ir.zalredor.lookobook.modules.post_detail;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.comment.CommentActivity;
import ir.zalredor.lookobook.modules.like.LikeActivity;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.profile.ManagePostActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.modules.search.SearchHashtagActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

public class PostDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Null until the first PostLoadTask finishes; every handler reads it, and onClick's like
     * branch changes it in place so later toggles and the extras passed to other screens see the
     * new state.
     */
    private Post post;
    /**
     * Id from the POST_ID extra, 0 when absent; PostLoadTask reads this field rather than its
     * execute arguments, so a retry or reload fetches the same post again.
     */
    private int postId;

    private IranSansTextView
            timeText,
            nameText,
            sourceNameText,
            bodyText,
            likesCountText,
            commentsCountText;

    private MaterialIconTextView likeIcon;
    private ImageView postImage;
    private CircularImageView userAvatar;
    private LinearLayout likesButton;
    private IranSansButton readNovelButton;
    /**
     * Request code for ManagePostActivity, the only result onActivityResult handles.
     */
    private final int requestManagePost = 1;

    /**
     * Looks up every view and makes this activity their click listener. It runs from
     * PostLoadTask.onPostExecute, not onCreate, so no click reaches onClick before a post has been
     * assigned; a reload through onActivityResult runs it again on the same views.
     */
    private void bindViews() {
        timeText = (IranSansTextView) findViewById(R.id.post_txt_time);
        nameText = (IranSansTextView) findViewById(R.id.post_txt_name);
        sourceNameText = (IranSansTextView) findViewById(R.id.post_txt_source_name);
        bodyText = (IranSansTextView) findViewById(R.id.post_txt_text);
        likesCountText = (IranSansTextView) findViewById(R.id.post_txt_likes_count);
        likeIcon = (MaterialIconTextView) findViewById(R.id.post_txt_like);
        commentsCountText = (IranSansTextView) findViewById(R.id.post_txt_comments_count);
        postImage = (ImageView) findViewById(R.id.post_img);
        userAvatar = (CircularImageView) findViewById(R.id.post_img_user);
        likesButton = (LinearLayout) findViewById(R.id.post_btn_likes);
        readNovelButton = (IranSansButton) findViewById(R.id.post_btn_read_novel);

        //Set hashtag interaction methods to the body text
        HashTagHelper.Creator.create(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.hashtagColor), new HashTagHelper.OnHashTagClickListener(){
            @Override
            public void onHashTagClicked(String hashtag) {
                // Tapping a hashtag in the body opens the hashtag search with the tag as HASHTAG;
                // AppUtils.specialChars is handed to the helper as the extra characters it treats
                // as part of a tag.
                startActivity(new Intent(getBaseContext(), SearchHashtagActivity.class).putExtra("HASHTAG", hashtag));
            }

        }, AppUtils.specialChars).handle(bodyText);

        sourceNameText.setOnClickListener(this);
        likeIcon.setOnClickListener(this);
        likesCountText.setOnClickListener(this);
        commentsCountText.setOnClickListener(this);
        readNovelButton.setOnClickListener(this);
        nameText.setOnClickListener(this);
        userAvatar.setOnClickListener(this);
        postImage.setOnClickListener(this);
        findViewById(R.id.post_txt_comments_icon).setOnClickListener(this);
        findViewById((R.id.post_txt_share_icon)).setOnClickListener(this);
        findViewById(R.id.post_txt_share).setOnClickListener(this);
        findViewById(R.id.post_txt_manage).setOnClickListener(this);
        findViewById(R.id.post_txt_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Cases that open a screen set intent and break to the shared startActivity at the end;
        // cases that act in place return early, and unknown ids return without doing anything.
        switch (view.getId()) {
            case R.id.post_img:
                // For a type 4 post the viewer gets the wrapped post's picture, matching what
                // bindPost loaded into the image.
                if (post.getType() == 4) {
                    intent = new Intent(this, PhotoViewerActivity.class).putExtra("IMAGE", post.getShared_post().getPic());
                } else {
                    intent = new Intent(this, PhotoViewerActivity.class).putExtra("IMAGE", post.getPic());
                }
                break;
            case R.id.post_txt_like:

                // The server is told the new state before the local toggle below: 1 - is_like
                // turns 0 into 1 and 1 into 0. The request runs on a background task whose result
                // is never checked, so the screen changes at once without waiting.
                new LikeTask().execute(post.getId(), 1 - post.getIs_like());

                //Animate the action
                likeIcon.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_like));

                //Toggle the like state
                int color;
                // 0 is the "not liked" state. Liking adds 1 to the count and
                // unliking takes 1 away.
                if (post.getIs_like() == 0) {
                    // Example: is_like 0 with 5 likes becomes a filled heart, is_like 1 and the
                    // text "6 پسند"; tapping again restores 5 and the outline.
                    likeIcon.setText(getString(R.string.mi_heart));
                    post.setIs_like(1);
                    post.setLikes(post.getLikes() + 1);
                    likesCountText.setText(post.getLikes() + " پسند");

                    color = R.color.red400;
                } else {
                    likeIcon.setText(getString(R.string.mi_heart_outline));
                    post.setIs_like(0);
                    post.setLikes(post.getLikes() - 1);
                    likesCountText.setText(post.getLikes() + " پسند");

                    color = R.color.lightTextColor;
                }
                likeIcon.setTextColor(ContextCompat.getColor(this, color));
                // Returns so the shared startActivity below is skipped, since intent is unset on
                // this path.
                return;
            case R.id.post_txt_likes_count:
                // The whole post goes as the POST extra, so it carries any like change made on
                // this screen.
                intent = new Intent(getBaseContext(), LikeActivity.class).putExtra("POST", post);
                break;
            case R.id.post_txt_comments_count:
            case R.id.post_txt_comments_icon:
                intent = new Intent(getBaseContext(), CommentActivity.class).putExtra("POST", post);
                break;
            case R.id.post_btn_read_novel:
                // The post's epub URL and name go to the web view, which is how the novel is read.
                intent = new Intent(this, WebViewActivity.class)
                        .putExtra("WEB_DIALOG_URL", post.getEpub_url())
                        .putExtra("NOVEL_TITLE", post.getName());
                break;

            case R.id.post_txt_name:
            case R.id.post_img_user:

                // Which owner screen opens depends on the post type, so the choice is made in
                // openOwnerProfile.
                openOwnerProfile();
                return;

            case R.id.post_txt_source_name:
                // Opens the profile of the wrapped post's author, whose name bindPost shows here
                // for type 4 posts.
                intent = new Intent(getBaseContext(), ProfileActivity.class)
                        .putExtra("USER_ID", post.getShared_post().getFk_user());
                break;

            case R.id.post_txt_share:
            case R.id.post_txt_share_icon:
                int postId;
                // A shared post is shared again by its wrapped original's id, not the wrapper's: a
                // wrapper 10 around post 7 sends 7.
                if (post.getType() == 4) {
                    postId = post.getShared_post().getId();
                } else {
                    postId = post.getId();
                }

                confirmShare(postId);
                return;

            case R.id.post_txt_manage:
                // Started for a result under requestManagePost so onActivityResult can close or
                // reload this screen afterwards.
                startActivityForResult(new Intent(getBaseContext(),
                        ManagePostActivity.class).putExtra("POST", post), requestManagePost);
                return;

            case R.id.post_txt_back:
                finish();
                return;

            default:
                return;
        }
        startActivity(intent);
    }


    /**
     * Shows a cancelable yes/no dialog asking whether to share the post to the user's page. Both
     * buttons dismiss the dialog first, and only the positive one starts SharePostTask with the
     * given id.
     */
    private void confirmShare(final int postId) {
        MessageDialog dialog = new MessageDialog(this, null,
                "پست انتخابی در صفحه شما به اشتراک گذاشته شود؟");
        dialog.setCancelable(true);
        dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();

                new SharePostTask().execute(postId);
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

    /**
     * Fills every view from post and expects bindViews to have run. The shared-post labels and the
     * novel button are only ever made visible here, so other post types rely on the layout's own
     * visibility for them.
     */
    private void bindPost() {
        nameText.setText(post.getName());

        if (post.getType() == 4) {
            sourceNameText.setText(post.getShared_post().getName());

            bodyText.setText(post.getShared_post().getText());

            // An image is shown only for a non-null, non-empty picture URL; otherwise the image
            // view is set to GONE and takes no space.
            if (post.getShared_post().getPic() != null && post.getShared_post().getPic().length() > 0) {
                postImage.setVisibility(View.VISIBLE);
                // Glide decodes at 400x400 and center-crops, showing the placeholder until the
                // picture arrives.
                Glide
                        .with(this)
                        .load(post.getShared_post().getPic())
                        .placeholder(R.drawable.post_placeholder)
                        .override(400, 400)
                        .centerCrop()
                        .into(postImage);
            } else
                postImage.setVisibility(View.GONE);

            sourceNameText.setVisibility(View.VISIBLE);
            findViewById(R.id.post_txt_post).setVisibility(View.VISIBLE);
            findViewById(R.id.post_txt_shared).setVisibility(View.VISIBLE);

        } else {
            if (post.getType() == 2)
                readNovelButton.setVisibility(View.VISIBLE);

            sourceNameText.setText(post.getUsername());

            bodyText.setText(post.getText());

            if (post.getPic() != null && post.getPic().length() > 0) {
                postImage.setVisibility(View.VISIBLE);
                // Only non-shared images get the 1:1 ratio applied before loading.
                AppUtils.applyAspectRatio(postImage, 1, 1);

                Glide
                        .with(this)
                        .load(post.getPic())
                        .placeholder(R.drawable.post_placeholder)
                        .override(400, 400)
                        .centerCrop()
                        .into(postImage);

            } else {
                postImage.setVisibility(View.GONE);
            }
        }

        // Counts are shown as a number plus a Persian label, so 12 likes read "12 پسند".
        timeText.setText(post.getCreated_at());
        likesCountText.setText(post.getLikes() + " پسند");
        commentsCountText.setText(post.getComments() + " نظر");

        // is_like 1 shows a red filled heart and any other value the grey outline, the same pair
        // onClick switches between.
        if (post.getIs_like() == 1) {
            likeIcon.setText(likesButton.getContext().getString(R.string.mi_heart));
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.red400));
        } else {
            likeIcon.setText(likesButton.getContext().getString(R.string.mi_heart_outline));
            likeIcon.setTextColor(ContextCompat.getColor(this, R.color.lightTextColor));
        }

        Glide
                .with(this)
                .load(post.getAvatar())
                .placeholder(R.drawable.user_placeholder)
                .override(128, 128)
                .centerCrop()
                .into(userAvatar);
    }

    /**
     * Types 1 and 4 open the poster's profile, 2 the novel and 3 the page, each keyed by the
     * matching foreign id; any other type opens nothing.
     */
    private void openOwnerProfile() {
        Intent intent;
        switch (post.getType()) {
            case 1:
            case 4:
                intent = new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", post.getFk_user());
                break;
            case 2:
                intent = new Intent(getBaseContext(), NovelActivity.class).putExtra("NOVEL_ID", post.getFk_novel());
                break;
            case 3:
                intent = new Intent(getBaseContext(), PageActivity.class).putExtra("PAGE_ID", post.getFk_page());
                break;
            default:
                return;
        }

        startActivity(intent);
    }

    //Async task for loading post
    private class PostLoadTask extends AsyncTask<Integer, Void, Post> {

        /**
         * Created for each task in onPreExecute; the BasePresenter there is given this same client
         * along with the activity and the task.
         */
        private ApiClient2 postService;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new CircularProgressDialog(PostDetailActivity.this);
            progressDialog.show();

            postService = new ApiClient2();

            // The presenter is not kept; its hooks are the error handling for this load. retry
            // starts a new task, since an AsyncTask can run only once, and shouldHandleError
            // closes the progress dialog and handles every response code.
            new BasePresenter(postService, PostDetailActivity.this, this) {
                @Override
                public void exit() {

                }

                @Override
                public void retry() {
                    new PostLoadTask().execute();
                }

                @Override
                public boolean shouldHandleError(int responseCode) {
                    progressDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected Post doInBackground(Integer... numbers) {
            // Runs off the main thread and ignores its arguments, reading postId instead.
            return postService.fetchStatus(postId);
        }

        @Override
        protected void onPostExecute(Post post) {
            super.onPostExecute(post);
            // A screen left (or rebuilt) while loading binds nothing and starts no image loads.
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED)
                return;

            // The result is stored before binding because bindPost and every click handler read
            // the field.
            PostDetailActivity.this.post = post;

            bindViews();

            //Show the detail
            bindPost();

            // Closed only after binding; error paths close the dialog through shouldHandleError.
            progressDialog.dismiss();
        }
    }


    private class SharePostTask extends AsyncTask<Integer, Void, String> {

        private ApiClient2 postService;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            postService = new ApiClient2();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            // Shares the post whose id is the first argument; the returned string is shown
            // unchanged as the toast text.
            return postService.sharePost(integers[0]);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);

            Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private class LikeTask extends AsyncTask<Integer, Void, Void> {

        private ApiClient2 postService;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            postService = new ApiClient2();
        }

        @Override
        protected Void doInBackground(Integer... arguments) {
            // arguments[0] is the post id and arguments[1] the new like state, 0 or 1, as sent
            // from onClick; nothing comes back to the UI.
            postService.likeItem(arguments[0], arguments[1]);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        // The same id 4 is cleared from the system notification tray and from the local
        // notification store, so opening this screen removes both.
        NotificationManagerCompat.from(this).cancel(4);
        DatabaseHelper.getInstance(this).deleteNotifications(4);

        postId = getIntent().getIntExtra("POST_ID", 0);

        // Executed with no arguments because the task reads postId.
        new PostLoadTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from ManagePostActivity counts. TYPE 300 closes this screen and 200
        // fetches and binds the post again; any other value, including a missing extra read as 0,
        // leaves it unchanged.
        if (requestCode == requestManagePost && resultCode == RESULT_OK) {
            int resultType = data.getIntExtra("TYPE", 0);
            if (resultType == 300)
                finish();
            else if (resultType == 200)//Update is required
                new PostLoadTask().execute();
        }
    }
}
