/*
 * Shows one conversation and lets the user send and receive messages in it. onCreate reads the
 * chat id, clears that chat's notification and its stored notification rows, builds the views and
 * starts LoadConversationTask, which fetches the conversation off the main thread and then fills
 * the adapter. Sending adds the message to the list at once and passes the text to
 * SendMessageTask. Incoming messages arrive as local broadcasts to IncomingMessageReceiver, which
 * is registered only between onResume and onPause, and each matching message starts MarkSeenTask.
 * While the screen is resumed, the open chat id is kept in SettingsStore under CHAT_ID.
 */
package ir.zalredor.lookobook.modules.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.crash.FirebaseCrash;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.MessageAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Conversation;
import ir.zalredor.lookobook.model.Message;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.utils.SettingsStore;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class ChatActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Created in onCreate, before onResume and onPause use it. While this screen is resumed it
     * holds the open chat id, and 0 otherwise.
     */
    private SettingsStore prefs;

    private RecyclerView chatList;
    private IranSansEditText inputField;
    private IranSansTextView titleView;
    private MessageAdapter messageAdapter;

    /**
     * Read once from the CHAT_ID extra, and 0 if the extra is absent. Every task and the receiver
     * use this value, both for server calls and to match broadcasts.
     */
    private int chatId;
    /**
     * Holds the last text taken from the input. SendMessageTask copies it when the task is
     * constructed, so it must be assigned before each new SendMessageTask().
     */
    private String messageText;

    /**
     * Created in onCreate. It is registered against receiverFilter only while the activity is
     * resumed.
     */
    private IncomingMessageReceiver messageReceiver;
    private IntentFilter receiverFilter;

    /**
     * Tapping an avatar opens ProfileActivity, passing the id the adapter supplies under USER_ID.
     */
    private MessageAdapter.MessageClickListener profileClickListener =
            new MessageAdapter.MessageClickListener() {
                @Override
                public void onAvatarClick(int id) {
                    startActivity(new Intent(getBaseContext(), ProfileActivity.class)
                            .putExtra("USER_ID", id));
                }
            };

    /**
     * Must run after setContentView, because every view is looked up by id.
     */
    private void initViews(){

        chatList = (RecyclerView) findViewById(R.id.chat_rcv_messages);
        inputField = (IranSansEditText) findViewById(R.id.chat_edt_text);
        titleView = (IranSansTextView) findViewById(R.id.chat_txt_title);

        // The adapter is built here but attached to the RecyclerView only once the conversation
        // has loaded.
        messageAdapter = new MessageAdapter();
        messageAdapter.setOnMessageClickListener(profileClickListener);

        // set up message list
        chatList.setHasFixedSize(true);
        // reverseLayout is true, so adapter position 0 sits at the bottom of the screen. This is
        // why both the send path and the receiver scroll to position 0 to show the latest message.
        chatList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));

        // set up listeners
        findViewById(R.id.chat_txt_back).setOnClickListener(this);
        findViewById(R.id.chat_txt_options).setOnClickListener(this);
        findViewById(R.id.chat_btn_send).setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch(v.getId()){

            case R.id.chat_txt_back:
                finish();
                break;

            case R.id.chat_txt_options:
                // The dialog gets chatId as the user to report or block. Its onBlocked leaves this
                // screen through onBackPressed once blocking has completed.
                new ChatOptionsDialog(this, chatId){
                    @Override
                    public void onBlocked() {
                        ChatActivity.this.onBackPressed();
                    }
                }.show();
                break;

            case R.id.chat_btn_send:
                // An empty field sends nothing; only text with a length above zero passes.
                if(inputField.length() > 0){

                    // send message
                    messageText = inputField.getText().toString();

                    // add message to the message list
                    Message newMessage = new Message();
                    // The message is shown locally before any server call. It is marked as sent by
                    // this user (1) and given a fixed label in place of a server timestamp.
                    // messageText is assigned first because the task created below copies it when
                    // built.
                    newMessage.setText(messageText);
                    newMessage.setIs_sender(1);
                    newMessage.setCreated_at("هم اکنون");
                    messageAdapter.addMessage(newMessage);

                    // scroll to last chat
                    chatList.scrollToPosition(0);

                    // send message in async task
                    new SendMessageTask().execute();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notification cancel and the stored-row deletion below both use the tag "chat_" plus
        // chatId and the same number 8, so they address the same chat's entries. For example,
        // chatId 12 gives the tag chat_12.
        setContentView(R.layout.activity_chat);

        // get chat id
        chatId = getIntent().getIntExtra("CHAT_ID", 0);

        // dismiss the notification
        NotificationManagerCompat.from(this).cancel("chat_" + chatId, 8);

        // delete stored notifications of this chat
        DatabaseHelper.getInstance(this)
                .deleteNotificationsByTag(8, "chat_" + chatId);

        // init views
        initViews();

        // create message receiver
        messageReceiver = new IncomingMessageReceiver();
        // ChatListActivity listens for the same action string, so a broadcast reaches this screen
        // only if it is sent through LocalBroadcastManager with exactly this action.
        receiverFilter = new IntentFilter("ir.zalredor.lokobook.CHAT_RECEIVER_ACTION");

        // init settings
        prefs = new SettingsStore(this);

        // load conversation
        new LoadConversationTask().execute();
    }

    /**
     * Fetches the conversation on a worker thread. onPreExecute and onPostExecute run on the main
     * thread, so the dialog and the views are touched only there.
     */
    private class LoadConversationTask extends AsyncTask<Object, Object, Conversation>{

        private CircularProgressDialog loadingDialog;

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            loadingDialog = new CircularProgressDialog(ChatActivity.this);
            loadingDialog.show();

            // init api
            api = new ApiClient2();

            // error handler
            new BasePresenter(api, ChatActivity.this, this) {
                // Dismisses the dialog and returns true. retry starts a fresh task because an
                // AsyncTask instance can execute only once, and exit closes the screen.
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadConversationTask().execute();
                }

                @Override
                public void exit() {
                    ChatActivity.this.finish();
                }
            };
        }

        protected Conversation fetchConversation(Object... objects){

            // Runs on the worker thread through doInBackground, so the API call does not block the
            // UI.
            Conversation conversation = api.fetchConversation(chatId);
            return conversation;
        }

        /**
         * The list stays empty while loading, because the adapter is set on it only here, after
         * setConversation.
         */
        protected void onConversationLoaded(Conversation conversation){
            super.onPostExecute(conversation);

            // set user title
            titleView.setText(conversation.getUser_info().getName());

            // insert messages
            messageAdapter.setConversation(conversation);
            chatList.setAdapter(messageAdapter);

            // dismiss loading dialog
            loadingDialog.dismiss();
        }

        @Override
        protected Conversation doInBackground(Object[] objects) {
            return fetchConversation(objects);
        }

        @Override
        protected void onPostExecute(Conversation conversation) {
            onConversationLoaded(conversation);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering pairs with the registration in onResume, so no broadcast reaches the
        // adapter while the screen is not in front. Any exception is printed and ignored. CHAT_ID
        // is then reset to 0, meaning no chat is open.
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // delete chat id
        prefs.putInt("CHAT_ID", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();



        // Registration is repeated on every resume and any exception is printed and ignored.
        // Afterwards the current chatId is stored under CHAT_ID.
        try{
            // The push service's broadcast stays inside the app.
            LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, receiverFilter);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
// store chat id
        prefs.putInt("CHAT_ID", chatId);
    }

    /**
     * Sends one message. The text is fixed when the task is constructed, not when it executes.
     */
    private class SendMessageTask extends AsyncTask<Object, Object, String>{

        private ApiClient2 api;
        // Each task keeps the text it was started for; a later send does not change it.
        private final String text = messageText;

        @Override
        protected void onPreExecute() {
            // Clearing the input is safe before the background send, because the text is already
            // held in the text field.
            super.onPreExecute();

            // clear text field
            inputField.setText(null);

            // init api
            api = new ApiClient2();

            // error handler
            new BasePresenter(api, ChatActivity.this, this) {
                // There is no dialog to dismiss here. retry first puts this task's text back into
                // messageText, so the new task, which copies messageText when built, sends the
                // same text. For example, if the user sends "a" and then "b", a retry of the first
                // task resends "a", not "b".
                @Override
                public boolean shouldHandleError(int errorCode) {
                    return true;
                }

                @Override
                public void retry() {
                    messageText = text;
                    new SendMessageTask().execute();
                }

                @Override
                public void exit() {
                    ChatActivity.this.finish();
                }
            };
        }

        protected String sendMessageInBackground(Object... objects){

            // Uses the captured text rather than messageText, so a send started later cannot
            // change what this task sends.
            String status = api.sendMessage(chatId, text);
            return status;
        }

        /**
         * The returned status is not examined, so nothing in the UI changes after the send.
         */
        protected void onMessageSent(String status){
            super.onPostExecute(status);
        }

        @Override
        protected String doInBackground(Object[] objects) {
            return sendMessageInBackground(objects);
        }

        @Override
        protected void onPostExecute(String s) {
            onMessageSent(s);
        }
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can update the adapter
     * and the list directly.
     */
    private class IncomingMessageReceiver extends  BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                int chat_id = intent.getIntExtra("CHAT_ID", 0);
                String message = intent.getStringExtra("CHAT_MESSAGE");

                // Only broadcasts for the open chat are shown; all others are ignored. Both sides
                // default to 0 when CHAT_ID is missing.
                if(chatId == chat_id){

                    // add message to the adapter
                    Message newMessage = new Message();
                    // Marked as received (0), with the same fixed label used for sent messages.
                    newMessage.setIs_sender(0);
                    newMessage.setText(message);
                    newMessage.setCreated_at("هم اکنون");
                    messageAdapter.addMessage(newMessage);

                    // scroll to last chat
                    chatList.scrollToPosition(0);

                    // update chat as read
                    new MarkSeenTask().execute();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();

                // Any failure is printed and reported through FirebaseCrash instead of being
                // thrown, so a bad broadcast does not end the activity.
                FirebaseCrash.report(ex);
            }
        }
    }

    /**
     * Tells the server the chat was seen after a new message is shown. The returned status is not
     * used.
     */
    private class MarkSeenTask extends AsyncTask<Object, Object, String>{

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // init api
            api = new ApiClient2();
        }

        protected String markSeen(Object... objects){

            String status = api.markChatSeen(chatId);
            return status;
        }

        @Override
        protected String doInBackground(Object[] objects) {
            return markSeen(objects);
        }
    }
}
