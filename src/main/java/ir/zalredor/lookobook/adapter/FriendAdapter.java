/*
 * Shows a list of friends in a RecyclerView, each row with a name, an "@"-prefixed username and an
 * avatar loaded by Glide, and reports a tap on a row to a registered listener. The list and the
 * listener are set from outside. onCreateViewHolder and onBindViewHolder only forward to the
 * create and bind helpers, which inflate item_friend and fill its views. The inner holder reads
 * the adapter's list and listener when the tap happens, so it sees whichever ones are set at that
 * moment.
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

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> {
	/**
	 * Held by reference, not copied; it must be set before the RecyclerView calls getItemCount,
	 * which reads its size.
	 */
	private List<Friend> friends;
	private FriendClickListener listener;

	public FriendViewHolder createFriendViewHolder(ViewGroup parent, int viewType) {
		return new FriendViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend, parent, false));
	}

	public void bindFriendViewHolder(FriendViewHolder holder, int position) {
		Friend friend = friends.get(position);
		holder.nameView.setText(friend.getName());
		holder.usernameView.setText("@" + friend.getUsername());

		// Asks Glide for a 128 by 128 pixel decode, center cropped to fill the circular view, with
		// user_placeholder shown while it loads.
		Glide.with(holder.avatarView.getContext())
			.load(friend.getPic_url())
			.placeholder(R.drawable.user_placeholder)
			.override(128, 128)
			.centerCrop()
			.into(holder.avatarView);
	}

	public void setOnFriendClickListener(FriendClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Makes no notify call, so callers must notify the RecyclerView themselves after swapping the
	 * list.
	 */
	public void setFriends(List<Friend> friends) {
		this.friends = friends;
	}

	public int getItemCount() {
		return friends.size();
	}

	public void onBindViewHolder(FriendViewHolder holder, int position) {
		bindFriendViewHolder(holder, position);
	}

	public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createFriendViewHolder(parent, viewType);
	}

	class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		IranSansTextView nameView, usernameView;
		CircularImageView avatarView;

		FriendViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			nameView = (IranSansTextView) view.findViewById(R.id.item_friend_txt_name);
			usernameView = (IranSansTextView) view.findViewById(R.id.item_friend_txt_username);
			avatarView = (CircularImageView) view.findViewById(R.id.item_friend_img_user);
			view.findViewById(R.id.item_friend_root).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.item_friend_root:
					// getAdapterPosition maps the tapped holder to its current index in friends;
					// with no listener set, the tap is ignored.
					if (listener != null) listener.onFriendClick(friends.get(getAdapterPosition()));
					break;
			}
		}
	}

	public interface FriendClickListener {
		void onFriendClick(Friend friend);
	}
}
