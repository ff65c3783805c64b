/*
 * Lists the users who favorited a book, whose id comes from the intent's "BOOK_ID" int extra (0
 * when absent), and lets the user open a profile, send a friend request, cancel a sent request or
 * end a friendship from each row. onCreate wires the list and starts FavoritesLoadTask, which
 * copies each fetched Favorite into a People row for PeopleAdapter. Adapter callbacks store the
 * tapped row in selectedPerson and start one of three write tasks; both removals ask for
 * confirmation first. Write tasks never refetch; on return they only change that row's status in
 * the adapter, to 0 after either removal and 1 after a sent request.
 */
package ir.zalredor.lookobook.modules.favorite;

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
import ir.zalredor.lookobook.model.Favorite;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Book whose favorites are fetched; defaults to 0 if the intent carries no "BOOK_ID".
     */
    private int bookId;
    /**
     * Row the current write task acts on; each task reads its id in the background and passes it
     * to updateStatus on completion.
     */
    private People selectedPerson;

    private RecyclerView favoriteList;
    private PeopleAdapter favoriteAdapter;

    /**
     * The adapter is created empty here and attached only when a load returns a non-empty list.
     */
    private void initViews() {

        favoriteList = (RecyclerView) findViewById(R.id.favorite_rcv);

        favoriteAdapter = new PeopleAdapter();
        favoriteAdapter.setOnPeopleActionListener(adapterListener);

        favoriteList.setHasFixedSize(true);
        favoriteList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        findViewById(R.id.favourite_txt_back).setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.favourite_txt_back:
                finish();
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        bookId = getIntent().getIntExtra("BOOK_ID", 0);

        initViews();

        new FavoritesLoadTask().execute();

    }

    /**
     * Row callbacks from PeopleAdapter. The two removal callbacks wrap their task in a yes/no
     * dialog, while onAddFriend sends at once.
     */
    private PeopleAdapter.OnPeopleActionListener adapterListener = new PeopleAdapter.OnPeopleActionListener() {
        @Override
        public void onPeopleClick(People people) {

            startActivity(new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", people.getId()));

        }

        @Override
        public void onCancelRequest(final People people) {

            MessageDialog dialog = new MessageDialog(FavoriteActivity.this, "حذف درخواست دوستی", "آیا مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    // selectedPerson is set only after confirmation, so a dismissed dialog leaves
                    // the previous selection untouched.
                    selectedPerson = people;
                    new RemoveRequestTask().execute();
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

            // No confirmation here; a tap sends the request immediately.
            selectedPerson = people;
            new SendRequestTask().execute();

        }

        @Override
        public void onRemoveFriend(final People people) {

            MessageDialog dialog = new MessageDialog(FavoriteActivity.this, "حذف دوستی", "آیا مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    selectedPerson = people;
                    new RemoveFriendTask().execute();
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

    /**
     * Ends the friendship with selectedPerson on the server and marks that row with status 0.
     */
    private class RemoveFriendTask extends AsyncTask {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(FavoriteActivity.this);
            loadingDialog.show();

            apiClient = new ApiClient2();
            // The presenter is built and not stored; its overrides dismiss the spinner and return
            // true from shouldHandleError, start a new RemoveFriendTask from retry because an
            // AsyncTask runs once, and do nothing from exit.
            new BasePresenter(apiClient, FavoriteActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RemoveFriendTask().execute();
                }

                @Override
                public void exit() {

                }
            };

        }

        protected String removeFriendInBackground(Object... params) {
            return apiClient.cancelFriendship(selectedPerson.getId());
        }

        /**
         * The response string isn't examined; the row is set to status 0 whenever onPostExecute
         * runs.
         */
        protected void onFriendRemoved(String response) {

            super.onPostExecute(response);

            favoriteAdapter.updateStatus(selectedPerson, 0);
            loadingDialog.dismiss();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return removeFriendInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFriendRemoved((String) result);
        }

    }

    /**
     * Withdraws the friend request sent to selectedPerson and, like RemoveFriendTask, sets that
     * row to status 0.
     */
    private class RemoveRequestTask extends AsyncTask {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(FavoriteActivity.this);
            loadingDialog.show();

            apiClient = new ApiClient2();
            new BasePresenter(apiClient, FavoriteActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RemoveRequestTask().execute();
                }

                @Override
                public void exit() {

                }
            };

        }

        protected String removeRequestInBackground(Object... params) {
            // Runs on the worker thread through doInBackground, using the id of the row confirmed
            // in onCancelRequest.
            return apiClient.cancelSentFriendRequest(selectedPerson.getId());
        }

        /**
         * Only the one row changes; the rest of the list keeps what the last load returned.
         */
        protected void onRequestRemoved(String response) {

            super.onPostExecute(response);

            favoriteAdapter.updateStatus(selectedPerson, 0);
            loadingDialog.dismiss();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return removeRequestInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRequestRemoved((String) result);
        }

    }

    /**
     * Sends a friend request to selectedPerson and marks that row with status 1.
     */
    private class SendRequestTask extends AsyncTask {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(FavoriteActivity.this);
            loadingDialog.show();

            apiClient = new ApiClient2();
            // Same error handling as the other write tasks: dismiss the spinner, rerun a fresh
            // SendRequestTask on retry, ignore exit.
            new BasePresenter(apiClient, FavoriteActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SendRequestTask().execute();
                }

                @Override
                public void exit() {

                }
            };

        }

        protected String sendRequestInBackground(Object... params) {
            return apiClient.sendFriendRequest(selectedPerson.getId());
        }

        /**
         * Status 1 is set without reading the response, so the row changes as soon as the call
         * returns.
         */
        protected void onRequestSent(String response) {

            super.onPostExecute(response);

            favoriteAdapter.updateStatus(selectedPerson, 1);
            loadingDialog.dismiss();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequestInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRequestSent((String) result);
        }

    }

    /**
     * Fetches the book's favorites and shows them through PeopleAdapter.
     */
    private class FavoritesLoadTask extends AsyncTask {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {

            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(FavoriteActivity.this);
            loadingDialog.show();

            apiClient = new ApiClient2();
            // On a failed load the user may retry or leave the screen
            new BasePresenter(apiClient, FavoriteActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new FavoritesLoadTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };

        }

        /**
         * Reads bookId from the activity; with the default 0 the fetch still runs with that id.
         */
        protected List<Favorite> loadInBackground(Object... params) {
            return apiClient.fetchBookFavorites(bookId);
        }

        /**
         * A null or empty result leaves the adapter unattached, so the list stays blank, but the
         * spinner is still dismissed.
         */
        protected void showFavorites(List<Favorite> favorites) {

            super.onPostExecute(favorites);

            if (favorites != null && favorites.size() > 0) {

                // The adapter shows People rows, so copy each favorite into one
                List<People> people = new ArrayList<>();

                for (Favorite favorite : favorites) {

                    People person = new People();

                    // Only id, name, username, picture URL and status are copied; the status value
                    // drives the friend actions shown in each row.
                    person.setId(favorite.getId());
                    person.setName(favorite.getName());
                    person.setUsername(favorite.getUsername());
                    person.setPic_url(favorite.getPic_url());
                    person.setStatus(favorite.getStatus());

                    people.add(person);

                }

                // Setting the data before attaching the adapter means the first layout already has
                // the rows.
                favoriteAdapter.setPeople(people);
                favoriteList.setAdapter(favoriteAdapter);

            }

            loadingDialog.dismiss();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The raw List is cast unchecked to List<Favorite>, matching fetchBookFavorites'
            // return type.
            showFavorites((List) result);
        }

    }

}
