/*
 * Displays a thread of comments in which each entry is drawn either as a top-level comment or as a
 * reply, chosen from its is_reply flag. Each kind has its own layout and holder. Top-level
 * comments carry a reply control that toggles a single selected position, highlights it and
 * reports the change through CommentListener.onReplyToggle. Both kinds report delete taps and taps
 * on the author's name, username or avatar. The delete control is shown only to the page owner or
 * to the entry's author, both compared with the current user's id read at construction.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Comment;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns these view type codes, and both onCreateViewHolder and
     * onBindViewHolder switch on them. The two switches must agree, or a holder cast will fail.
     */
    private final int        TYPE_COMMENT = 0;
    private final int        TYPE_REPLY   = 1;
    private List  <Comment>   comments;
    private CommentListener    listener;
    // Position of the comment being replied to, -1 if none
    private int selectedPosition = -1;
    /**
     * Read once in the constructor, so a change of logged-in user needs a new adapter.
     */
    private int      currentUserId;
    /**
     * Id of the user who owns the page these comments belong to. When it equals currentUserId,
     * every delete control is shown.
     */
    private int            ownerId;
    private int       highlightColor;
    private int          textColor;

    public interface CommentListener {
         void onDeleteComment(Comment comment);
         void onUserClick    (int userId);
         void onReplyToggle  (boolean selected, Comment comment);
    }

    /**
     * Resets the selection and tells the listener, passing a null comment. It does not rebind
     * rows, so a highlighted reply control keeps its color until that row is bound again.
     */
    public void clearSelection() {
        selectedPosition = -1;
        if (listener != null) {
            listener.onReplyToggle(false, null); }
    }

    /**
     * Needs App.onCreate to have run, since it reads the user id and the two colors through the
     * application context from App.getInstance.
     */
    public CommentAdapter(int ownerId) {
        this.ownerId   = ownerId;
        currentUserId  = AppUtils.getMyId(App.getInstance().getApplicationContext());
        highlightColor = android.support.v4.content.ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.lightGreen600);
        textColor      = android.support.v4.content.ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.lightTextColor);
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before the adapter is attached, because getItemCount and getItemViewType read
     * the list without a null check.
     */
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // is_reply 1 selects the reply layout; 0 and any other value fall back to a top-level
        // comment.
        switch (comments.get(position).getIs_reply()) {
            case 0: return TYPE_COMMENT;
            case 1: return TYPE_REPLY;
            default:return TYPE_COMMENT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Comment comment = comments.get(position);
        switch (getItemViewType(position)) {
            case TYPE_COMMENT:
                CommentViewHolder commentHolder = (CommentViewHolder) holder;
                commentHolder.nameView.setText(comment.getName());
                commentHolder.usernameView.setText("@" + comment.getUsername());
                commentHolder.textView.setText(comment.getText());
                commentHolder.dateView.setText(comment.getTimestamp());
                Glide.with(commentHolder.avatarView.getContext()).load(comment.getPic_url()).placeholder(R.drawable.user_placeholder)
                .override(128, 128).centerCrop().into(commentHolder.avatarView);

                // selectedPosition is a list position, not a comment. Inserting or removing rows
                // above it makes the highlight follow whatever entry lands at that index.
                if (selectedPosition == position) {
                    commentHolder.replyView    .setTextColor(highlightColor);
                    commentHolder.replyIconView.setTextColor(highlightColor);
                } else {
                    commentHolder.replyView    .setTextColor(textColor);
                    commentHolder.replyIconView.setTextColor(textColor);
                }

                // Example: with ownerId 3 and currentUserId 8, a comment by user 8 shows delete
                // and a comment by user 5 hides it. With currentUserId 3, every comment shows
                // delete.
                if (ownerId == currentUserId || comment.getUser_id() == currentUserId) {
                    commentHolder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    commentHolder.deleteView.setVisibility(View.GONE);
                }
                break;

            case TYPE_REPLY:
                ReplyViewHolder replyHolder = (ReplyViewHolder) holder;
                replyHolder.nameView.setText(comment.getName());
                replyHolder.usernameView.setText("@" + comment.getUsername());
                replyHolder.textView.setText(comment.getText());
                replyHolder.dateView.setText(comment.getTimestamp());
                Glide.with(replyHolder.avatarView.getContext()).load(comment.getPic_url()).placeholder(R.drawable.user_placeholder)
                        .override(128, 128).centerCrop().into(replyHolder.avatarView);

                // Applies the same owner-or-author rule as for top-level comments.
                if (ownerId == currentUserId || comment.getUser_id() == currentUserId) {
                    replyHolder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    replyHolder.deleteView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_COMMENT:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_comment      , parent, false));

            case TYPE_REPLY:
                return new ReplyViewHolder  (LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_comment_reply, parent, false));

            // Unknown view types get the top-level layout, which matches the fallback in
            // getItemViewType.
            default:
                return new CommentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_comment, parent, false));
        }
    }

    /**
     * Holder for top-level comments. Only this holder wires the reply text and icon, so replies
     * cannot be selected for replying.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView       nameView;
        IranSansTextView    usernameView;
        IranSansTextView       textView;
        IranSansTextView       dateView;
        IranSansTextView      replyView;
        MaterialIconTextView replyIconView;
        MaterialIconTextView deleteView;
        CircularImageView    avatarView;

        CommentViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            nameView      = (IranSansTextView  ) view.findViewById(R.id.item_comment_txt_name);
            usernameView  = (IranSansTextView  ) view.findViewById(R.id.item_comment_txt_username);
            textView      = (IranSansTextView  ) view.findViewById(R.id.item_comment_txt_text);
            dateView      = (IranSansTextView  ) view.findViewById(R.id.item_comment_txt_date);
            replyView     = (IranSansTextView  ) view.findViewById(R.id.item_comment_txt_reply);
            replyIconView = (MaterialIconTextView) view.findViewById(R.id.item_comment_txt_reply_icon);
            deleteView    = (MaterialIconTextView) view.findViewById(R.id.item_comment_txt_delete);
            avatarView    = (CircularImageView) view.findViewById(R.id.item_comment_img_user);
            // Name, username and avatar all lead to onUserClick, while the reply text and icon
            // share the toggle.
            replyIconView.setOnClickListener(this);
            replyView    .setOnClickListener(this);
            deleteView   .setOnClickListener(this);
            nameView     .setOnClickListener(this);
            usernameView .setOnClickListener(this);
            avatarView   .setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_comment_txt_reply_icon:
                case R.id.item_comment_txt_reply:
                    // The selection changes only while a listener is set, so with no listener a
                    // tap on reply has no visible effect.
                    if (listener != null) {
                        int position = getAdapterPosition();
                        // Tapping the selected comment again deselects it; tapping another comment
                        // moves the single selection there. Example: with position 2 selected, a
                        // tap at 5 selects 5 and calls onReplyToggle(true, comment 5). Tapping 5
                        // again resets the selection to -1 and calls onReplyToggle(false, comment
                        // 5).
                        if (selectedPosition == position) {
                            selectedPosition = -1;
                            listener.onReplyToggle(false, comments.get(getAdapterPosition()));
                        } else {
                            selectedPosition = position;
                            listener.onReplyToggle(true , comments.get(getAdapterPosition()));
                        }
                        // A full rebind repaints both the newly highlighted row and the row that
                        // lost the highlight.
                        notifyDataSetChanged();
                    }
                    break;

                case R.id.item_comment_txt_delete:
                    if (listener != null) {
                        listener.onDeleteComment(comments.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_comment_txt_name:
                case R.id.item_comment_txt_username:
                case R.id.item_comment_img_user:
                    if (listener != null) {
                        listener.onUserClick(comments.get(getAdapterPosition()).getUser_id());
                    }
                    break;
            }
        }
    }

    /**
     * Holder for replies, using the reply layout's own view ids. It has the same author and delete
     * actions as top-level comments but no reply control.
     */
    private class ReplyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView    nameView;
        IranSansTextView    usernameView;
        IranSansTextView    textView;
        IranSansTextView    dateView;
        MaterialIconTextView deleteView;
        CircularImageView avatarView;

        ReplyViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            nameView     = (IranSansTextView     ) view.findViewById(R.id.item_comment_reply_txt_name);
            usernameView = (IranSansTextView     ) view.findViewById(R.id.item_comment_reply_txt_username);
            textView     = (IranSansTextView     ) view.findViewById(R.id.item_comment_reply_txt_text);
            dateView     = (IranSansTextView     ) view.findViewById(R.id.item_comment_reply_txt_date);
            deleteView   = (MaterialIconTextView ) view.findViewById(R.id.item_comment_reply_txt_delete);
            avatarView   = (CircularImageView)    view.findViewById(R.id.item_comment_reply_img_user);
            nameView    .setOnClickListener(this);
            usernameView.setOnClickListener(this);
            avatarView  .setOnClickListener(this);
            deleteView  .setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_comment_reply_txt_delete:
                    if (listener != null) {
                        listener.onDeleteComment(comments.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_comment_reply_txt_name:
                case R.id.item_comment_reply_txt_username:
                case R.id.item_comment_reply_img_user:
                    if (listener != null) {
                        listener.onUserClick(comments.get(getAdapterPosition()).getUser_id());
                    }
                    break;
                default: break;
            }
        }
    }
}
