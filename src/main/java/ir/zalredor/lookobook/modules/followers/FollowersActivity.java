/*
 * Shows the followers of one novel in a vertical list and lets the user open a follower's profile,
 * send or cancel a friend request, or end a friendship from each row. onCreate reads the novel id
 * from the intent, sets up the list, then starts LoadFollowersTask, which fetches followers off
 * the main thread, copies them into People objects and hands them to the adapter. Row actions
 * arrive through peopleListener, and the cancel and remove actions first show a two-button dialog.
 * Each action stores the chosen person in selectedPerson before starting its task, and that task
 * reads the field again both for the request and for updating the row.
 */
package ir.zalredor.lookobook.modules.followers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PeopleAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Follower;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class FollowersActivity extends AppCompatActivity implements View.OnClickListener {

    private PeopleAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Read from the NOVEL_ID extra; when the extra is absent it defaults to 0, and that 0 is
     * passed to the followers request as the id.
     */
    private int novelId;
    /**
     * Set on the UI thread just before a friend task starts and read twice by that task: in
     * doInBackground for the request and in onPostExecute for the row update. If another action
     * sets it before a running task finishes, that task uses the newer person.
     */
    private People selectedPerson;

    /**
     * Receives row callbacks from PeopleAdapter; adding a friend runs at once, while cancelling a
     * request or removing a friend waits for the dialog's positive button.
     */
    private PeopleAdapter.OnPeopleActionListener peopleListener = new PeopleAdapter.OnPeopleActionListener() {
        @Override
        public void onPeopleClick(People people) {
            // Opens the profile screen for the tapped person, passing their id under USER_ID.
            startActivity(new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", people.getId()));
        }

        @Override
        public void onCancelRequest(final People person) {
            // Cancelable, so dismissing it by back or outside touch starts no task, the same as
            // the negative button.
            MessageDialog dialog = new MessageDialog(FollowersActivity.this, "حذف درخواست دوستی", "آیا مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    // selectedPerson is only changed after confirmation, so dismissing the dialog
                    // leaves any previous value in place.
                    selectedPerson = person;
                    // An Integer array is passed because this task's doInBackground casts its
                    // params to Integer[]; any other array type would throw ClassCastException.
                    new CancelRequestTask().execute(new Integer[0]);
                }
            });
            dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public void onAddFriend(People people) {
            // No confirmation here, unlike the cancel and remove actions.
            selectedPerson = people;
            new SendRequestTask().execute(new Integer[0]);
        }

        @Override
        public void onRemoveFriend(final People person) {
            MessageDialog dialog = new MessageDialog(FollowersActivity.this, "حذف دوستی", "آیا مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    selectedPerson = person;
                    new RemoveFriendTask().execute(new Integer[0]);
                }
            });
            dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        this.novelId = getIntent().getIntExtra("NOVEL_ID", 0);

        initViews();
        // Must run after initViews, because handleFollowers uses adapter and recyclerView on
        // completion.
        new LoadFollowersTask().execute();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.followers_rcv);
        // The adapter is only attached to the RecyclerView once a non-empty follower list arrives.
        adapter = new PeopleAdapter();
        adapter.setOnPeopleActionListener(this.peopleListener);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        findViewById(R.id.followers_txt_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.followers_txt_back:
                finish();
                break;
        }
    }

    /**
     * Loads the novel's followers; raw AsyncTask, so doInBackground and onPostExecute cast to and
     * from the typed helper methods below.
     */
    private class LoadFollowersTask extends AsyncTask {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(FollowersActivity.this);
            loadingDialog.show();

            // Created in onPreExecute on the UI thread so the same client is used later by
            // doInBackground.
            api = new ApiClient2();
            // Handles request errors, retries and exit for this task
            new BasePresenter(api, FollowersActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    // An AsyncTask instance can run only once, so a retry builds a fresh task.
                    new LoadFollowersTask().execute();
                }

                @Override
                public void exit() {
                    // Unlike the three friend tasks, whose exit does nothing, this one closes the
                    // screen.
                    finish();
                }
            };
        }

        protected List<Follower> runRequest(Object... params) {
            // Runs on the background thread.
            return api.fetchNovelFollowers(novelId);
        }

        protected void handleFollowers(List<Follower> followers) {
            super.onPostExecute(followers);

            // On a null or empty list the adapter is never attached, so the list stays blank, but
            // the loading dialog below is still dismissed.
            if (followers != null && followers.size() > 0) {
                List<People> people = new ArrayList<>();
                for (Follower follower : followers) {
                    People person = new People();
                    person.setId(follower.getId());
                    person.setName(follower.getName());
                    person.setUsername(follower.getUsername());
                    person.setPic_url(follower.getPic_url());
                    person.setStatus(follower.getStatus());

                    people.add(person);
                }

                adapter.setPeople(people);
                // Attached after setPeople so the first layout already has the data.
                recyclerView.setAdapter(adapter);
            }

            loadingDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFollowers((List<Follower>) result);
        }
    }

    /**
     * Cancels a sent friend request for selectedPerson, then updates that row's status.
     */
    private class CancelRequestTask extends AsyncTask {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(FollowersActivity.this);
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, FollowersActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new CancelRequestTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }
            };
        }

        protected String runRequest(Integer... params) {
            // Uses selectedPerson's id as it stands when the background thread runs.
            return api.cancelSentFriendRequest(selectedPerson.getId());
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);

            // The status is updated whatever the returned string says; this method only runs from
            // onPostExecute.
            adapter.updateStatus(selectedPerson, 0);

            loadingDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    /**
     * Sends a friend request to selectedPerson and updates the row with status 1.
     */
    private class SendRequestTask extends AsyncTask {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(FollowersActivity.this);
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, FollowersActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SendRequestTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }
            };
        }

        protected String runRequest(Integer... params) {
            return api.sendFriendRequest(selectedPerson.getId());
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);

            adapter.updateStatus(selectedPerson, 1);

            loadingDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

    /**
     * Ends the friendship with selectedPerson and updates the row with status 0, the same value
     * CancelRequestTask uses.
     */
    private class RemoveFriendTask extends AsyncTask {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(FollowersActivity.this);
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, FollowersActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RemoveFriendTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }
            };
        }

        protected String runRequest(Integer... params) {
            return api.cancelFriendship(selectedPerson.getId());
        }

        protected void handleResult(String result) {
            super.onPostExecute(result);

            adapter.updateStatus(selectedPerson, 0);

            loadingDialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }
    }

}
