/*
 * Shows a list of blocked users, each row with a name, an "@"-prefixed username and an avatar. A
 * tap on a row's unblock button is reported, with that row's Friend, to an OnUnblockListener. The
 * owner supplies the list through setFriends and can call removeFriend to drop a row from the list
 * and redraw it.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Friend;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class BlockedUsersAdapter extends RecyclerView.Adapter {

    /**
     * This list is shared with the caller. setFriends must run before the RecyclerView asks for
     * the item count, since getItemCount reads it without a null check.
     */
    private List<Friend> friends;
    private OnUnblockListener listener;

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override public int getItemCount() {
        return friends.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BlockedUserViewHolder) holder, position);
    }

    public BlockedUserViewHolder createHolder(ViewGroup parent, int viewType) {
        return new BlockedUserViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_blocked_user, parent, false));
    }

    public void bindHolder(BlockedUserViewHolder holder, int position) {
        Friend friend = friends.get(position);
        holder.nameView.setText(friend.getName());
        holder.usernameView.setText("@" + friend.getUsername());
        // Glide decodes the avatar at 128x128 pixels and center-crops it. The placeholder drawable
        // is shown until the load completes.
        Glide.with(holder.avatarView.getContext()).load(friend.getPic_url()).placeholder(R.drawable.user_placeholder)
        .override(128, 128).centerCrop().into(holder.avatarView); }

    class BlockedUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView         nameView;
        IranSansTextView         usernameView;
        CircularImageView       avatarView;

        BlockedUserViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            nameView     = (IranSansTextView  ) view.findViewById(R.id.item_blocked_txt_name);
            usernameView = (IranSansTextView  ) view.findViewById(R.id.item_blocked_txt_username);
            avatarView   = (CircularImageView) view.findViewById(R.id.item_blocked_img_user);
            // Only the unblock button gets a listener, so tapping elsewhere in the row does
            // nothing.
            view.findViewById(R.id.item_blocked_btn_unblock).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_blocked_btn_unblock:
                    if (listener != null) {
                        // The Friend is looked up by the holder's current adapter position, so it
                        // matches the row's present item even after earlier removals have shifted
                        // rows.
                        listener.onUnblock(friends.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    public void setOnUnblockListener(OnUnblockListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the first list element that equals the given Friend, then redraws every row. A
     * Friend that is not in the list leaves the list unchanged, but the rows are still redrawn.
     */
    public void removeFriend(Friend friend) {
        friends.remove(friend);
        notifyDataSetChanged();
    }

    public interface OnUnblockListener {
        void onUnblock(Friend friend);
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }
}
