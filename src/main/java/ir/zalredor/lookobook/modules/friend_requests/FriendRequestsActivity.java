/*
 * Shows the user's incoming friend requests in a vertical list and suggested people in a
 * horizontal, paged list, each loaded by its own AsyncTask through ApiClient2. onCreate starts one
 * requests load and the first suggestions load. Accepting or rejecting a request stores it in
 * selectedRequest and runs the matching task, which then reloads the requests. The suggestions
 * adapter is created by the first requests load and kept after that, while page and randomSeed
 * carry the suggestion paging from one load to the next. Each task wraps itself in a BasePresenter
 * subclass whose overrides decide how an error closes dialogs, retries or leaves the screen.
 */
package ir.zalredor.lookobook.modules.friend_requests;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.FriendRequestAdapter;
import ir.zalredor.lookobook.adapter.SuggestionAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.FriendRequest;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class FriendRequestsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Next suggestions page to request. It starts at 1 and goes up by one after every suggestions
     * load, including a load that returns nothing.
     */
    private int page = 1;
    /**
     * Set once in onCreate to a value from 0 to 7 and sent with every suggestions page, so all
     * pages in one visit use the same value.
     */
    private int randomSeed;

    /**
     * The request last tapped for accept or reject. The tasks read it in doInBackground, not when
     * they are created.
     */
    private FriendRequest selectedRequest;

    private RecyclerView requestsList;
    private RecyclerView suggestionsList;
    private MaterialProgressBar suggestionProgress;

    private SuggestionAdapter suggestionsAdapter;

    private FriendRequestAdapter.FriendRequestActionListener requestListener = new FriendRequestAdapter.FriendRequestActionListener() {
        @Override
        public void onRequestOpened(FriendRequest request) {
            // Opens the sender's profile by user id, not by request id.
            startActivity(new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", request.getUser_id()));
        }

        @Override
        public void onRequestApproved(FriendRequest request) {
            // Stored before the task starts because AcceptRequestTask reads its request from this
            // field instead of from execute() arguments.
            selectedRequest = request;
            new AcceptRequestTask().execute();
        }

        @Override
        public void onRequestCancelled(FriendRequest request) {
            // Same hand-off as approve; RejectRequestTask reads the user id of this request from
            // the field.
            selectedRequest = request;
            new RejectRequestTask().execute();
        }
    };

    private SuggestionAdapter.OnSuggestionClickListener suggestionListener = new SuggestionAdapter.OnSuggestionClickListener() {
        @Override
        public void onSuggestionClick(People user) {
            // Opens the suggested person's profile under the same USER_ID extra that requests use.
            startActivity(new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", user.getId()));
        }
    };

    private void initViews() {
        // find views
        requestsList = (RecyclerView) findViewById(R.id.friend_requests_rcv);
        suggestionsList = (RecyclerView) findViewById(R.id.friend_requests_rcv_suggestion);

        // add click listener to views
        findViewById(R.id.friend_requests_txt_back).setOnClickListener(this);
    }

    /**
     * Rebuilds the requests list on every requests load. The suggestions list is set up on the
     * first load only, with an empty adapter that the suggestion pages are added to, so a reload
     * after accept or reject keeps the suggestions, their page and their one scroll listener.
     */
    public void showRequests(List<FriendRequest> requests) {
        // setup requests list
        requestsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A fresh adapter and layout manager are made on each call, so a reload after accept or
        // reject replaces the whole list.
        FriendRequestAdapter requestsAdapter = new FriendRequestAdapter();
        requestsList.setAdapter(requestsAdapter);
        requestsAdapter.setRequests(requests);
        requestsAdapter.setOnRequestActionListener(requestListener);

        // setup suggestions list
        if (suggestionsAdapter != null)
            return;
        suggestionsList.setHasFixedSize(true);
        // Passing true reverses the horizontal order, so the first suggestion is laid out at the
        // opposite end from the default.
        suggestionsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        // Starts empty. Every LoadSuggestionsTask appends its page here, including the first one
        // started in onCreate, so that load needs this adapter to exist by the time it finishes.
        suggestionsAdapter = new SuggestionAdapter(new ArrayList<People>());
        suggestionsAdapter.setOnSuggestionClickListener(suggestionListener);
        suggestionsList.setAdapter(suggestionsAdapter);
        // Added only once because of the early return above. Adding one per reload would attach
        // several listeners, and each of them would trigger loads.
        suggestionsList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) suggestionsList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // This page is the listener's own count and hides the field. Page 1 is skipped
                // because onCreate already loads the first page. Later calls fetch the field's
                // page, for example page 2 after the first load.
                if (page > 1)
                    new LoadSuggestionsTask().execute();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //Back button
            case R.id.friend_requests_txt_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);

        //Clear notifications
        NotificationManagerCompat.from(this).cancel(5);
        // The same value 5 goes to the notification manager and to the database helper, clearing
        // this screen's notification in both places.
        DatabaseHelper.getInstance(this).deleteNotifications(5);

        randomSeed = new Random().nextInt(8);

        // find views
        suggestionProgress = (MaterialProgressBar) findViewById(R.id.friend_requests_pgb_suggestion);

        // initialize elements
        initViews();
        new LoadRequestsTask().execute();
        // Started right after the requests load. suggestionProgress is looked up above because
        // onPreExecute shows it at once, and the result is appended to suggestionsAdapter, which
        // only showRequests creates.
        new LoadSuggestionsTask().execute();
    }

    private class AcceptRequestTask extends AsyncTask<Object, Void, String> {
        private CircularProgressDialog progressDialog;
        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            progressDialog = new CircularProgressDialog(FriendRequestsActivity.this);
            progressDialog.show();

            // initialize the Api
            api = new ApiClient2();

            // The presenter gets the api, the activity and this task. Its retry builds a new task
            // because an AsyncTask instance can be executed only once.
            new BasePresenter(api, FriendRequestsActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    // Closes this task's dialog and returns true, whatever the error code.
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new AcceptRequestTask().execute();
                }

                // Does nothing here, unlike the requests load, whose exit finishes the activity.
                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected String doInBackground(Object... params) {
            // Accept is sent with the request id, while RejectRequestTask sends the sender's user
            // id.
            return api.approveFriendRequest(selectedRequest.getId());
        }

        @Override
        protected void onPostExecute(String response) {
            onAccepted(response);
        }

        protected void onAccepted(String response) {
            super.onPostExecute(response);

            progressDialog.dismiss();
            // Reloads the request list so the handled request drops out. The suggestions stay as
            // they are.
            new LoadRequestsTask().execute();

            // Code 10002 is returned to the caller after an accept. A reject sets the same code,
            // so the code does not tell which action ran.
            setResult(10002);
        }
    }

    private class RejectRequestTask extends AsyncTask<Object, Void, String> {
        private CircularProgressDialog progressDialog;
        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            progressDialog = new CircularProgressDialog(FriendRequestsActivity.this);
            progressDialog.show();

            // initialize the Api
            api = new ApiClient2();

            new BasePresenter(api, FriendRequestsActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RejectRequestTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected String doInBackground(Object... params) {
            // Rejecting calls cancelFriendship with the sender's user id instead of the request
            // id.
            return api.cancelFriendship(selectedRequest.getUser_id());
        }

        @Override
        protected void onPostExecute(String response) {
            onDeclined(response);
        }

        protected void onDeclined(String response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // Reloads so the rejected request leaves the list, as after an accept.
            new LoadRequestsTask().execute();

            setResult(10002);
        }
    }

    private class LoadRequestsTask extends AsyncTask<Object, Void, List<FriendRequest>> {
        private CircularProgressDialog progressDialog;
        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading dialog
            progressDialog = new CircularProgressDialog(FriendRequestsActivity.this);
            progressDialog.show();

            // initialize the Api
            api = new ApiClient2();

            new BasePresenter(api, FriendRequestsActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadRequestsTask().execute();
                }

                // Unlike the accept and reject presenters, exit here finishes the whole activity.
                @Override
                public void exit() {
                    finish();
                }
            };
        }

        @Override
        protected List<FriendRequest> doInBackground(Object... params) {
            return api.fetchFriendRequests();
        }

        @Override
        protected void onPostExecute(List<FriendRequest> response) {
            onRequestsLoaded(response);
        }

        /**
         * Runs on the UI thread. showRequests rebuilds the list and, on the first call only, also
         * sets up the suggestions list; the dialog is closed after that.
         */
        protected void onRequestsLoaded(List<FriendRequest> response) {
            super.onPostExecute(response);

            showRequests(response);

            progressDialog.dismiss();
        }
    }

    private class LoadSuggestionsTask extends AsyncTask<Object, Void, List<People>> {
        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading indicator
            suggestionProgress.setVisibility(View.VISIBLE);

            // initialize the Api
            api = new ApiClient2();

            // Any error hides the whole suggestions section (the progress bar's parent) and the
            // list, then returns false, unlike the other tasks. retry and exit do nothing, so a
            // failed suggestions load stays hidden.
            new BasePresenter(api, FriendRequestsActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    ((View)suggestionProgress.getParent()).setVisibility(View.GONE);
                    suggestionsList.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public void retry() {

                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected List<People> doInBackground(Object... params) {
            // Reads page and randomSeed when the background work runs. page is raised only in
            // onSuggestionsLoaded, after the result arrives.
            return api.fetchSuggestedFriends(page, randomSeed);
        }

        @Override
        protected void onPostExecute(List<People> response) {
            onSuggestionsLoaded(response);
        }

        protected void onSuggestionsLoaded(List<People> response) {
            super.onPostExecute(response);

            // The new people are appended after earlier pages, then the whole list is redrawn.
            suggestionsAdapter.addSuggestions(response);
            suggestionsAdapter.notifyDataSetChanged();

            // Raised even when the page came back empty; for example, 1 becomes 2 after the first
            // load.
            page++;

            // Checks the total across all pages, not just this one, so the section hides only if
            // nothing was ever loaded. An empty later page leaves earlier suggestions visible.
            if (suggestionsAdapter.getItemCount() == 0) {
                ((View) suggestionProgress.getParent()).setVisibility(View.GONE);
                suggestionsList.setVisibility(View.GONE);
            }

            // hide loading indicator
            suggestionProgress.setVisibility(View.GONE);
        }
    }
}
