/*
 * Lists a profile's posts in a vertical RecyclerView and lets the user page through them and act
 * on each one. The Profile comes in through the arguments bundle from newInstance, and its
 * embedded posts fill the first screen. Scrolling to the end runs LoadMorePostsTask, which fetches
 * the page held in nextPage. Post actions go through postActionListener: some open other screens,
 * likes and shares run small background tasks, and managing a post returns through
 * onActivityResult. When the profile is the current user's, the fragment also receives new posts
 * from ProfileActivity and hides or shows that activity's floating button while scrolling.
 */
package ir.zalredor.lookobook.modules.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PostAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.modules.comment.CommentActivity;
import ir.zalredor.lookobook.modules.like.LikeActivity;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.search.SearchHashtagActivity;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ProfilePostsFragment extends Fragment implements ProfileActivity.PostAddedListener {

    private Profile profile;
    /**
     * Starts at 2 because page 1 already arrives embedded in the Profile. It only advances after a
     * non-empty page, so an empty reply leaves it unchanged and the next load asks for the same
     * page again.
     */
    private int nextPage = 2;
    private final int firstPage = 1;
    private RecyclerView postsRecycler;
    private PostAdapter postsAdapter;
    private MaterialProgressBar progressBar;
    private FloatingActionButton floatingButton;
    /**
     * Adapter position of the post last sent to ManagePostActivity. onActivityResult uses it to
     * choose which row to remove or replace.
     */
    private int selectedPosition;
    private LinearLayout emptyView;

    /**
     * Use this factory rather than the bare constructor: onCreate reads the profile only from
     * these arguments, and bindViews needs it to be non-null.
     */
    public static ProfilePostsFragment newInstance(Profile profile) {
        ProfilePostsFragment fragment = new ProfilePostsFragment();
        Bundle args = new Bundle();
        args.putSerializable("PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks for confirmation before sharing. Only the positive button starts SharePostTask with the
     * chosen post id, and the dialog can also be cancelled.
     */
    private void showShareConfirmation(final int postId) {
        MessageDialog messageDialog = new MessageDialog(getActivity(), null, "پست انتخابی در صفحه شما به اشتراک گذاشته شود؟");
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

    private PostAdapter.PostActionListener postActionListener = new PostAdapter.PostActionListener() {
        @Override
        public void onShareClicked(int postId) {
            showShareConfirmation(postId);
        }

        @Override
        public void onPageClicked(Page page) {
            Intent pageIntent = new Intent(getContext(), PageActivity.class).putExtra("PAGE_ID", page.getPid());
            startActivity(pageIntent);
        }

        @Override
        public void onSourceClicked(int postId) {
            startActivity(new Intent(getContext(), PostDetailActivity.class).putExtra("POST_ID", postId));
        }

        @Override
        public void onPostLiked(Post post) {
            // The second argument flips the like state. For example, a post with is_like 1 sends 0
            // to unlike it, and one with 0 sends 1.
            new LikePostTask().execute(post.getId(), 1 - post.getIs_like());
        }

        @Override
        public void onHashtagClicked(String hashtag) {
            startActivity(new Intent(getContext(), SearchHashtagActivity.class).putExtra("HASHTAG", hashtag));
        }

        @Override
        public void onLikesClicked(Post post) {
            Intent intent = new Intent(getContext(), LikeActivity.class);
            intent.putExtra("POST", post);
            startActivity(intent);
        }

        @Override
        public void onCommentsClicked(Post post) {
            Intent intent = new Intent(getContext(), CommentActivity.class);
            intent.putExtra("POST", post);
            startActivity(intent);
        }

        @Override
        public void onPostClicked(Post post) {

        }

        @Override
        public void onImageClicked(Post post) {
            // a shared post shows the picture of the original post
            if (post.getType() == 4) {
                // The image extra is the picture of the embedded shared post, not of the wrapper
                // post.
                startActivity(new Intent(getContext(), PhotoViewerActivity.class).putExtra("IMAGE", post.getShared_post().getPic()));
            } else {
                startActivity(new Intent(getContext(), PhotoViewerActivity.class).putExtra("IMAGE", post.getPic()));
            }
        }

        @Override
        public void onTitleClicked(Post post) {

        }

        @Override
        public void onReadClicked(Post post) {

        }

        @Override
        public void onPostManaged(Post post, int position) {
            selectedPosition = position;
            // Request code 1 is the value onActivityResult checks for. The position is saved
            // before the screen opens so the result can be applied to the right row.
            startActivityForResult(new Intent(getContext(), ManagePostActivity.class).putExtra("POST", post), 1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profile = (Profile) getArguments().getSerializable("PROFILE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_posts, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        postsRecycler = rootView.findViewById(R.id.profile_posts_rcv);
        progressBar = rootView.findViewById(R.id.profile_posts_pgb);
        // The floating button belongs to the host, so this fragment must be hosted by a
        // ProfileActivity or the cast fails.
        floatingButton = ((ProfileActivity) getActivity()).getNewPostButton();
        emptyView = rootView.findViewById(R.id.posts_empty_item);

        // set visibility of recycler and emptyView
        if (profile.getPosts().isEmpty()) {
            postsRecycler.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            postsRecycler.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        postsRecycler.setHasFixedSize(true);
        postsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        postsAdapter = new PostAdapter();
        postsAdapter.setPosts(profile.getPosts());
        postsRecycler.setAdapter(postsAdapter);
        // Each end-of-list event starts its own task. The listener's page argument is ignored in
        // favour of the fragment's nextPage counter.
        postsRecycler.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) postsRecycler.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                new LoadMorePostsTask().execute();
            }
        });
        postsAdapter.setListener(postActionListener);
        // Only on the user's own profile does the fragment subscribe to new-post events and attach
        // the listener that hides and shows the button.
        if (AppUtils.getMyId(getContext()) == profile.getUser_id()) {
            ((ProfileActivity) getActivity()).setPostListener(this);
            postsRecycler.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Puts the new post at the top and scrolls to it. The list is made visible too, since it may
     * have been hidden behind the empty view.
     */
    @Override
    public void onNewPostAdded(Post post) {
        postsRecycler.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        postsAdapter.insertPost(post, 0);
        postsRecycler.scrollToPosition(0);
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A positive dy means the content moved up, so the button hides. A negative dy shows
            // it again, and dy of 0 leaves it as it is.
            if (dy > 0) {
                if (floatingButton.isShown())
                    floatingButton.hide();
            } else if (dy < 0) {
                if (!floatingButton.isShown())
                    floatingButton.show();
            }
        }
    };

    /**
     * Fetches the next page of this profile's posts in the background and appends them. The
     * progress bar stays visible until the result comes back or the error hook runs.
     */
    private class LoadMorePostsTask extends AsyncTask<Integer, Void, List<Post>> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            api = new ApiClient2();
            // The error hook hides the progress bar and returns true. Retry starts a new task,
            // which requests the same nextPage because it has not advanced.
            new BasePresenter(api, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public void retry() {
                    new LoadMorePostsTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected List<Post> doInBackground(Integer... voids) {
            return fetchPosts(voids);
        }

        @Override
        protected void onPostExecute(List<Post> data) {
            showPosts(data);
        }

        private List<Post> fetchPosts(Integer... voids) {
            return api.fetchProfilePosts(profile.getUser_id(), nextPage);
        }

        private void showPosts(List<Post> data) {
            super.onPostExecute(data);
            // Posts are appended and the page counter moves on only when the reply has posts. The
            // progress bar is hidden in every case.
            if (data.size() > 0) {
                postsAdapter.addPosts(data);
                postsAdapter.notifyDataSetChanged();
                nextPage++;
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A missing TYPE extra yields 0, which matches neither branch, so nothing changes.
            int type = data.getIntExtra("TYPE", 0);
            // 300: the post was deleted
            if (type == 300) {
                postsAdapter.removeAt(selectedPosition);
                ((ProfileActivity) getActivity()).setNeedsRefresh(true);
                // The emptiness check reads profile.getPosts(), the list that bindViews gave to
                // the adapter.
                if (profile.getPosts().isEmpty()) {
                    postsRecycler.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    postsRecycler.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            // 200: the post was edited
            } else if (type == 200) {
                postsAdapter.replacePost((Post) data.getSerializableExtra("POST"), selectedPosition);
                ((ProfileActivity) getActivity()).setNeedsRefresh(true);
            }
        }
    }

    /**
     * Sends a like or unlike in the background. params[0] is the post id and params[1] the new
     * like state from onPostLiked. Nothing is done with the reply.
     */
    private class LikePostTask extends AsyncTask<Integer, Void, Void> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ApiClient2();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            return toggleLike(params);
        }

        private Void toggleLike(Integer... params) {
            api.likeItem(params[0], params[1]);
            return null;
        }
    }

    /**
     * Shares the post with id params[0] in the background and shows the server's returned string
     * as a short toast.
     */
    private class SharePostTask extends AsyncTask<Integer, Void, String> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            api = new ApiClient2();
        }

        @Override
        protected String doInBackground(Integer... params) {
            return sharePost(params);
        }

        @Override
        protected void onPostExecute(String data) {
            showMessage(data);
        }

        private void showMessage(String data) {
            super.onPostExecute(data);
            Toast.makeText(getContext(), data, Toast.LENGTH_SHORT).show();
        }

        private String sharePost(Integer... params) {
            return api.sharePost(params[0]);
        }
    }
}
