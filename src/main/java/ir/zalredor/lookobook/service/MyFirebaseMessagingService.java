/*
 * Turns incoming Firebase data messages into system notifications and saved records.
 * onMessageReceived parses the data field as JSON and skips background messages. For the rest it
 * builds a PushNotification, picks the screen to open from its type, and calls showNotification
 * unless the type is unknown or the chat is already open; the notification is saved afterwards in
 * every non-background case. showNotification reads earlier saved notifications of the same type,
 * and tag if one is set, to stack them into one entry. loadBitmap fetches images synchronously
 * through Glide.
 */
package ir.zalredor.lookobook.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.PushNotification;
import ir.zalredor.lookobook.modules.book.BookActivity;
import ir.zalredor.lookobook.modules.chat.ChatActivity;
import ir.zalredor.lookobook.modules.friend_requests.FriendRequestsActivity;
import ir.zalredor.lookobook.modules.general_notification.GeneralNotificationActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.modules.support.SupportActivity;
import ir.zalredor.lookobook.modules.web_view.WebViewActivity;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Created on the first incoming message; showNotification depends on it having been set.
     */
    private SettingsStore settings;

    /**
     * Builds and posts one notification, and only when the receive_notifications preference is on
     * (it defaults to true). The caller saves the notification whether or not it is shown.
     */
    private void showNotification(PushNotification notification, Intent intent) {
        if (settings.getBoolean("receive_notifications", true)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            NotificationCompat.Style style;

            List<PushNotification> notifications;
            // The earlier notifications are read before the current one is saved, so this list
            // holds only previous ones. A tag, which only chats set here, narrows the list to the
            // same conversation.
            if (notification.getTag() != null)
                notifications = DatabaseHelper.getInstance(MyFirebaseMessagingService.this)
                        .getNotificationsByTag(notification.getType(), notification.getTag());
            else
                notifications = DatabaseHelper.getInstance(MyFirebaseMessagingService.this)
                        .getNotifications(notification.getType());

            // A general notification (type 0) with a non-empty image URL shows the picture in its
            // expanded view; every other case lists the messages instead.
            if (notification.getType() == 0 && notification.getImage() != null && notification.getImage().length() > 0) {
                style = new NotificationCompat.BigPictureStyle();
                ((NotificationCompat.BigPictureStyle) style).bigPicture(loadBitmap(notification.getImage()));
            } else {
                // The newest message is added first, followed by the saved earlier ones in the
                // order the database returns them.
                style = new NotificationCompat.InboxStyle();
                ((NotificationCompat.InboxStyle) style).addLine(notification.getMessage());

                if (notifications.size() > 0) {
                    for (PushNotification earlier : notifications)
                        ((NotificationCompat.InboxStyle) style).addLine(earlier.getMessage());

                    // The count includes the current message: with 2 earlier notifications saved,
                    // both the number and the expanded title show 3.
                    mBuilder.setNumber(notifications.size() + 1);
                    ((NotificationCompat.InboxStyle) style).setBigContentTitle((notifications.size() + 1) + " اعلان جدید");
                }
            }

            mBuilder.setStyle(style);
            if (intent != null) {
                // Using the current time as the request code gives each notification its own
                // pending intent, so their extras do not replace one another. FLAG_CANCEL_CURRENT
                // drops any existing pending intent with the same code.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                        intent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(pendingIntent);
            }

            mBuilder.setSmallIcon(R.mipmap.icon)
                    .setTicker(notification.getTitle())
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getMessage())
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            // The icon is fetched synchronously. A failed load returns null, and the large icon is
            // then left out.
            Bitmap icon = loadBitmap(notification.getIcon());
            if(icon != null)
                mBuilder.setLargeIcon(icon);

            // Sound, vibration and lights play when no earlier notification of the type is stored,
            // except for type 1. Chat (8) and support (9) messages always play them, so most
            // stacked updates arrive quietly while chats always alert.
            if ((notifications.size() == 0 && notification.getType() != 1) || notification.getType() == 8 || notification.getType() == 9)
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

            // Tag plus type form the notification's identity, so a new message with the same pair
            // replaces the shown entry instead of adding another. Chat 42, for instance, always
            // reuses tag chat_42 with type 8.
            NotificationManagerCompat.from(this).notify(notification.getTag(),
                    notification.getType(), mBuilder.build());
        }
    }

    /**
     * Blocks until Glide delivers the image at 100 by 100 pixels. An interrupted or failed load
     * prints its stack trace and returns null.
     */
    private Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            bitmap = Glide.with(this).load(url).asBitmap().into(100, 100).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (settings == null)
            settings = new SettingsStore(this);

        Map<String,String> param = remoteMessage.getData();
        JSONObject data = null, payload = null;
        try {
            data = new JSONObject(param.get("data"));
            payload = data.getJSONObject("payload");
        } catch(JSONException je) {
            je.printStackTrace();
            // A message that is not JSON or has no payload is dropped.
            return;
        }

        // Messages flagged is_background are neither shown nor stored; a missing flag counts as
        // false.
        if (!data.optBoolean("is_background")) {
            PushNotification notification = new PushNotification();
            notification.setTitle(data.optString("title"));
            notification.setImage(data.optString("image"));
            notification.setMessage(data.optString("message"));
            // When the payload has no type, it defaults to 0, the general notification; a missing
            // id gives 0.
            notification.setType(payload.optInt("type", 0));
            notification.setIcon(payload.optString("icon"));
            notification.setContentId(payload.optInt("id"));

            Intent intent = null;
            // unknown types and chats that are already open are only stored
            boolean show = true;
            // Types 1, 2, 3 and 7 all open the main screen at its first tab. Types 4, 6, 21 and 22
            // pass the payload id on as a post, user, book or novel id.
            switch (notification.getType()) {
                case 0:
                    intent = new Intent(this, GeneralNotificationActivity.class)
                            .putExtra("TITLE", notification.getTitle()).putExtra("MESSAGE", notification.getMessage());
                    break;
                case 1:
                case 2:
                case 3:
                case 7:
                    intent = new Intent(this, MainActivity.class)
                            .putExtra("TAB_INDEX", 0);
                    break;
                case 4:
                    intent = new Intent(this, PostDetailActivity.class)
                            .putExtra("POST_ID", notification.getContentId());
                    break;
                case 5:
                    intent = new Intent(this, FriendRequestsActivity.class);
                    break;
                case 6:
                    intent = new Intent(this, ProfileActivity.class).putExtra("USER_ID", notification.getContentId());
                    break;
                case 21:
                    intent = new Intent(this, BookActivity.class).putExtra("BOOK_ID", notification.getContentId());
                    break;
                case 22:
                    intent = new Intent(this, NovelActivity.class).putExtra("NOVEL_ID", notification.getContentId());
                    break;
                case 8:
                    // The local broadcast goes out whether or not a notification is shown, so an
                    // open chat screen can add the message at once.
                    Intent chatIntent = new Intent("ir.zalredor.lokobook.CHAT_RECEIVER_ACTION");
                    chatIntent.putExtra("CHAT_ID", notification.getContentId()).putExtra("CHAT_MESSAGE", notification.getMessage());
                    // Only the app's own chat screens receive the message.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent);

                    // The stored CHAT_ID setting is compared with this message's chat. When they
                    // differ, the notification takes the sender's username as its title and a
                    // per-chat tag, so messages from one chat stack together; when they match, it
                    // is saved but not shown.
                    if (settings.getInt("CHAT_ID", 0) != notification.getContentId()) {
                        notification.setTitle(payload.optString("username"));
                        notification.setTag("chat_" + notification.getContentId());
                        intent = new Intent(this, ChatActivity.class).putExtra("CHAT_ID", notification.getContentId());
                    } else
                        show = false;
                    break;
                case 9:
                    intent = new Intent(this, SupportActivity.class);
                    break;
                case 10:
                    // WebViewActivity loads the URL only if it is on the book site and passes any
                    // other link to an outside app.
                    intent = new Intent(this, WebViewActivity.class).putExtra("WEB_DIALOG_URL", payload.optString("url"));
                    break;
                default:
                    show = false;
                    break;
            }
            if (show)
                showNotification(notification, intent);
            // Saving after showNotification keeps the current message out of the list of earlier
            // notifications used for stacking.
            DatabaseHelper.getInstance(this).saveNotification(notification);
        }
    }

}
