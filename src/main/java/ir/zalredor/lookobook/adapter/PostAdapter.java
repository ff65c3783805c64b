/*
 * Shows a mixed feed of posts in a RecyclerView and passes every tap on a row to one
 * PostActionListener. Each post's getType() value picks both the row layout in onCreateViewHolder
 * and the binding branch in onBindViewHolder, so those two switches and the view holder classes
 * must stay in step. The adapter and its inner view holders share the posts list and the listener.
 * The holders read both at click time rather than copying them. Likes are toggled on the Post
 * object right away, and toggleOrder reverses the list and flips the numbering used by the compact
 * novel rows.
 */
package ir.zalredor.lookobook.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.model.SharedPost;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row types handled: 1 profile post, 2 novel post, 3 page post, 4 shared post, 20 compact numbered
 * novel entry, 22 horizontal strip of suggested pages; any other type is inflated as a profile
 * post row but no bind branch fills it in.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, used by reference; it is null until a constructor argument or setPosts
     * supplies it, and every count, bind and click reads it.
     */
    private List<Post> posts;
    /**
     * Colour resource ids for the index badge of type 20 rows, reused cyclically by colorAt; must
     * be set and non-empty before such a row is bound.
     */
    private List<Integer> colorIds;
    /**
     * True while posts are in their original order; toggleOrder flips it, and type 20 rows use it
     * to number from the top or from the bottom.
     */
    private boolean ascending = true;
    /**
     * Receives all row actions; every callback site checks it for null, so taps are silently
     * ignored until one is set.
     */
    private PostActionListener listener;

    /**
     * Can be called at any time, even after holders exist, because the holders read this field
     * when clicked, not when created.
     */
    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    /**
     * Appends to the current list without notifying the RecyclerView, so the caller must call a
     * notify method afterwards; throws if no list has been set yet.
     */
    public void addPosts(List<Post> posts) {
        this.posts.addAll(posts);
    }

    /**
     * Stores the caller's list itself, so later changes to it show through once the adapter is
     * notified; no notify is issued here.
     */
    public void setPosts(List<Post> posts) {
        this.posts = posts;
    }

    /**
     * The list is indexed by row position modulo its size, so a short list repeats its colours
     * down the feed.
     */
    public void setColorIds(List<Integer> colorIds) {
        this.colorIds = colorIds;
    }

    /**
     * Removes and animates a single row; pairs with the position handed to onPostManaged, which is
     * a valid index right after the tap.
     */
    public void removeAt(int position) {
        posts.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Inserts at the given index and shifts later rows down; position may equal getItemCount() to
     * append.
     */
    public void insertPost(Post post, int position) {
        posts.add(position, post);
        notifyItemInserted(position);
    }

    /**
     * Swaps the post in place and triggers a rebind of just that row, for example after the post
     * was edited elsewhere.
     */
    public void replacePost(Post post, int position) {
        posts.set(position, post);
        notifyItemChanged(position);
    }

    /**
     * Wraps the given list directly; see setPosts for the sharing rule.
     */
    public PostAdapter(List<Post> posts) {
        this.posts = posts;
    }

    /**
     * Leaves posts null, so setPosts must run before the RecyclerView asks for the item count.
     */
    public PostAdapter() {

    }

    /**
     * Inflates the layout that matches the type from getItemViewType; inflating with attachToRoot
     * false lets the RecyclerView attach the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new ProfilePostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false));
            case 3:
                return new PagePostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_post, parent, false));
            case 4:
                return new SharedPostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_post, parent, false));
            case 2:
                return new NovelPostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_novel_post, parent, false));
            case 20:
                return new NovelSimpleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_novel_post_simple, parent, false));
            case 22:
                return new SuggestPagesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggest_page_post, parent, false));
            default:
                return new ProfilePostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false));
        }
    }

    /**
     * Throws if posts was never set.
     */
    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * The view type is the post's own type code, so the numbers in onCreateViewHolder and
     * onBindViewHolder are server values, not local constants.
     */
    @Override
    public int getItemViewType(int position) {
        Post post = posts.get(position);
        return post.getType();
    }

    /**
     * Fills a recycled or new holder from the post at this position; the cast in each branch
     * relies on the holder having been created for the same type code.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Post post = posts.get(position);
        switch (getItemViewType(position)) {
            case 1: {
                ProfilePostViewHolder postViewHolder = (ProfilePostViewHolder) holder;
                postViewHolder.nameText.setText(post.getName());
                postViewHolder.usernameText.setText("@" + post.getUsername());
                postViewHolder.contentText.setText(post.getText());
                postViewHolder.timeText.setText(post.getCreated_at());
                // The count is shown with a fixed suffix string; the same format is rebuilt by the
                // like handlers, so both must change together.
                postViewHolder.likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                postViewHolder.commentsCountText.setText(post.getComments() + " \u0646\u0638\u0631");

                // Both branches set icon and colour because holders are recycled, and a row that
                // showed a liked post must be reset for an unliked one.
                if (post.getIs_like() == 1) {
                    postViewHolder.likeIcon.setText(postViewHolder.likeIcon.getContext().getString(R.string.mi_heart));
                    postViewHolder.likeIcon.setTextColor(ContextCompat.getColor(postViewHolder.likeIcon.getContext(), R.color.red400));
                } else {
                    postViewHolder.likeIcon.setText(postViewHolder.likeIcon.getContext().getString(R.string.mi_heart_outline));
                    postViewHolder.likeIcon.setTextColor(ContextCompat.getColor(postViewHolder.likeIcon.getContext(), R.color.lightTextColor));
                }

                // Avatar is requested at 128x128 and center-cropped, with a placeholder shown
                // while it loads or if it fails.
                Glide.with(postViewHolder.avatarImage.getContext())
                        .load(post.getAvatar())
                        .placeholder(R.drawable.user_placeholder)
                        .override(128, 128)
                        .centerCrop()
                        .into(postViewHolder.avatarImage);

                // A null or empty picture hides the image view; setting VISIBLE again in the other
                // branch undoes a GONE left by a previous post in this recycled holder.
                if (post.getPic() != null && post.getPic().length() > 0) {
                    postViewHolder.postImage.setVisibility(View.VISIBLE);
                    Glide.with(postViewHolder.postImage.getContext())
                            .load(post.getPic())
                            .placeholder(R.drawable.post_placeholder)
                            .override(400, 400)
                            .centerCrop()
                            .into(postViewHolder.postImage);
                } else {
                    postViewHolder.postImage.setVisibility(View.GONE);
                }
                break;
            }

            // Novel posts bind exactly like profile posts; only the holder class and layout
            // differ, which adds the read button.
            case 2: {
                NovelPostViewHolder postViewHolder = (NovelPostViewHolder) holder;
                postViewHolder.nameText.setText(post.getName());
                postViewHolder.usernameText.setText("@" + post.getUsername());
                postViewHolder.contentText.setText(post.getText());
                postViewHolder.timeText.setText(post.getCreated_at());
                postViewHolder.likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                postViewHolder.commentsCountText.setText(post.getComments() + " \u0646\u0638\u0631");

                if (post.getIs_like() == 1) {
                    postViewHolder.likeIcon.setText(postViewHolder.likeIcon.getContext().getString(R.string.mi_heart));
                    postViewHolder.likeIcon.setTextColor(ContextCompat.getColor(postViewHolder.likeIcon.getContext(), R.color.red400));
                } else {
                    postViewHolder.likeIcon.setText(postViewHolder.likeIcon.getContext().getString(R.string.mi_heart_outline));
                    postViewHolder.likeIcon.setTextColor(ContextCompat.getColor(postViewHolder.likeIcon.getContext(), R.color.lightTextColor));
                }

                Glide.with(postViewHolder.avatarImage.getContext())
                        .load(post.getAvatar())
                        .placeholder(R.drawable.user_placeholder)
                        .override(128, 128)
                        .centerCrop()
                        .into(postViewHolder.avatarImage);

                if (post.getPic() != null && post.getPic().length() > 0) {
                    postViewHolder.postImage.setVisibility(View.VISIBLE);
                    Glide.with(postViewHolder.postImage.getContext())
                            .load(post.getPic())
                            .placeholder(R.drawable.post_placeholder)
                            .override(400, 400)
                            .centerCrop()
                            .into(postViewHolder.postImage);
                } else {
                    postViewHolder.postImage.setVisibility(View.GONE);
                }
                break;
            }

            // Page posts use the same binding as profile posts against their own layout ids.
            case 3: {
                PagePostViewHolder postViewHolder = (PagePostViewHolder) holder;
                postViewHolder.nameText.setText(post.getName());
                postViewHolder.usernameText.setText("@" + post.getUsername());
                postViewHolder.contentText.setText(post.getText());
                postViewHolder.timeText.setText(post.getCreated_at());
                postViewHolder.likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                postViewHolder.commentsCountText.setText(post.getComments() + " \u0646\u0638\u0631");

                if (post.getIs_like() == 1) {
                    postViewHolder.likeIcon.setText(postViewHolder.likeIcon.getContext().getString(R.string.mi_heart));
                    postViewHolder.likeIcon.setTextColor(ContextCompat.getColor(postViewHolder.likeIcon.getContext(), R.color.red400));
                } else {
                    postViewHolder.likeIcon.setText(postViewHolder.likeIcon.getContext().getString(R.string.mi_heart_outline));
                    postViewHolder.likeIcon.setTextColor(ContextCompat.getColor(postViewHolder.likeIcon.getContext(), R.color.lightTextColor));
                }

                Glide.with(postViewHolder.avatarImage.getContext())
                        .load(post.getAvatar())
                        .placeholder(R.drawable.user_placeholder)
                        .override(128, 128)
                        .centerCrop()
                        .into(postViewHolder.avatarImage);

                if (post.getPic() != null && post.getPic().length() > 0) {
                    postViewHolder.postImage.setVisibility(View.VISIBLE);
                    Glide.with(postViewHolder.postImage.getContext())
                            .load(post.getPic())
                            .placeholder(R.drawable.post_placeholder)
                            .override(400, 400)
                            .centerCrop()
                            .into(postViewHolder.postImage);
                } else {
                    postViewHolder.postImage.setVisibility(View.GONE);
                }

                break;
            }

            // A shared post shows the sharer's name, username, avatar, time and counts, but the
            // text and picture of the original post from getShared_post().
            case 4: {
                SharedPostViewHolder sharedPostViewHolder = (SharedPostViewHolder) holder;
                // Assumed non-null for type 4; every field read below that uses sharedPost would
                // throw otherwise.
                SharedPost sharedPost = post.getShared_post();
                sharedPostViewHolder.nameText.setText(post.getName());
                sharedPostViewHolder.usernameText.setText("@" + post.getUsername());
                sharedPostViewHolder.sourceNameText.setText(sharedPost.getName());
                sharedPostViewHolder.contentText.setText(sharedPost.getText());
                sharedPostViewHolder.timeText.setText(post.getCreated_at());
                sharedPostViewHolder.likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                sharedPostViewHolder.commentsCountText.setText(post.getComments() + " \u0646\u0638\u0631");

                if (post.getIs_like() == 1) {
                    sharedPostViewHolder.likeIcon.setText(sharedPostViewHolder.likesButton.getContext().getString(R.string.mi_heart));
                    sharedPostViewHolder.likeIcon.setTextColor(ContextCompat.getColor(sharedPostViewHolder.likeIcon.getContext(), R.color.red400));
                } else {
                    sharedPostViewHolder.likeIcon.setText(sharedPostViewHolder.likesButton.getContext().getString(R.string.mi_heart_outline));
                    sharedPostViewHolder.likeIcon.setTextColor(ContextCompat.getColor(sharedPostViewHolder.likeIcon.getContext(), R.color.lightTextColor));
                }

                Glide.with(sharedPostViewHolder.avatarImage.getContext())
                        .load(post.getAvatar())
                        .placeholder(R.drawable.user_placeholder)
                        .override(128, 128)
                        .centerCrop()
                        .into(sharedPostViewHolder.avatarImage);

                // The image check uses the original post's picture, not the sharer's, so a sharer
                // post with no picture still shows one here.
                if (sharedPost.getPic() != null && sharedPost.getPic().length() > 0) {
                    sharedPostViewHolder.postImage.setVisibility(View.VISIBLE);
                    Glide.with(sharedPostViewHolder.postImage.getContext())
                            .load(sharedPost.getPic())
                            .placeholder(R.drawable.post_placeholder)
                            .override(400, 400)
                            .centerCrop()
                            .into(sharedPostViewHolder.postImage);
                } else {
                    sharedPostViewHolder.postImage.setVisibility(View.GONE);
                }

                break;
            }

            // Compact row: the number comes from the position and the ascending flag, and the
            // badge colour from colorAt. The badge background is mutated before recolouring so the
            // change does not spread to other rows sharing the same drawable state. The cast
            // assumes the layout gives indexText a GradientDrawable background.
            case 20: {
                NovelSimpleViewHolder novelSimpleViewHolder = (NovelSimpleViewHolder) holder;
                if (ascending) {
                    // Ascending numbering is one-based, so position 0 shows 1.
                    novelSimpleViewHolder.indexText.setText(String.valueOf((position + 1)));
                } else {
                    // Descending numbering counts down from the size; with 10 posts, position 0
                    // shows 10 and position 9 shows 1.
                    novelSimpleViewHolder.indexText.setText(String.valueOf(getItemCount() - position));
                }
                novelSimpleViewHolder.titleText.setText(post.getTitle());
                novelSimpleViewHolder.likeCountText.setText(String.valueOf(post.getLikes()));
                novelSimpleViewHolder.commentCountText.setText(String.valueOf(post.getComments()));
                novelSimpleViewHolder.shareCountText.setText(String.valueOf(post.getShares()));

                ((GradientDrawable) novelSimpleViewHolder.indexText.getBackground().mutate())
                        .setColor(ContextCompat.getColor(App.getInstance().getApplicationContext(), colorAt(position)));
                break;
            }

            case 22: {
                SuggestPagesViewHolder suggestPagesViewHolder = (SuggestPagesViewHolder) holder;
                // Each suggestion holder owns its own inner adapter, so a recycled holder just
                // gets new pages and a full refresh.
                suggestPagesViewHolder.suggestAdapter.setPages(post.getSugg());
                suggestPagesViewHolder.suggestAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Picks a colour cyclically; both branches give the same index as position % size, e.g. with 5
     * colours position 7 uses index 2, and position 3 uses index 3 directly.
     */
    private int colorAt(int position) {
        return position < colorIds.size() ? colorIds.get(position) : colorIds.get(position % colorIds.size());
    }

    /**
     * Reverses the rows by building a new list, so after this call the adapter no longer shares
     * the list passed to setPosts or the constructor. Returns the new ascending flag so the caller
     * can update its own sort control.
     */
    public boolean toggleOrder() {
        List<Post> tmp = new ArrayList<>();
        for (int i = posts.size() - 1 ; i >= 0 ; i--)
            tmp.add(posts.get(i));

        posts = tmp;
        // Flipping the flag after reversing keeps the numbering tied to the original order: after
        // one toggle with 10 posts, the first row shows 10.
        ascending = !ascending;
        // A full refresh is needed because every row's position, and so its number and badge
        // colour, changes.
        notifyDataSetChanged();
        return ascending;
    }

    /**
     * Holder for type 1 rows; as a non-static inner class it reaches the adapter's posts and
     * listener, and it is its own click handler for every tappable view.
     */
    private class ProfilePostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameText, usernameText, contentText, timeText, likesCountText, commentsCountText, shareText;
        MaterialIconTextView likeIcon;
        ImageView postImage;
        CircularImageView avatarImage;
        LinearLayout likesButton, commentsButton, shareButton;

        ProfilePostViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        /**
         * Caches the row views once per holder so binding does no lookups; every id here must
         * exist in item_post or the click setup below throws.
         */
        private void initViews(View itemView) {
            timeText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_time);
            nameText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_name);
            usernameText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_username);
            contentText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_text);
            likesCountText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_likes_count);
            likeIcon = (MaterialIconTextView) itemView.findViewById(R.id.item_profile_post_txt_like);
            commentsCountText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_comments_count);
            shareText = (IranSansTextView) itemView.findViewById(R.id.item_profile_post_txt_share);
            postImage = (ImageView) itemView.findViewById(R.id.item_profile_post_img);
            avatarImage = (CircularImageView) itemView.findViewById(R.id.item_profile_post_img_user);
            likesButton = (LinearLayout) itemView.findViewById(R.id.item_profile_post_btn_likes);
            commentsButton = (LinearLayout) itemView.findViewById(R.id.item_profile_post_btn_comments);
            shareButton = (LinearLayout) itemView.findViewById(R.id.item_profile_post_btn_share);

            // Forces the post image to a square, matching the 400x400 center-cropped load in
            // onBindViewHolder.
            AppUtils.applyAspectRatio(postImage, 1, 1);

            // Every view registered here must have a matching case in onClick keyed by its id, or
            // taps on it do nothing.
            likeIcon.setOnClickListener(this);
            likesCountText.setOnClickListener(this);
            commentsCountText.setOnClickListener(this);
            shareText.setOnClickListener(this);
            nameText.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            postImage.setOnClickListener(this);
            itemView.findViewById(R.id.item_profile_post_txt_comments_icon).setOnClickListener(this);
            itemView.findViewById(R.id.item_profile_post_txt_share_icon).setOnClickListener(this);
            itemView.findViewById(R.id.item_profile_post_txt_manage).setOnClickListener(this);

            // Highlights hashtags in the post text with the hashtag colour and forwards a tapped
            // tag to the listener; it is attached once per holder, and the listener is looked up
            // only when a tag is tapped.
            com.volokh.danylo.hashtaghelper.HashTagHelper.Creator
                    .create(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.hashtagColor), new com.volokh.danylo.hashtaghelper.HashTagHelper.OnHashTagClickListener() {
                        @Override
                        public void onHashTagClicked(String hashtag) {
                            if (listener != null)
                                listener.onHashtagClicked(hashtag);
                        }
                    }, AppUtils.specialChars)
                    .handle(contentText);
        }


        /**
         * Each case finds its post by getAdapterPosition(), so the right post is used even after
         * inserts, removes or toggleOrder have shifted rows.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_profile_post_txt_comments_count:
                case R.id.item_profile_post_txt_comments_icon:
                    if (listener != null)
                        listener.onCommentsClicked(posts.get(getAdapterPosition()));
                    break;

                // Optimistic like toggle: the listener is told first, then the Post's flag and
                // count are flipped and this row is redrawn without a rebind. Because the list
                // holds the same Post object, a later rebind shows the new state. The listener
                // sees the flag as it was before the tap, e.g. is_like 0 and likes 4, which
                // becomes 1 and 5 right after.
                case R.id.item_profile_post_txt_like:
                    if (listener != null) {
                        Post post = posts.get(getAdapterPosition());
                        listener.onPostLiked(post);
                        likeIcon.startAnimation(AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), R.anim.anim_like));
                        if (post.getIs_like() == 0) {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart));
                            post.setIs_like(1);
                            post.setLikes(post.getLikes() + 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.red400));
                        } else {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart_outline));
                            post.setIs_like(0);
                            post.setLikes(post.getLikes() - 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.lightTextColor));
                        }
                    }
                    break;

                case R.id.item_profile_post_img_user:
                case R.id.item_profile_post_txt_name:
                    if (listener != null)
                        listener.onPostClicked(posts.get(getAdapterPosition()));
                    break;

                // The share icon and the share text both pass the post's own id.
                case R.id.item_profile_post_txt_share_icon:
                case R.id.item_profile_post_txt_share:
                    if (listener != null)
                        listener.onShareClicked(posts.get(getAdapterPosition()).getId());
                    break;

                // Passes the position with the post so the listener can later call removeAt or
                // replacePost for this row.
                case R.id.item_profile_post_txt_manage:
                    if (listener != null) {
                        int position = getAdapterPosition();
                        listener.onPostManaged(posts.get(position), position);
                        break;
                    }

                case R.id.item_profile_post_img:
                    if (listener != null)
                        listener.onImageClicked(posts.get(getAdapterPosition()));
                    break;

                case R.id.item_profile_post_txt_likes_count:
                    if (listener != null) {
                        listener.onLikesClicked(posts.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    /**
     * Holder for type 3 rows; same views, behaviour and hashtag handling as the profile holder,
     * bound to item_page_post ids.
     */
    private class PagePostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameText, usernameText, contentText, timeText, likesCountText, commentsCountText, shareText;
        MaterialIconTextView likeIcon;
        ImageView postImage;
        CircularImageView avatarImage;
        LinearLayout likesButton, commentsButton, shareButton;

        PagePostViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        /**
         * Every id here must exist in item_page_post.
         */
        private void initViews(View itemView) {
            timeText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_time);
            nameText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_name);
            usernameText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_username);
            contentText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_text);
            likesCountText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_likes_count);
            likeIcon = (MaterialIconTextView) itemView.findViewById(R.id.item_page_post_txt_like);
            commentsCountText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_comments_count);
            shareText = (IranSansTextView) itemView.findViewById(R.id.item_page_post_txt_share);
            postImage = (ImageView) itemView.findViewById(R.id.item_page_post_img);
            avatarImage = (CircularImageView) itemView.findViewById(R.id.item_page_post_img_user);
            likesButton = (LinearLayout) itemView.findViewById(R.id.item_page_post_btn_likes);
            commentsButton = (LinearLayout) itemView.findViewById(R.id.item_page_post_btn_comments);
            shareButton = (LinearLayout) itemView.findViewById(R.id.item_page_post_btn_share);

            AppUtils.applyAspectRatio(postImage, 1, 1);

            likeIcon.setOnClickListener(this);
            likesCountText.setOnClickListener(this);
            commentsCountText.setOnClickListener(this);
            shareText.setOnClickListener(this);
            nameText.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            postImage.setOnClickListener(this);
            itemView.findViewById(R.id.item_page_post_txt_manage).setOnClickListener(this);
            itemView.findViewById(R.id.item_page_post_txt_comments_icon).setOnClickListener(this);
            itemView.findViewById(R.id.item_page_post_txt_share_icon).setOnClickListener(this);

            com.volokh.danylo.hashtaghelper.HashTagHelper.Creator
                    .create(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.hashtagColor), new com.volokh.danylo.hashtaghelper.HashTagHelper.OnHashTagClickListener() {
                        @Override
                        public void onHashTagClicked(String hashtag) {
                            if (listener != null)
                                listener.onHashtagClicked(hashtag);
                        }
                    }, AppUtils.specialChars)
                    .handle(contentText);
        }


        /**
         * Like toggling follows the profile holder: listener first, then the local flip of flag,
         * count and icon.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_page_post_txt_comments_count:
                case R.id.item_page_post_txt_comments_icon:
                    if (listener != null)
                        listener.onCommentsClicked(posts.get(getAdapterPosition()));
                    break;

                case R.id.item_page_post_txt_like:
                    if (listener != null) {
                        Post post = posts.get(getAdapterPosition());
                        listener.onPostLiked(post);
                        likeIcon.startAnimation(AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), R.anim.anim_like));
                        if (post.getIs_like() == 0) {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart));
                            post.setIs_like(1);
                            post.setLikes(post.getLikes() + 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.red400));
                        } else {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart_outline));
                            post.setIs_like(0);
                            post.setLikes(post.getLikes() - 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.lightTextColor));
                        }
                    }
                    break;

                case R.id.item_page_post_img_user:
                case R.id.item_page_post_txt_name:
                    if (listener != null)
                        listener.onPostClicked(posts.get(getAdapterPosition()));
                    break;

                case R.id.item_page_post_txt_share_icon:
                case R.id.item_page_post_txt_share:
                    if (listener != null) {
                        listener.onShareClicked(posts.get(getAdapterPosition()).getId());
                    }
                    break;

                case R.id.item_page_post_txt_manage:
                    if (listener != null) {
                        int position = getAdapterPosition();
                        listener.onPostManaged(posts.get(position), position);
                        break;
                    }

                case R.id.item_page_post_img:
                    if (listener != null) {
                        listener.onImageClicked(posts.get(getAdapterPosition()));
                        break;
                    }

                case R.id.item_page_post_txt_likes_count:
                    if (listener != null) {
                        listener.onLikesClicked(posts.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    /**
     * Holder for type 4 rows; besides the usual actions it has a source name view that leads to
     * the original post.
     */
    private class SharedPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameText, usernameText, contentText, timeText, likesCountText, commentsCountText, shareText, sourceNameText;
        ImageView postImage;
        MaterialIconTextView likeIcon;
        CircularImageView avatarImage;
        LinearLayout likesButton, commentsButton, shareButton;

        SharedPostViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View itemView) {
            timeText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_time);
            nameText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_name);
            usernameText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_username);
            sourceNameText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_source_name);
            contentText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_text);
            likesCountText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_likes_count);
            likeIcon = (MaterialIconTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_like);
            commentsCountText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_comments_count);
            shareText = (IranSansTextView) itemView.findViewById(R.id.item_profile_shared_post_txt_share);
            postImage = (ImageView) itemView.findViewById(R.id.item_profile_shared_post_img);
            avatarImage = (CircularImageView) itemView.findViewById(R.id.item_profile_shared_post_img_user);
            likesButton = (LinearLayout) itemView.findViewById(R.id.item_profile_shared_post_btn_likes);
            commentsButton = (LinearLayout) itemView.findViewById(R.id.item_profile_shared_post_btn_comments);
            shareButton = (LinearLayout) itemView.findViewById(R.id.item_profile_shared_post_btn_share);

            AppUtils.applyAspectRatio(postImage, 1, 1);

            // The source name is registered as clickable, unlike in the other post holders.
            sourceNameText.setOnClickListener(this);
            likeIcon.setOnClickListener(this);
            likesCountText.setOnClickListener(this);
            commentsCountText.setOnClickListener(this);
            shareText.setOnClickListener(this);
            nameText.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            postImage.setOnClickListener(this);
            itemView.findViewById(R.id.item_profile_shared_post_txt_comments_icon).setOnClickListener(this);
            itemView.findViewById(R.id.item_profile_shared_post_txt_share_icon).setOnClickListener(this);
            itemView.findViewById(R.id.item_profile_shared_post_txt_manage).setOnClickListener(this);

            com.volokh.danylo.hashtaghelper.HashTagHelper.Creator
                    .create(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.hashtagColor), new com.volokh.danylo.hashtaghelper.HashTagHelper.OnHashTagClickListener() {
                        @Override
                        public void onHashTagClicked(String hashtag) {
                            if (listener != null) {
                                listener.onHashtagClicked(hashtag);
                            }
                        }
                    }, AppUtils.specialChars)
                    .handle(contentText);
        }


        @Override
        public void onClick(View v) {
            // Comments, likes, image and manage act on the sharer's post; share and source act on
            // the original post's ids.
            switch (v.getId()) {
                case R.id.item_profile_shared_post_txt_comments_count:
                case R.id.item_profile_shared_post_txt_comments_icon:
                    if (listener != null) {
                        listener.onCommentsClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_profile_shared_post_txt_like:
                    if (listener != null) {
                        Post post = posts.get(getAdapterPosition());
                        listener.onPostLiked(post);
                        likeIcon.startAnimation(AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), R.anim.anim_like));
                        if (post.getIs_like() == 0) {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart));
                            post.setIs_like(1);
                            post.setLikes(post.getLikes() + 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.red400));
                        } else {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart_outline));
                            post.setIs_like(0);
                            post.setLikes(post.getLikes() - 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.lightTextColor));
                        }
                    }
                    break;

                case R.id.item_profile_shared_post_img_user:
                case R.id.item_profile_shared_post_txt_name:
                    if (listener != null)
                        listener.onPostClicked(posts.get(getAdapterPosition()));
                    break;

                // Sharing a shared post passes the original post's id from getShared_post(), not
                // the sharer's post id.
                case R.id.item_profile_shared_post_txt_share:
                case R.id.item_profile_shared_post_txt_share_icon:
                    if (listener != null) {
                        listener.onShareClicked(posts.get(getAdapterPosition()).getShared_post().getId());
                    }
                    break;

                case R.id.item_profile_shared_post_img:
                    if (listener != null) {
                        listener.onImageClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                // The source tap passes getFk_post_share() from the sharer's post, not the id
                // inside getShared_post().
                case R.id.item_profile_shared_post_txt_source_name:
                    if (listener != null) {
                        listener.onSourceClicked(posts.get(getAdapterPosition()).getFk_post_share());
                    }
                    break;

                case R.id.item_profile_shared_post_txt_likes_count:
                    if (listener != null) {
                        listener.onLikesClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_profile_shared_post_txt_manage:
                    if (listener != null) {
                        int position = getAdapterPosition();
                        listener.onPostManaged(posts.get(position), position);
                    }
                    break;
            }
        }
    }

    /**
     * Holder for type 2 rows; same as the profile holder plus a read button that fires
     * onReadClicked.
     */
    private class NovelPostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameText, usernameText, contentText, timeText, likesCountText, commentsCountText, shareText;
        MaterialIconTextView likeIcon;
        ImageView postImage;
        CircularImageView avatarImage;
        LinearLayout likesButton, commentsButton, shareButton;

        NovelPostViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View itemView) {
            timeText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_time);
            nameText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_name);
            usernameText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_username);
            contentText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_text);
            likesCountText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_likes_count);
            likeIcon = (MaterialIconTextView) itemView.findViewById(R.id.item_novel_post_txt_like);
            commentsCountText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_comments_count);
            shareText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_txt_share);
            postImage = (ImageView) itemView.findViewById(R.id.item_novel_post_img);
            avatarImage = (CircularImageView) itemView.findViewById(R.id.item_novel_post_img_user);
            likesButton = (LinearLayout) itemView.findViewById(R.id.item_novel_post_btn_likes);
            commentsButton = (LinearLayout) itemView.findViewById(R.id.item_novel_post_btn_comments);
            shareButton = (LinearLayout) itemView.findViewById(R.id.item_novel_post_btn_share);

            AppUtils.applyAspectRatio(postImage, 1, 1);

            likeIcon.setOnClickListener(this);
            likesCountText.setOnClickListener(this);
            commentsCountText.setOnClickListener(this);
            shareText.setOnClickListener(this);
            nameText.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            postImage.setOnClickListener(this);
            itemView.findViewById(R.id.item_novel_post_txt_manage).setOnClickListener(this);
            itemView.findViewById(R.id.item_novel_post_txt_comments_icon).setOnClickListener(this);
            itemView.findViewById(R.id.item_novel_post_txt_share_icon).setOnClickListener(this);
            // The read button is the only view here that the other post holders do not register.
            itemView.findViewById(R.id.item_novel_post_btn_read).setOnClickListener(this);

            com.volokh.danylo.hashtaghelper.HashTagHelper.Creator
                    .create(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.hashtagColor), new com.volokh.danylo.hashtaghelper.HashTagHelper.OnHashTagClickListener() {
                        @Override
                        public void onHashTagClicked(String hashtag) {
                            if (listener != null) {
                                listener.onHashtagClicked(hashtag);
                            }
                        }
                    }, AppUtils.specialChars)
                    .handle(contentText);
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_novel_post_txt_comments_count:
                case R.id.item_novel_post_txt_comments_icon:
                    if (listener != null)
                        listener.onCommentsClicked(posts.get(getAdapterPosition()));
                    break;

                case R.id.item_novel_post_txt_like:
                    if (listener != null) {
                        Post post = posts.get(getAdapterPosition());
                        listener.onPostLiked(post);
                        likeIcon.startAnimation(AnimationUtils.loadAnimation(App.getInstance().getApplicationContext(), R.anim.anim_like));
                        if (post.getIs_like() == 0) {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart));
                            post.setIs_like(1);
                            post.setLikes(post.getLikes() + 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.red400));
                        } else {
                            likeIcon.setText(App.getInstance().getApplicationContext().getString(R.string.mi_heart_outline));
                            post.setIs_like(0);
                            post.setLikes(post.getLikes() - 1);
                            likesCountText.setText(post.getLikes() + " \u067e\u0633\u0646\u062f");
                            likeIcon.setTextColor(ContextCompat.getColor(likeIcon.getContext(), R.color.lightTextColor));
                        }
                    }
                    break;

                case R.id.item_novel_post_img_user:
                case R.id.item_novel_post_txt_name:
                    if (listener != null) {
                        listener.onPostClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_novel_post_txt_share_icon:
                case R.id.item_novel_post_txt_share:
                    if (listener != null) {
                        listener.onShareClicked(posts.get(getAdapterPosition()).getId());
                    }
                    break;

                case R.id.item_novel_post_txt_manage:
                    if (listener != null) {
                        int position = getAdapterPosition();
                        listener.onPostManaged(posts.get(position), position);
                    }
                    break;

                case R.id.item_novel_post_img:
                    if (listener != null) {
                        listener.onImageClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_novel_post_txt_likes_count:
                    if (listener != null) {
                        listener.onLikesClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_novel_post_btn_read:
                    if (listener != null) {
                        listener.onReadClicked(posts.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    /**
     * Holder for type 20 rows; shows only number, title and counts, and its clicks open comments,
     * likes or the title.
     */
    private class NovelSimpleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView indexText, titleText, likeCountText, commentCountText, shareCountText;

        NovelSimpleViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        private void initViews(View itemView) {
            indexText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_simple_txt_index);
            titleText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_simple_txt_title);
            likeCountText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_simple_txt_like_count);
            commentCountText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_simple_txt_comment_count);
            shareCountText = (IranSansTextView) itemView.findViewById(R.id.item_novel_post_simple_txt_share_count);

            // Each of these views is registered for clicks, so every action onClick handles needs
            // its view listed here.
            likeCountText.setOnClickListener(this);
            commentCountText.setOnClickListener(this);
            shareCountText.setOnClickListener(this);
            titleText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_novel_post_simple_txt_comment_count:
                    if (listener != null) {
                        listener.onCommentsClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_novel_post_simple_txt_like_count:
                    if (listener != null) {
                        listener.onLikesClicked(posts.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_novel_post_simple_txt_title:
                    if (listener != null) {
                        listener.onTitleClicked(posts.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    /**
     * Holder for type 22 rows: a nested horizontal list of suggested pages whose taps are passed
     * to the outer listener as onPageClicked.
     */
    private class SuggestPagesViewHolder extends RecyclerView.ViewHolder implements PageSuggestionAdapter.OnPageSuggestionClickListener {

        RecyclerView recyclerView;
        PageSuggestionAdapter suggestAdapter;

        SuggestPagesViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
        }

        /**
         * The inner adapter is created once per holder and refilled on each bind, so recycling
         * this row never builds a new adapter.
         */
        private void initViews(View itemView) {
            recyclerView = (RecyclerView) itemView.findViewById(R.id.item_suggest_page_post_rcv);

            suggestAdapter = new PageSuggestionAdapter();
            suggestAdapter.setOnPageSuggestionClickListener(this);

            // Horizontal with reverseLayout true, so the first suggested page sits at the end
            // where the layout starts.
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, true));
            // Turning off nested scrolling keeps this inner list from taking part in the outer
            // list's nested scrolling.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(suggestAdapter);
        }

        /**
         * Receives taps from the inner adapter and passes them on, checking the outer listener at
         * tap time.
         */
        @Override
        public void onPageSuggestionClick(Page page) {
            if (listener != null) {
                listener.onPageClicked(page);
            }
        }
    }

    /**
     * Callbacks for every row action; each is called on the UI thread from a click handler, and
     * only when a listener is set.
     */
    public interface PostActionListener {

        /**
         * Fired by a tap on the avatar or the name in any full post row.
         */
        void onPostClicked(Post post);

        /**
         * Gets the post's own id, except in shared rows, where it gets the original post's id.
         */
        void onShareClicked(int postId);

        /**
         * Fired by a tap on the likes count in full post rows and in compact rows.
         */
        void onLikesClicked(Post post);

        /**
         * Fired by the comments count or the comments icon, or by the comment count in compact
         * rows.
         */
        void onCommentsClicked(Post post);

        /**
         * Fired by a tap on the post picture; for shared rows the sharer's post is passed even
         * though the picture is the original's.
         */
        void onImageClicked(Post post);

        /**
         * Gets the tag text as reported by the hashtag helper on the content text.
         */
        void onHashtagClicked(String hashtag);

        /**
         * Called before the adapter flips the post's like flag and count, so the post still holds
         * the state from before the tap.
         */
        void onPostLiked(Post post);

        /**
         * Gets the adapter position at tap time along with the post, for use with removeAt or
         * replacePost.
         */
        void onPostManaged(Post post, int position);

        /**
         * Fired only from the suggested pages strip in type 22 rows.
         */
        void onPageClicked(Page page);

        /**
         * Fired only from the title of a compact type 20 row.
         */
        void onTitleClicked(Post post);

        /**
         * Fired only from the read button of a type 2 row.
         */
        void onReadClicked(Post post);

        /**
         * Gets getFk_post_share() of a shared post, fired by its source name.
         */
        void onSourceClicked(int postId);
    }
}
