/*
 * Tests the notifications tab, incoming pushes and the general notification screen. Fixtures are
 * created on the test server through as(...) calls before the app logs in. push builds a JSON data
 * payload and hands it to MyFirebaseMessagingService on a thread of its own. It waits for that
 * thread to end before the test looks at the notification manager shadow and the local
 * notification table.
 */
package ir.zalredor.lookobook.feed;

import static ir.zalredor.lookobook.feed.WallJobsTest.pullToRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import ir.zalredor.lookobook.AppTestBase;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.modules.general_notification.GeneralNotificationActivity;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.service.MyFirebaseMessagingService;
import ir.zalredor.lookobook.utils.SettingsStore;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications: the tab (J15), pushes (J42) and the general notification screen (J43). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppTestBase {

    /** J15: the server's notifications, a new one after a swipe, and a tap that opens its post. */
    @Test
    public void notificationsTabRefreshesAndOpensPosts() throws Exception {
        // A like from another user on a new post gives the tab its first entry.
        int post = new JSONObject(as("sara", "status", new JSONObject().put("text", "اعلان بده"))).getInt("id");
        as("reza", "like/" + post + "/1", null);
        loginAs("sara", "sara1234");
        MainActivity main = WallJobsTest.openMain();
        RecyclerView fresh = main.findViewById(R.id.notification_rcv_new);
        waitFor(() -> texts(fresh).contains("رضا کریمی"));
        assertTrue(texts(fresh).contains("پست شما را پسندید."));

        // A comment added after the tab has loaded must appear only after the pull to refresh
        // below.
        as("mina", "comment", new JSONObject().put("text", "خوب بود").put("pid", post));
        View refresh = fresh;
        // Walks up from the list to the enclosing SwipeRefreshLayout, which is the view the pull
        // acts on.
        while (!(refresh instanceof SwipeRefreshLayout)) {
            refresh = (View) refresh.getParent();
        }
        pullToRefresh(refresh);
        waitFor(() -> texts(fresh).contains("مینا رحیمی"));

        // After the refresh, row 0 is tapped, and the post id must arrive as the POST_ID extra.
        WallJobsTest.row(fresh, 0).findViewById(R.id.item_notification_root).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(post, open.getIntExtra("POST_ID", 0));
    }

    /** Hands a push to the service off the main thread, as the host does, and waits for it. */
    static void push(MyFirebaseMessagingService service, int type, int id) throws Exception {
        String data = new JSONObject().put("title", "عنوان " + type).put("message", "پیام " + type)
                .put("image", "").put("is_background", false)
                .put("payload", new JSONObject().put("type", type).put("id", id).put("username", "reza")
                        .put("icon", server.getRoot() + "public/uploads/pics/avatar/reza.png")).toString();
        // onMessageReceived runs off the main thread, and waitFor polls until that thread ends, so
        // its storing and notifying have finished.
        Thread host = new Thread(() -> service.onMessageReceived(new RemoteMessage(Map.of("data", data))));
        host.start();
        waitFor(() -> !host.isAlive());
    }

    /** J42: a push is stored and shown, opening its screen; not shown when turned off or for the open chat. */
    @Test
    public void pushesAreStoredAndShown() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        ShadowNotificationManager shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        DatabaseHelper database = DatabaseHelper.getInstance(app());

        // a push whose data is not JSON, or has no payload, is dropped
        service.onMessageReceived(new RemoteMessage(Map.of("data", "?")));
        service.onMessageReceived(new RemoteMessage(Map.of("data", "{\"title\": \"t\"}")));
        // Both bad pushes were delivered on the test thread, and neither left a type-0 row.
        assertEquals(0, database.getNotifications(0).size());

        push(service, 4, 12);
        // A push is posted with its type as the notification id and no tag; chat pushes, below,
        // use a chat_ tag with the push id.
        Notification notification = shown.getNotification(null, 4);
        assertEquals("عنوان 4", notification.extras.getString(Notification.EXTRA_TITLE));
        // The content PendingIntent's saved intent shows where a tap would go: PostDetailActivity,
        // with the push id as POST_ID.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(12, open.getIntExtra("POST_ID", 0));
        assertEquals(1, database.getNotifications(4).size());

        SettingsStore settings = new SettingsStore(app());
        settings.putBoolean("receive_notifications", false);
        // With receive_notifications off, the push is still stored but not posted.
        push(service, 6, 2);
        assertNull(shown.getNotification(null, 6));
        assertEquals(1, database.getNotifications(6).size());

        settings.putBoolean("receive_notifications", true);
        // CHAT_ID marks chat 2 as open, so a type-8 push for id 2 is not shown, while one for id 3
        // is, titled with the sender's username.
        settings.putInt("CHAT_ID", 2);
        push(service, 8, 2);
        assertNull(shown.getNotification("chat_2", 8));
        push(service, 8, 3);
        assertEquals("reza", shown.getNotification("chat_3", 8).extras.getString(Notification.EXTRA_TITLE));

        // a type-1 push opens the main screen on its first tab, under that tab's title
        push(service, 1, 0);
        loginAs("sara", "sara1234");
        // The saved intent is started as it is, after logging in, to see which screen and tab it
        // opens.
        MainActivity main = start(shadowOf(shown.getNotification(null, 1).contentIntent).getSavedIntent());
        waitFor(() -> main.findViewById(R.id.main_splash).getVisibility() == View.GONE);
        assertEquals(java.util.List.of("اعلان\u200cها"), texts(main.findViewById(R.id.main_txt_title)));
    }

    /** J43: the general notification screen shows the title and message it was opened with. */
    @Test
    public void generalNotificationShowsItsText() {
        // The screen must show the TITLE and MESSAGE extras it was started with.
        Activity screen = start(new Intent(app(), GeneralNotificationActivity.class)
                .putExtra("TITLE", "خبر مهم").putExtra("MESSAGE", "نسخه‌ی تازه آمد."));
        assertTrue(texts(screen.getWindow().getDecorView()).containsAll(java.util.List.of("خبر مهم", "نسخه‌ی تازه آمد.")));
    }
}
