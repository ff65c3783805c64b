/*
 * Lists the user's chats and keeps the list current. Every onResume starts LoadChatsTask, which
 * unregisters the update receiver, fetches the chats and fills the adapter. It registers the
 * receiver again only if the activity is still resumed, and onPause unregisters it. While
 * registered, ChatListUpdateReceiver passes each incoming message to the adapter. Deleting goes
 * through a confirmation dialog to DeleteChatTask, which removes selectedChat on the server and
 * reloads the list. The compose button opens NewChatActivity, and tapping a chat opens
 * ChatActivity.
 */
package ir.zalredor.lookobook.modules.chat;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.ChatListAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Chat;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.List;

public class ChatListActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView chatList;
    private ChatListAdapter chatAdapter;

    private ChatListUpdateReceiver updateReceiver;
    private IntentFilter receiverFilter;

    /**
     * Set when a delete is requested and read by DeleteChatTask on its worker thread, so it must
     * be assigned before that task starts.
     */
    private Chat selectedChat;

    private ChatListAdapter.OnChatClickListener chatListener = new ChatListAdapter.OnChatClickListener() {
        @Override
        public void onChatClick(Chat chat) {
            // The chat's id goes under CHAT_ID, the same extra ChatActivity reads.
            startActivity(new Intent(getBaseContext(), ChatActivity.class)
                    .putExtra("CHAT_ID", chat.getId()));
        }

        @Override
        public void onChatDelete(Chat chat) {
            selectedChat = chat;
            confirmDelete();
        }
    };

    private void initViews(){

        chatList = (RecyclerView) findViewById(R.id.chat_list_rcv);

        // When the adapter calls onChatNotFound, the whole list is fetched again from the server.
        chatAdapter = new ChatListAdapter(){
            @Override
            public void onChatNotFound() {
                new LoadChatsTask().execute();
            }
        };

        chatAdapter.setOnChatClickListener(chatListener);

        // set up list
        chatList.setHasFixedSize(true);
        // Unlike the chat screen, this list is not reversed, so position 0 is at the top.
        chatList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // set listeners
        findViewById(R.id.chat_list_txt_back).setOnClickListener(this);
        findViewById(R.id.chat_list_fab_compose).setOnClickListener(this);
    }

    /**
     * Only the positive button starts DeleteChatTask. Cancelling or pressing the negative button
     * just closes the dialog and leaves selectedChat as it was.
     */
    private void confirmDelete(){

        MessageDialog confirmDialog = new MessageDialog(this,
                "حذف مکالمه", "آیا مطمئن هستید؟");
        confirmDialog.setCancelable(true);

        confirmDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
                new DeleteChatTask().execute();
            }
        });

        confirmDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog) {
                dialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.chat_list_txt_back:
                finish();
                break;

            case R.id.chat_list_fab_compose:
                startActivity(new Intent(this, NewChatActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        // init views
        initViews();

        // create message receiver
        updateReceiver = new ChatListUpdateReceiver();
        // Uses the same action as ChatActivity, so one broadcast updates whichever of the two
        // screens has its receiver registered.
        receiverFilter = new IntentFilter("ir.zalredor.lokobook.CHAT_RECEIVER_ACTION");
    }

    private class LoadChatsTask extends AsyncTask<Object, Object, List<Chat>>{

        private CircularProgressDialog loadingDialog;

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            loadingDialog = new CircularProgressDialog(ChatListActivity.this);
            loadingDialog.show();

            // close previous receiver
            try{
                // Unregistering first means the registration in onChatsLoaded never adds this
                // receiver twice when loads repeat. Any exception is printed and ignored.
                LocalBroadcastManager.getInstance(ChatListActivity.this).unregisterReceiver(updateReceiver);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            // init api
            api = new ApiClient2();

            // error handler
            new BasePresenter(api, ChatListActivity.this, this) {
                // Dismisses the loading dialog and returns true. retry starts a new load, and exit
                // closes the list screen.
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadChatsTask().execute();
                }

                @Override
                public void exit() {
                    ChatListActivity.this.finish();
                }
            };
        }

        protected List<Chat> loadChatsInBackground(Object... objects){

            List<Chat> chats = api.fetchChats();
            return chats;
        }

        protected void onChatsLoaded(List<Chat> chats){
            super.onPostExecute(chats);

            // set chats in adapter
            chatAdapter.setChats(chats);
            // The adapter is attached only after setChats has given it data.
            chatList.setAdapter(chatAdapter);

            // dismiss loading dialog
            loadingDialog.dismiss();

            // register chat receiver, unless the screen was left (onPause unregistered it) while loading
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                LocalBroadcastManager.getInstance(ChatListActivity.this).registerReceiver(updateReceiver, receiverFilter);
        }

        @Override
        protected List<Chat> doInBackground(Object[] objects) {
            return loadChatsInBackground(objects);
        }

        @Override
        protected void onPostExecute(List<Chat> chats) {
            onChatsLoaded(chats);
        }
    }

    /**
     * Deletes selectedChat on the server, then reloads the list.
     */
    private class DeleteChatTask extends AsyncTask<Object, Object, String>{

        private CircularProgressDialog loadingDialog;

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            loadingDialog = new CircularProgressDialog(ChatListActivity.this);
            loadingDialog.show();

            // init api
            api = new ApiClient2();

            // error handler
            new BasePresenter(api, ChatListActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new DeleteChatTask().execute();
                }

                // exit is empty, so declining after an error leaves the list screen open.
                @Override
                public void exit() {

                }
            };
        }

        protected String deleteChatInBackground(Object... objects){

            // Reads selectedChat from the worker thread; it is the chat passed most recently to
            // onChatDelete.
            String status = api.removeChat(selectedChat.getId());
            return status;
        }

        protected void onChatDeleted(String status){
            // The status is not checked, so the list is reloaded after any result. The new
            // LoadChatsTask shows its own loading dialog before this one is dismissed.
            super.onPostExecute(status);

            // reload list
            new LoadChatsTask().execute();

            // dismiss loading dialog
            loadingDialog.dismiss();
        }


        @Override
        protected String doInBackground(Object[] objects) {
            return deleteChatInBackground(objects);
        }

        @Override
        protected void onPostExecute(String s) {
            onChatDeleted(s);
        }
    }

    private class ChatListUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras give 0 and null. Both values are passed to the adapter as they are.
            int chat_id = intent.getIntExtra("CHAT_ID", 0);
            String message = intent.getStringExtra("CHAT_MESSAGE");

            // update chat list
            chatAdapter.applyNewMessage(chat_id, message);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try{
            LocalBroadcastManager.getInstance(ChatListActivity.this).unregisterReceiver(updateReceiver);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from ChatActivity or
        // NewChatActivity. It is also the step that registers the receiver again.
        new LoadChatsTask().execute();
    }
}
