/*
 * Shows the user's blocked friends and lets each be unblocked after a yes/no confirmation.
 * onCreate builds the views and starts LoadBlockedUsersTask, which fetches the list off the main
 * thread and only then attaches the adapter to the RecyclerView. Tapping unblock on a row calls
 * back into onUnblock; confirming stores the friend in selectedFriend and starts UnblockTask,
 * which sends that friend's id and then removes the row. Both tasks show a progress dialog and
 * create a BasePresenter whose hooks hide the dialog on error and can rerun the task.
 */
package ir.zalredor.lookobook.modules.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.BlockedUsersAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Friend;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.List;

public class BlockedUsersActivity extends AppCompatActivity implements View.OnClickListener, BlockedUsersAdapter.OnUnblockListener {

    private RecyclerView recyclerView;
    private BlockedUsersAdapter adapter;
    /**
     * Friend picked in the confirmation dialog; UnblockTask reads it both in the background and in
     * onPostExecute, so it must be set before the task starts, and a retry uses whatever it holds
     * at that moment.
     */
    private Friend selectedFriend;

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.blocked_rcv);
        adapter = new BlockedUsersAdapter();
        // Rows report unblock taps back to this activity through onUnblock.
        adapter.setOnUnblockListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        findViewById(R.id.blocked_txt_back).setOnClickListener(this);
    }

    @Override
    public void onUnblock(final Friend friend) {
        MessageDialog dialog = new MessageDialog(this, "رفع بلاک کاربر", "آیا مطمئن هستید؟");
        dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog) {
                messageDialog.dismiss();
            }
        });
        // Only the positive button does any work; the negative one just closes the dialog.
        dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog messageDialog) {
                messageDialog.dismiss();
                // Assigned before execute() because the task takes no parameters and reads the
                // friend from this field.
                selectedFriend = friend;
                new UnblockTask().execute();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.blocked_txt_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        initViews();
        // Started after initViews, since onPostExecute uses adapter and recyclerView.
        new LoadBlockedUsersTask().execute();
    }

    private class LoadBlockedUsersTask extends AsyncTask<Object, Void, List<Friend>> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected List<Friend> doInBackground(Object[] params) {
            return api.fetchBlockedFriends();
        }

        @Override
        protected void onPostExecute(List<Friend> friends) {
            super.onPostExecute(friends);
            adapter.setFriends(friends);
            // The adapter is attached only here, so the list stays empty until the first load
            // finishes.
            recyclerView.setAdapter(adapter);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(BlockedUsersActivity.this);
            progressDialog.show();
            api = new ApiClient2();
            // The presenter gets the client, the activity and this task; shouldHandleError hides
            // the spinner and returns true, and retry builds a new task because an AsyncTask
            // instance can be executed only once.
            new BasePresenter(api, BlockedUsersActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadBlockedUsersTask().execute();
                }

                @Override
                public void exit() {
                    BlockedUsersActivity.this.finish();
                }
            };
        }
    }

    private class UnblockTask extends AsyncTask<Object, Void, Void> {

        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Object[] params) {
            // The result of the call is not read; completion alone leads to onPostExecute.
            api.cancelFriendshipSilently(selectedFriend.getId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The row is removed only after the background call has returned.
            adapter.removeFriend(selectedFriend);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(BlockedUsersActivity.this);
            progressDialog.show();
            api = new ApiClient2();
            new BasePresenter(api, BlockedUsersActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new UnblockTask().execute();
                }

                // Unlike the load task, exit leaves the activity open.
                @Override
                public void exit() {}
            };
        }
    }
}
