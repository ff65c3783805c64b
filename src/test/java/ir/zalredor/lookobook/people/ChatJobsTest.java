/*
 * Robolectric tests for the chat screens. The helper message seeds chats on the server by sending
 * as one user to another. A user then signs in and opens ChatListActivity, ChatActivity or
 * NewChatActivity, and the tests check rows, dialogs and the server's call log and replies. One
 * test delivers a push straight to MyFirebaseMessagingService to check that an open chat takes it
 * in itself.
 */
package ir.zalredor.lookobook.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.modules.chat.ChatActivity;
import ir.zalredor.lookobook.modules.chat.ChatListActivity;
import ir.zalredor.lookobook.modules.chat.NewChatActivity;
import ir.zalredor.lookobook.service.MyFirebaseMessagingService;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends PeopleBase {

    /**
     * Sends text as the user from to user id to through the server's msg endpoint, so chats exist
     * before anyone signs in.
     */
    static void message(String from, int to, String text) throws Exception {
        as(from, "msg", new JSONObject().put("uid", to).put("text", text));
    }

    /** J29: mina's chat list shows sara's chat with its last message and unseen count; removal asks first. */
    @Test
    public void chatListShowsChatsAndRemovesOneAfterAsking() throws Exception {
        // Two messages to user 3 make one chat, whose row shows the sender's name, the last
        // message and an unseen count of 2.
        message("sara", 3, "سلام");
        message("sara", 3, "کتاب رسید؟");
        signIn("mina");
        ChatListActivity screen = start(new Intent(app(), ChatListActivity.class));
        RecyclerView chats = screen.findViewById(R.id.chat_list_rcv);
        waitFor(() -> count(chats) == 1);
        assertEquals(List.of("سارا احمدی", "کتاب رسید؟", "2"), texts(row(chats, 0)).subList(0, 3));
        row(chats, 0).findViewById(R.id.item_chat_txt_delete).performClick();
        // Index 1 picks the second text found in the dialog's view tree, which must be the
        // confirmation question; confirming empties the list, and the server's chat/all answers
        // [].
        assertEquals("آیا مطمئن هستید؟", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_Positive).performClick();
        waitFor(() -> count(chats) == 0);
        assertEquals("[]", as("mina", "chat/all"));
    }

    /** J30: sara and reza talk: newest first, sent and received messages, seen; an empty one is not sent. */
    @Test
    public void conversationSendsReceivesAndMarksSeen() throws Exception {
        message("reza", 1, "اولی");
        message("reza", 1, "دومی");
        signIn("sara");
        // CHAT_ID 2 opens the chat with user 2; messages are newest first, so the second one sent
        // is at row 0.
        ChatActivity chat = start(new Intent(app(), ChatActivity.class).putExtra("CHAT_ID", 2));
        RecyclerView messages = chat.findViewById(R.id.chat_rcv_messages);
        waitFor(() -> count(messages) == 2);
        assertEquals("رضا کریمی", ((TextView) chat.findViewById(R.id.chat_txt_title)).getText().toString());
        assertTrue(texts(row(messages, 0)).contains("دومی"));

        // The call-log size marks where this step's calls begin; a send with empty text must add
        // no msg call after it.
        int sent = server.calls().size();
        click(chat, R.id.chat_btn_send);
        waitFor(() -> true);
        assertFalse(server.calls().subList(sent, server.calls().size()).contains("msg"));
        ((TextView) chat.findViewById(R.id.chat_edt_text)).setText("سلام رضا");
        click(chat, R.id.chat_btn_send);
        // The sent message shows at row 0 before the msg call is seen, and the other user can then
        // read it through chat/1.
        assertTrue(texts(row(messages, 0)).contains("سلام رضا"));
        waitFor(() -> server.calls().subList(sent, server.calls().size()).contains("msg"));
        assertTrue(as("reza", "chat/1").contains("سلام رضا"));

        // two messages sent while an earlier task still runs are each sent once
        int sends = Collections.frequency(server.calls(), "msg");
        CountDownLatch hold = holdTasks();
        ((TextView) chat.findViewById(R.id.chat_edt_text)).setText("یک");
        click(chat, R.id.chat_btn_send);
        ((TextView) chat.findViewById(R.id.chat_edt_text)).setText("دو");
        click(chat, R.id.chat_btn_send);
        hold.countDown();
        waitFor(() -> Collections.frequency(server.calls(), "msg") == sends + 2);
        String talk = as("reza", "chat/1");
        assertTrue(talk.contains("\"یک\"") && talk.indexOf("\"دو\"") == talk.lastIndexOf("\"دو\""));

        // reza's message comes as a push, and stays inside the app
        message("reza", 1, "سومی");
        // A push with payload type 8 for chat id 2 goes straight to the service. The open chat
        // must call chat_seen/2, show the message at row 0 and leave unseen at 0, and no broadcast
        // with the chat receiver action may be sent.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Map.of("data",
                new JSONObject().put("message", "سومی").put("payload", new JSONObject().put("type", 8).put("id", 2)).toString())));
        waitFor(() -> server.calls().contains("chat_seen/2"));
        assertTrue(texts(row(messages, 0)).contains("سومی"));
        assertTrue(as("sara", "chat/all").contains("\"unseen\":0"));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().noneMatch(i -> "ir.zalredor.lokobook.CHAT_RECEIVER_ACTION".equals(i.getAction())));
    }

    /** J30, J31: a conversation or a friend list that fails to load takes its loading circle away for the error. */
    @Test
    public void failedLoadsDropTheirLoadingCircle() throws Exception {
        signIn("sara");
        // Chat id 99 fails to load; once the MessageDialog shows, no CircularProgressDialog may
        // still be showing.
        start(new Intent(app(), ChatActivity.class).putExtra("CHAT_ID", 99));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CircularProgressDialog && d.isShowing()));
        // Resetting the dialog record makes the second check cover only the friend list, which
        // fails because the server root points at port 1.
        ShadowDialog.reset();
        new SettingsStore(app(), "server").putString("server_root", "http://127.0.0.1:1/");
        start(new Intent(app(), NewChatActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CircularProgressDialog && d.isShowing()));
    }

    /** J31: sara's friends, filtered by name (an empty filter shows all); a tap opens the chat. */
    @Test
    public void newChatListsAndFiltersFriends() throws Exception {
        // Two friend requests from this test set up the two friend rows the new-chat screen is
        // expected to list.
        as("sara", "add_req_friend/3");
        as("mina", "add_req_friend/1");
        signIn("sara");
        ChatListActivity list = start(new Intent(app(), ChatListActivity.class));
        click(list, R.id.chat_list_fab_compose);
        android.app.Activity screen = startNext();
        RecyclerView friends = screen.findViewById(R.id.new_chat_rcv_friends);
        waitFor(() -> count(friends) == 2);
        TextView word = screen.findViewById(R.id.new_chat_edt_word);
        // The filter applies as the text changes: the name leaves one row, and empty text followed
        // by submit shows both again.
        word.setText("مینا");
        assertEquals(1, count(friends));
        word.setText("");
        click(screen, R.id.new_chat_txt_submit);
        assertEquals(2, count(friends));
        word.setText("reza");
        // With a word typed, tapping the first row must start ChatActivity with CHAT_ID 2.
        row(friends, 0).performClick();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("CHAT_ID", 0));
    }
}
