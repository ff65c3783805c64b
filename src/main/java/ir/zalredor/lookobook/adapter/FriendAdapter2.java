/*
 * Shows Friend items in a RecyclerView: each row gets the name, the username prefixed with "@",
 * and an avatar loaded through Glide. An unfriend button is shown or hidden for every row,
 * depending on the flag given to the constructor. setFriends must supply the list before the
 * RecyclerView asks for the count, because getItemCount reads the list directly. A click on a row
 * or its button looks up the Friend at the holder's current position and hands it to the optional
 * listener.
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
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class FriendAdapter2 extends RecyclerView.Adapter {

    /**
     * Kept by reference, so removeFriend changes the caller's own list.
     */
    private List<Friend> friends;
    /**
     * Read in bindViews when each holder is built, so it cannot change how rows already created
     * look.
     */
    private boolean showUnfriend;
    /**
     * May be null; clicks are then ignored.
     */
    private OnFriendActionListener listener;

    public interface OnFriendActionListener {
        void onFriendClick(Friend friend);
        void onUnfriendClick(Friend friend);
    }

    public void setOnFriendActionListener(OnFriendActionListener listener) {
        this.listener = listener;
    }

    public FriendAdapter2(boolean showUnfriend) {
        this.showUnfriend = showUnfriend;
    }

    /**
     * List.remove drops only the first element that equals friend under Friend.equals.
     * notifyDataSetChanged then rebinds every visible row instead of animating a single removal.
     */
    public void removeFriend(Friend friend) {
        friends.remove(friend);
        notifyDataSetChanged();
    }

    public void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFriend((FriendViewHolder) holder, position);
    }

    /**
     * Runs for recycled holders too, so every field is overwritten from the item at position.
     * Glide decodes the avatar at 128x128, center-cropped, and shows the placeholder until the
     * image arrives.
     */
    public void bindFriend(FriendViewHolder holder, int position) {
        Friend friend = friends.get(position);
        holder.nameView.setText(friend.getName());
        holder.usernameView.setText("@"+ friend.getUsername());
        Glide.with(holder.avatarView.getContext()).load(friend.getPic_url()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public FriendViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_friend, parent, false);
        return new FriendViewHolder(view);
    }

    class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        IranSansTextView nameView, usernameView;
        CircularImageView avatarView;
        IranSansButton unfriendButton;

        FriendViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            nameView = (IranSansTextView) view.findViewById(R.id.item_profile_friend_txt_name);
            usernameView = (IranSansTextView) view.findViewById(R.id.item_profile_friend_txt_username);
            avatarView = (CircularImageView) view.findViewById(R.id.item_profile_friend_img_user);
            unfriendButton = (IranSansButton) view.findViewById(R.id.item_profile_friend_btn_unfriend);
            // The click listener is attached only when the button is shown, so a hidden button
            // never reaches onUnfriendClick.
            if (!showUnfriend) {
                unfriendButton.setVisibility(View.GONE);
            } else {
                unfriendButton.setVisibility(View.VISIBLE);
                unfriendButton.setOnClickListener(this);
            }
            view.findViewById(R.id.item_profile_friend_root).setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // One handler serves both the root and the button, and the view id picks the callback.
            // getAdapterPosition reads the holder's position at click time, so after removeFriend
            // shifts items the click still maps to the row's current Friend.
            switch (view.getId()) {
                case R.id.item_profile_friend_root:
                    if (listener != null) {
                        listener.onFriendClick(friends.get(getAdapterPosition()));
                    }
                    break;
                case R.id.item_profile_friend_btn_unfriend:
                    if (listener != null) {
                        listener.onUnfriendClick(friends.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }
}
