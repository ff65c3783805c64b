/*
 * Lets the user pick a friend to start a chat with. LoadFriendsTask fetches the friend list once
 * in onCreate and keeps it in allFriends. Typing, the keyboard search action and the submit button
 * all call filterFriends, which shows either the full list or the matching subset. Choosing a
 * friend opens ChatActivity with the friend's id as CHAT_ID and closes this screen.
 */
package ir.zalredor.lookobook.modules.chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.FriendAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Friend;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

import java.util.ArrayList;
import java.util.List;

public class NewChatActivity extends AppCompatActivity implements View.OnClickListener{

    private IranSansEditText searchInput;
    private RecyclerView friendList;

    private FriendAdapter friendAdapter;

    /**
     * Holds the full list from the server. filterFriends only reads it, building a new list for
     * each non-empty search.
     */
    private List<Friend> allFriends;

    private FriendAdapter.FriendClickListener friendClickListener =
            new FriendAdapter.FriendClickListener() {
        @Override
        public void onFriendClick(Friend friend) {
            // The friend's id goes under CHAT_ID, so ChatActivity treats it as the chat id.
            // finish() removes this screen, so pressing back from the chat skips the picker.
            startActivity(new Intent(getBaseContext(), ChatActivity.class)
                    .putExtra("CHAT_ID", friend.getId()));
            finish();
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Filtering runs after every edit, so the list follows the text as it is typed.
        @Override
        public void afterTextChanged(Editable editable) {
            filterFriends(editable.toString());
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the search action is consumed. Other actions return false so the default
            // handling still runs.
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                filterFriends(searchInput.getText().toString());
                return true;
            }

            return false;
        }
    };

    private void initViews(){

        searchInput = (IranSansEditText) findViewById(R.id.new_chat_edt_word);
        friendList = (RecyclerView) findViewById(R.id.new_chat_rcv_friends);

        friendAdapter = new FriendAdapter();
        friendAdapter.setOnFriendClickListener(friendClickListener);

        // render friend list
        friendList.setHasFixedSize(true);
        friendList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // search listeners
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);

        // set general listeners
        findViewById(R.id.new_chat_txt_submit).setOnClickListener(this);
        findViewById(R.id.new_chat_txt_back).setOnClickListener(this);
    }

    /**
     * Keeps a friend if the word occurs anywhere in the name or the username, using case-sensitive
     * String.contains. For example, the word "ali" keeps a friend with username "ali_r" but not
     * one whose only match would be the name "Alireza". An empty word shows allFriends again.
     */
    private void filterFriends(String word){

        List<Friend> filtered;

        if(word.length() > 0){
            filtered = new ArrayList<>();

            for(Friend friend : allFriends){

                if(friend.getName().contains(word) ||
                        friend.getUsername().contains(word)){
                    filtered.add(friend);
                }
            }

            // apply to adapter
            friendAdapter.setFriends(filtered);
        }
        else{
            friendAdapter.setFriends(allFriends);
        }

        // The adapter is set on the list again after every filter, whichever branch ran.
        friendList.setAdapter(friendAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.new_chat_txt_back:
                finish();
                break;

            case R.id.new_chat_txt_submit:
                // Submit runs the same filter as typing, on the current text.
                filterFriends(searchInput.getText().toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);

        // init views
        initViews();

        // load friends
        new LoadFriendsTask().execute();
    }

    private class LoadFriendsTask extends AsyncTask<Object, Object, List<Friend>>{

        private CircularProgressDialog loadingDialog;

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            loadingDialog = new CircularProgressDialog(NewChatActivity.this);
            loadingDialog.show();

            // init api
            api = new ApiClient2();

            // error handler
            new BasePresenter(api, NewChatActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadFriendsTask().execute();
                }

                @Override
                public void exit() {
                    NewChatActivity.this.finish();
                }
            };
        }

        protected List<Friend> loadFriendsInBackground(Object... objects){

            List<Friend> friends = api.fetchFriends();
            return friends;
        }

        /**
         * allFriends gets its value here and nowhere else, so filtering before this point has no
         * list to read.
         */
        protected void onFriendsLoaded(List<Friend> friends){
            super.onPostExecute(friends);

            // cache friends
            allFriends = friends;

            // set friends in adapter
            friendAdapter.setFriends(friends);
            friendList.setAdapter(friendAdapter);



            // dismiss loading dialog
            loadingDialog.dismiss();
        }

        @Override
        protected List<Friend> doInBackground(Object[] objects) {
            return loadFriendsInBackground(objects);
        }

        @Override
        protected void onPostExecute(List<Friend> friends) {
            onFriendsLoaded(friends);
        }
    }
}
