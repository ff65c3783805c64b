/*
 * Renders one chat conversation as two kinds of rows, messages sent by the user and messages
 * received, each with text, a creation time and the sender's avatar. The row kind comes from each
 * message's is_sender flag. onCreateViewHolder inflates the matching layout and onBindViewHolder
 * casts the holder back to that same kind, so both must agree on the type for a position. Messages
 * live in the conversation's chat list, and addMessage inserts at its index 0. Avatar taps report
 * a user id: the other user's for received rows and the user's own for sent rows.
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
import ir.zalredor.lookobook.model.Conversation;
import ir.zalredor.lookobook.model.Message;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Conversation conversation;
	private MessageClickListener listener;
	/**
	 * Being final and set from constants, these are constant variables, which lets them serve as
	 * case labels in the switches below.
	 */
	private final int viewTypeSent = 0, viewTypeReceived = 1;

	public void setOnMessageClickListener(MessageClickListener listener) {
		this.listener = listener;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	/**
	 * Requires setConversation to have been called first.
	 */
	public void addMessage(Message message) {
		// Inserting at index 0 and notifying only that position shifts every existing message down
		// by one; a chat of 3 becomes 4, with the new message first.
		this.conversation.getChat().add(0, message);
		notifyItemInserted(0);
	}

	public int getItemCount() {
		return conversation.getChat().size();
	}

	public int getItemViewType(int position) {
		Message message = conversation.getChat().get(position);

		// Flag 0 means received and 1 means sent; any other value is drawn as sent.
		switch (message.getIs_sender()) {
			case 0:
				return viewTypeReceived;
			case 1:
				return viewTypeSent;
			default:
				return viewTypeSent;
		}
	}

	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Message message = conversation.getChat().get(position);

		// Uses the same type rule that onCreateViewHolder used, so each cast matches the holder
		// created for this kind of row.
		switch (getItemViewType(position)) {
			case viewTypeReceived:
				((ReceivedMessageViewHolder) holder).textView.setText(message.getText());
				((ReceivedMessageViewHolder) holder).timeView.setText(message.getCreated_at());

				// Received rows always show the conversation partner's picture from user_info, not
				// a picture taken from the message.
				Glide.with(((ReceivedMessageViewHolder) holder).avatarView.getContext())
					.load(conversation.getUser_info().getPic_url())
					.placeholder(R.drawable.user_placeholder)
					.override(128, 128)
					.centerCrop()
					.into(((ReceivedMessageViewHolder) holder).avatarView);
				break;
			case viewTypeSent:
				((SentMessageViewHolder) holder).textView.setText(message.getText());
				((SentMessageViewHolder) holder).timeView.setText(message.getCreated_at());

				// Sent rows show the user's own picture from my_info.
				Glide.with(((SentMessageViewHolder) holder).avatarView.getContext())
					.load(conversation.getMy_info().getPic_url())
					.placeholder(R.drawable.user_placeholder)
					.override(128, 128)
					.centerCrop()
					.into(((SentMessageViewHolder) holder).avatarView);
				break;
		}
	}

	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case viewTypeReceived:
				return new ReceivedMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_received_message, parent, false));
			case viewTypeSent:
				return new SentMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sent_message, parent, false));
			// getItemViewType only returns the two types above, so this fallback to the sent
			// layout is not reached.
			default:
				return new SentMessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sent_message, parent, false));
		}
	}

	private class ReceivedMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		IranSansTextView textView, timeView;
		CircularImageView avatarView;

		ReceivedMessageViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			textView = (IranSansTextView) view.findViewById(R.id.item_received_message_txt_text);
			timeView = (IranSansTextView) view.findViewById(R.id.item_received_message_txt_time);
			avatarView = (CircularImageView) view.findViewById(R.id.item_received_message_img_avatar);

			avatarView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.item_received_message_img_avatar:
					// Passes the partner's fk_user id, taken from the conversation rather than
					// from the message.
					if (listener != null) listener.onAvatarClick(conversation.getUser_info().getFk_user());
					break;
			}
		}
	}

	private class SentMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		IranSansTextView textView, timeView;
		CircularImageView avatarView;

		SentMessageViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			textView = (IranSansTextView) view.findViewById(R.id.item_sent_message_txt_text);
			timeView = (IranSansTextView) view.findViewById(R.id.item_sent_message_txt_time);
			avatarView = (CircularImageView) view.findViewById(R.id.item_sent_message_img_avatar);

			avatarView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.item_sent_message_img_avatar:
					// Reads the user's own id through AppUtils.getMyId, using the application
					// context from App.
					if (listener != null) listener.onAvatarClick(AppUtils.getMyId(App.getInstance().getApplicationContext()));
					break;
			}
		}
	}

	public interface MessageClickListener {
		void onAvatarClick(int user_id);
	}
}
