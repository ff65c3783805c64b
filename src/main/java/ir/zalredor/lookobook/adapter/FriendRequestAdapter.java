/*
 * Lists pending friend requests, each row showing a name, an "@"-prefixed username and an avatar,
 * with three tap targets: the row itself, an approve button and a cancel text. Each tap is routed
 * by view id to one of three listener callbacks, and every callback gets the request at the
 * holder's current position. The request list and the listener come from setters and are read only
 * when needed, so the list must be set before the RecyclerView counts items.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.FriendRequest;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.FriendRequestViewHolder> {
	/**
	 * Same list object the caller passes in; binding, counting and every click read it directly.
	 */
	private List<FriendRequest> requests;
	private FriendRequestActionListener listener;

	public FriendRequestViewHolder createRequestViewHolder(ViewGroup parent, int viewType) {
		return new FriendRequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_request, parent, false));
	}

	public void setOnRequestActionListener(FriendRequestActionListener listener) {
		this.listener = listener;
	}

	public void bindRequestViewHolder(FriendRequestViewHolder holder, int position) {
		FriendRequest request = requests.get(position);
		holder.nameView.setText(request.getName());
		holder.usernameView.setText("@" + request.getUsername());

		// Loads the requester's picture at 128 by 128 pixels with center crop, showing
		// user_placeholder until it arrives.
		Glide.with(holder.avatarView.getContext())
			.load(request.getPic_url())
			.placeholder(R.drawable.user_placeholder)
			.override(128, 128)
			.centerCrop()
			.into(holder.avatarView);
	}

	public void setRequests(List<FriendRequest> requests) {
		this.requests = requests;
	}

	public int getItemCount() {
		return requests.size();
	}

	public void onBindViewHolder(FriendRequestViewHolder holder, int position) {
		bindRequestViewHolder(holder, position);
	}

	public FriendRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createRequestViewHolder(parent, viewType);
	}

	class FriendRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		CircularImageView avatarView;
		IranSansTextView nameView, usernameView;

		public FriendRequestViewHolder(View view) {
			super(view);

			avatarView = (CircularImageView) view.findViewById(R.id.request_to_friend_img_user);
			nameView = (IranSansTextView) view.findViewById(R.id.request_to_friend_txt_name);
			usernameView = (IranSansTextView) view.findViewById(R.id.request_to_friend_txt_username);

			// The root, approve and cancel views share this holder as their click listener;
			// onClick tells them apart by id.
			view.findViewById(R.id.request_to_friend_root).setOnClickListener(this);
			view.findViewById(R.id.request_to_friend_btn_approve).setOnClickListener(this);
			view.findViewById(R.id.request_to_friend_txt_cancel).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			int id = view.getId();

			// A tap on approve or cancel is consumed by that clickable view and reaches only its
			// own callback; the open callback fires only for taps on the row outside those two
			// views.
			if (id == R.id.request_to_friend_btn_approve) {
				if (listener != null) listener.onRequestApproved(requests.get(getAdapterPosition()));
			} else if (id == R.id.request_to_friend_txt_cancel) {
				if (listener != null) listener.onRequestCancelled(requests.get(getAdapterPosition()));
			} else if (id == R.id.request_to_friend_root) {
				if (listener != null) listener.onRequestOpened(requests.get(getAdapterPosition()));
			}
		}
	}

	public interface FriendRequestActionListener {
		void onRequestApproved(FriendRequest request);
		void onRequestCancelled(FriendRequest request);
		void onRequestOpened(FriendRequest request);
	}
}
