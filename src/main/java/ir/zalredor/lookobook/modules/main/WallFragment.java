/*
 * Shows a paged wall of posts in a RecyclerView and sends the user to other screens from each
 * post's actions. onCreateView binds the views and starts a LoadMoreTask for page 1, and the
 * endless-scroll listener starts further LoadMoreTasks that append each next page. A swipe, or a
 * profile or page screen that asks for it, runs a RefreshWallTask that resets to page 1 and
 * replaces the whole list. The tasks share the page counter and the loading flag: they set them in
 * onPreExecute and onPostExecute on the UI thread, and read page in the background fetch. Results
 * from the new-post and manage-post screens change the adapter in place, using clickedPosition for
 * the row.
 */
package ir.zalredor.lookobook.modules.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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
import ir.zalredor.lookobook.modules.comment.CommentActivity;
import ir.zalredor.lookobook.modules.like.LikeActivity;
import ir.zalredor.lookobook.modules.new_post.NewPostActivity;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.profile.ManagePostActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.modules.search.SearchHashtagActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.utils.TutorialPrompt;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Handles clicks for the new-post button and the scroll-to-top text, both registered in bindViews.
 */
public class WallFragment extends Fragment implements View.OnClickListener{
    
    private SwipeRefreshLayout refreshLayout;
    private FloatingActionButton newPostButton;
    private MaterialIconTextView scrollToTopButton;
    private RecyclerView recyclerView;
    private MaterialProgressBar progressBar;
    private LinearLayout emptyView;
    
    private PostAdapter adapter;
    private LinearLayoutManager layoutManager;
    private EndlessScrollListener endlessScrollListener;
    
    /**
     * Adapter position of the post last sent to ManagePostActivity. onActivityResult reads it to
     * remove or replace that row, and it holds only the latest position.
     */
    private int clickedPosition;
    
    /**
     * Request codes that onActivityResult uses to tell apart results from the new-post,
     * manage-post, profile and page screens.
     */
    private final int REQUEST_NEW_POST = 1, REQUEST_MANAGE_POST = 2, REQUEST_PROFILE = 3, REQUEST_PAGE = 4;
    /**
     * Set when a load or refresh task starts, and cleared at the end of appendPosts or
     * replacePosts, or when the task fails. A swipe refresh is skipped while it is set.
     */
    private boolean loading;
    /**
     * Next wall page to request. It starts at 1, rises after each non-empty append and after every
     * refresh, and a refresh sets it back to 1 before fetching.
     */
    private int page = 1;
    
    
    public static WallFragment newInstance() {
        return new WallFragment();
    }
    
    
    /**
     * Sends a like or unlike for one post, with params in the order post id then like value. The
     * response is ignored and nothing on screen changes here.
     */
    private class LikePostTask extends AsyncTask<Integer, Integer, Void> {
        
        private ApiClient2 api;
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            api = new ApiClient2();
        }
        
        @Override
        protected Void doInBackground(Integer... params) {
            int post_id = params[0];
            int is_like = params[1];
            return likePost(post_id, is_like);
        }

        private Void likePost(int post_id, int is_like){
            api.likeItem(post_id, is_like);
            return null;
        }
        
    }
    
    
    /**
     * Asks the server to share a post and shows the returned message as a short toast.
     */
    private class SharePostTask extends AsyncTask<Integer, Integer, String> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            api = new ApiClient2();
        }

        @Override
        protected String doInBackground(Integer... params) {
            int postId = params[0];
            return sharePost(postId);
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            showMessage(message);
        }

        private String sharePost(int postId){
            return api.sharePost(postId);
        }

        private void showMessage(String message){
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }

    }
    
    
    /**
     * Fetches the wall page held in page and appends it to the adapter, with the progress bar
     * shown while it runs.
     */
    private class LoadMoreTask extends AsyncTask<Integer, Integer, List<Post>> {
        
        private ApiClient2 api;
        
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            api = new ApiClient2();
            // The presenter gets the client and this task and is not kept here. Its overrides hide
            // the bar and clear loading on an error, and they retry with a new task.
            new BasePresenter(api, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int code) {
                    // Hides the bar and ends the load on any error code, so a later swipe still
                    // refreshes. Returning true means the presenter handles it.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    return true;
                }

                @Override
                public void retry() {
                    // Uses a new task because an AsyncTask instance can be executed only once.
                    // page was not advanced, so the same page is requested again.
                    new LoadMoreTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }
        
        @Override
        protected List<Post> doInBackground(Integer... params) {
            return loadPosts(params);
        }

        private List<Post> loadPosts(Integer... params){
            // Reads the shared page field on the background thread and ignores the params.
            return api.fetchWall(page);
        }
        
        @Override
        protected void onPostExecute(List<Post> posts) {
            super.onPostExecute(posts);
            appendPosts(posts);
        }

        private void appendPosts(List<Post> posts){
            // page moves on only when rows arrived, so an empty result leaves it unchanged and the
            // next load asks for the same page.
            if (posts.size() > 0) {
                adapter.addPosts(posts);
                adapter.notifyDataSetChanged();
                page++;
            }
            // Checks the total item count, so an empty later page keeps an already filled list
            // visible and shows the empty view only for an empty wall.
            if (adapter.getItemCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }
    
    
    /**
     * Reloads the wall from page 1 and replaces every post in the adapter with the result.
     */
    private class RefreshWallTask extends AsyncTask<Integer, Integer, List<Post>> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            loading = true;
            progressBar.setVisibility(View.VISIBLE);
            // Set here, before doInBackground runs, so the fetch reads page 1.
            page = 1;
            api = new ApiClient2();
            new BasePresenter(api, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    return true;
                }

                @Override
                public void retry() {
                    // Retries with a new task, and its onPreExecute sets page back to 1 again.
                    new RefreshWallTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected List<Post> doInBackground(Integer... params) {
            return loadPosts(params);
        }

        private List<Post> loadPosts(Integer... params){
            return api.fetchWall(page);
        }

        @Override
        protected void onPostExecute(List<Post> posts) {
            super.onPostExecute(posts);
            replacePosts(posts);
        }

        private void replacePosts(List<Post> posts){
            // Scrolls to the top, swaps in the new list and sets the adapter again. It resets the
            // endless-scroll listener to start over with the new list. page always increases, so
            // after a refresh page is 2 and the next scroll load asks for page 2, even if the
            // refresh came back empty.
            recyclerView.scrollToPosition(0);
            adapter.setPosts(posts);
            recyclerView.setAdapter(adapter);
            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            endlessScrollListener.reset();
            page++;
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }
    
    
    /**
     * Hides the new-post button on downward scrolls and shows it on upward ones, with dy of 0
     * changing nothing. The scroll-to-top text is shown only when the first visible position is
     * above 2.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener(){
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0 ) {
                if (newPostButton.isShown()) {
                    newPostButton.hide();
                }
            } else if (dy<0 ) {
                if (!newPostButton.isShown()) {
                    newPostButton.show();
                }
            }
            
            // For example, first visible index 3 (the fourth row) shows the text, and index 2
            // hides it.
            if (layoutManager.findFirstVisibleItemPosition() > 2) {
               scrollToTopButton.setVisibility(View.VISIBLE); 
            } else {
                scrollToTopButton.setVisibility(View.GONE);
            }
        }
    };



    //Listens for swipe to refresh action.
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Stops the swipe spinner at once, because progress is shown by progressBar instead. A
            // refresh is skipped while a load or refresh is running.
            refreshLayout.setRefreshing(false);
            if (!loading) {
                new RefreshWallTask().execute();
            }
        }
    };
    
    
    //listens for actions called in posts
    private PostAdapter.PostActionListener adapterListener = new PostAdapter.PostActionListener() {

        @Override
        public void onPostClicked(final Post post) {
            Intent intent;
            int requestCode;
            // Types 1 and 4 open the poster's profile and type 3 opens the page, both for a result
            // that can ask for a refresh. Type 2 opens the novel with no result, and other types
            // do nothing.
            switch (post.getType()) {
                case 1:
                    intent = new Intent(getContext(), ProfileActivity.class).putExtra("USER_ID", post.getFk_user());
                    requestCode = REQUEST_PROFILE;
                    break;

                case 2:
                    startActivity(new Intent(getContext(), NovelActivity.class).putExtra("NOVEL_ID", post.getFk_novel()));
                    return;

                case 3:
                    intent = new Intent(getContext(), PageActivity.class).putExtra("PAGE_ID", post.getFk_page());
                    requestCode = REQUEST_PAGE;
                    break;

                case 4:
                    intent = new Intent(getContext(), ProfileActivity.class).putExtra("USER_ID", post.getFk_user());
                    requestCode = REQUEST_PROFILE;
                    break;

                default:return;
            }
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onLikesClicked(Post post) {
            startActivity(new Intent(getContext(), LikeActivity.class).putExtra("POST", post));
        }

        @Override
        public void onCommentsClicked(Post post) {
            startActivity(new Intent(getContext(), CommentActivity.class).putExtra("POST", post));
        }

        @Override
        public void onPageClicked(Page page) {
            startActivity(new Intent(getContext(), PageActivity.class)
                    .putExtra("PAGE_ID", page.getPid()));
        }

        @Override
        public void onHashtagClicked(String hashtag) {
            startActivity(new Intent(getContext(), SearchHashtagActivity.class).putExtra("HASHTAG", hashtag));
        }

        @Override
        public void onSourceClicked(int postId) {
            startActivity(new Intent(getContext(), PostDetailActivity.class).putExtra("POST_ID", postId));
        }

        @Override
        public void onTitleClicked(Post post) {
        }

        @Override
        public void onImageClicked(Post post) {
            // A type 4 post shows the image of its shared post, and every other type shows its own
            // image.
            if (post.getType() == 4)
            startActivity(new Intent(getContext(), PhotoViewerActivity.class).putExtra("IMAGE", post.getShared_post().getPic()));
            else
            startActivity(new Intent(getContext(), PhotoViewerActivity.class).putExtra("IMAGE", post.getPic()));
        }

        @Override
        public void onReadClicked(Post post) {
            showWebViewDialog(post.getEpub_url(), post.getName());
        }

        @Override
        public void onPostLiked(Post post) {
            // Sends the opposite of the current like value, so 0 sends 1 (like) and 1 sends 0
            // (unlike).
            new LikePostTask().execute(post.getId(), 1 - post.getIs_like());
        }

        @Override
        public void onPostManaged(Post post, int position) {
            // Saved before launching so onActivityResult knows which row the returned change
            // applies to.
            clickedPosition = position;
            startActivityForResult(new Intent(getContext(), ManagePostActivity.class)
                    .putExtra("POST", post), REQUEST_MANAGE_POST);
        }

        @Override
        public void onShareClicked(final int postId) {
            // Asks for confirmation, and the share task starts only from the positive button.
            MessageDialog dialog = new MessageDialog(getActivity(), null, "پست انتخابی در صفحه شما به اشتراک گذاشته شود؟");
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
    };



    /**
     * Finds the views, sets up the adapter with an empty list and attaches every listener. It has
     * to run before any task starts, because the tasks use progressBar, adapter, emptyView and
     * endlessScrollListener.
     */
    private void bindViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.wall_srl);
        recyclerView = (RecyclerView) view.findViewById(R.id.wall_rcv);
        newPostButton = (FloatingActionButton) view.findViewById(R.id.wall_btn_new_post);
        scrollToTopButton = (MaterialIconTextView) view.findViewById(R.id.wall_txt_scroll_to_top);
        progressBar = (MaterialProgressBar) view.findViewById(R.id.wall_pgb);
        emptyView = (LinearLayout) view.findViewById(R.id.wall_ll_empty);

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostAdapter();
        adapter.setPosts(new ArrayList<Post>());
        recyclerView.setAdapter(adapter);
        adapter.setListener(adapterListener);

        // The page number passed to onLoadMore is ignored, and LoadMoreTask fetches by the
        // fragment's own page field.
        endlessScrollListener = new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                new LoadMoreTask().execute();
            }
        };
        recyclerView.addOnScrollListener(endlessScrollListener);
        recyclerView.addOnScrollListener(scrollListener);
        
        newPostButton.setOnClickListener(this);
        scrollToTopButton.setOnClickListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.black);
        refreshLayout.setOnRefreshListener(refreshListener);
        
        ((MainActivity)getActivity()).setSearchListener(new MainActivity.SearchListener() {
            @Override
            public void onSearch() {
                TutorialPrompt.create(getActivity())
                .alwaysShow()
                .setPrimaryText("پست جدید")
                .setAccentColor(Color.WHITE)  
                .setSecondaryText("پست جدید خود را ارسال کنید.")
                .show(newPostButton);
            }
        });
    }
    
    
    private void showWebViewDialog(String url, String title){
        startActivity(new Intent(getActivity(), WebViewActivity.class)
        .putExtra("WEB_DIALOG_URL", url)
        .putExtra("NOVEL_TITLE", title));
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only TYPE 100 is handled: the returned post is put at the top and the list scrolls
        // there. Other types are ignored.
        if (requestCode == REQUEST_NEW_POST && resultCode == Activity.RESULT_OK) {
            Post newPost = (Post) data.getSerializableExtra("POST");
            final int postType = data.getIntExtra("TYPE", 0);
            switch (postType) {
                
                //A new status is posted, so it is added to the top of the recycler view.
                case 100:
                    adapter.insertPost(newPost, 0);
                    recyclerView.scrollToPosition(0);
                    break;

            }

        }
        
        // TYPE 300 removes the row at clickedPosition, and TYPE 200 replaces it with the returned
        // post. Other types leave the list unchanged.
        if (requestCode == REQUEST_MANAGE_POST && resultCode == Activity.RESULT_OK) {
            int postType = data.getIntExtra("TYPE", 0);
            switch (postType) {
                case 300:
                    adapter.removeAt(clickedPosition);
                    break;
                
                case 200: 
                    Post post = (Post) data.getSerializableExtra("POST");
                    adapter.replacePost(post, clickedPosition);
                    break;
            }
        }
        
        // A profile or page screen can return NEED_TO_REFRESH_WALL set to true, and then the whole
        // wall is reloaded. This path does not check loading.
        if ((requestCode == REQUEST_PROFILE || requestCode == REQUEST_PAGE) && resultCode == Activity.RESULT_OK) {
            boolean needToRefresh = data.getBooleanExtra("NEED_TO_REFRESH_WALL", false);
            if (needToRefresh) {
                new RefreshWallTask().execute();
            }
        }
    }
    
    
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.wall_btn_new_post:
                startActivityForResult(new Intent(getContext(), NewPostActivity.class), REQUEST_NEW_POST);
                break;
                
            case R.id.wall_txt_scroll_to_top:
                // Scrolls back to the first post with an animation.
                recyclerView.smoothScrollToPosition(0);
                break;
                
            default:
                break;
        }
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wall, container, false);
        bindViews(root);
        // The first load fetches page 1, since page starts at 1.
        new LoadMoreTask().execute();
        return root;
    }
    
}
