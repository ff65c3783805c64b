/*
 * Lists notifications, each row showing who acted, the message, a time, an optional excerpt and
 * the actor's avatar. Taps are split in two: the avatar and the name go to
 * onNotificationProfileClick, and any other tap on the row goes to onNotificationClick. The
 * notification list and the listener come from setters and are read when rows are bound and
 * clicked.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Notification;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
	private List<Notification> notifications;
	private NotificationActionListener listener;

	public NotificationViewHolder createNotificationViewHolder(ViewGroup parent, int viewType) {
		return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
	}

	public void bindNotificationViewHolder(NotificationViewHolder holder, int position) {
		Notification notification = notifications.get(position);
		holder.nameView.setText(notification.getWho_name());
		holder.messageView.setText(notification.getText());
		holder.timeView.setText(notification.getTime());

		// The excerpt is hidden when the sample text is null or empty and shown otherwise; ""
		// gives GONE and "Chapter one" gives VISIBLE. Both branches set visibility, so a recycled
		// holder never keeps the previous row's state.
		String entryText = notification.getSample_text();
		holder.descriptionView.setText(entryText);
		holder.descriptionView.setVisibility(entryText != null && entryText.length() > 0 ? View.VISIBLE : View.GONE);

		// The avatar is decoded at 128 by 128 pixels, center cropped, with user_placeholder shown
		// until it loads.
		Glide.with(holder.avatarView.getContext())
			.load(notification.getPic())
			.placeholder(R.drawable.user_placeholder)
			.override(128, 128)
			.centerCrop()
			.into(holder.avatarView);
	}

	public void setOnNotificationActionListener(NotificationActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Kept by reference, and no notify call is made.
	 */
	public void setNotifications(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public int getItemCount() {
		return notifications.size();
	}

	public void onBindViewHolder(NotificationViewHolder holder, int position) {
		bindNotificationViewHolder(holder, position);
	}

	public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createNotificationViewHolder(parent, viewType);
	}

	class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		IranSansTextView nameView, messageView;
		CircularImageView avatarView;
		IranSansTextView descriptionView;
		IranSansTextView timeView;

		NotificationViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			nameView = (IranSansTextView) view.findViewById(R.id.item_notification_txt_name);
			messageView = (IranSansTextView) view.findViewById(R.id.item_notification_txt_message);
			avatarView = (CircularImageView) view.findViewById(R.id.item_notification_img_avatar);
			descriptionView = (IranSansTextView) view.findViewById(R.id.item_notification_txt_description);
			timeView = (IranSansTextView) view.findViewById(R.id.item_notification_txt_time);

			// The name and the avatar get their own listener, so taps on them are consumed there
			// and do not reach the root.
			nameView.setOnClickListener(this);
			avatarView.setOnClickListener(this);
			view.findViewById(R.id.item_notification_root).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				// Avatar and name share one branch by falling through.
				case R.id.item_notification_img_avatar:
				case R.id.item_notification_txt_name:
					if (listener != null) listener.onNotificationProfileClick(notifications.get(getAdapterPosition()));
					break;
				case R.id.item_notification_root:
					if (listener != null) listener.onNotificationClick(notifications.get(getAdapterPosition()));
					break;
			}
		}
	}

	public interface NotificationActionListener {
		void onNotificationProfileClick(Notification notification);

		void onNotificationClick(Notification notification);
	}
}
