/*
 * Shows the people and the pages from a search result in two lists, with two buttons that switch
 * which list is visible. Tapping a row opens a profile or a page. The friend actions run one of
 * three AsyncTasks, each of which shows a progress dialog, calls the server on a worker thread,
 * and then sets a new status on the row in peopleAdapter. The person being acted on is handed to
 * the tasks through the shared selectedPeople field, not through task parameters. The host must be
 * a SearchActivity, because onCreateView casts to it to register for results.
 */
package ir.zalredor.lookobook.modules.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PageAdapter;
import ir.zalredor.lookobook.adapter.PeopleAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.model.gson.SearchResult;
import ir.zalredor.lookobook.modules.page.PageActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.MessageDialog;

public class PeopleSearchFragment extends Fragment implements
        View.OnClickListener,
        SearchActivity.SearchResultListener {

    private RecyclerView peopleList;
    private RecyclerView pageList;
    private IranSansButton pageButton;
    private IranSansButton peopleButton;

    private PeopleAdapter peopleAdapter;
    private PageAdapter pageAdapter;
    /**
     * Set by the listener just before a task starts, then read in that task's doInBackground for
     * the id and in onPostExecute to pick the row. The field is read while the task runs rather
     * than copied, so only one pending action is tracked at a time.
     */
    private People selectedPeople;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_people, container, false);
        ((SearchActivity) getActivity()).addResultListener(this);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        peopleList = view.findViewById(R.id.people_rcv_peoples);
        pageList = view.findViewById(R.id.people_rcv_pages);
        peopleButton = view.findViewById(R.id.people_btn_peoples);
        pageButton = view.findViewById(R.id.people_btn_pages);

        peopleList.setHasFixedSize(true);
        peopleList.setNestedScrollingEnabled(false);
        peopleList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // The adapters are not attached here; showResults attaches both when a result arrives.
        peopleAdapter = new PeopleAdapter();
        peopleAdapter.setOnPeopleActionListener(peopleListener);

        pageList.setHasFixedSize(true);
        pageList.setNestedScrollingEnabled(false);
        pageList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        pageAdapter = new PageAdapter();
        pageAdapter.setOnPageClickListener(pageListener);

        // The people button starts out selected, matching the first case of onClick. The
        // visibility of the two lists at start comes from the layout, not from this code.
        peopleButton.setSelected(true);

        peopleButton.setOnClickListener(this);
        pageButton.setOnClickListener(this);
    }

    private PeopleAdapter.OnPeopleActionListener peopleListener = new PeopleAdapter.OnPeopleActionListener() {
        @Override
        public void onPeopleClick(People people) {
            // The person's id is passed under the "USER_ID" extra key.
            startActivity(new Intent(getContext(), ProfileActivity.class)
                    .putExtra("USER_ID", people.getId()));
        }

        @Override
        public void onCancelRequest(final People people) {
            // Cancelling a sent request asks for confirmation first. Only the positive button
            // records the person and starts RemoveRequestTask, while the negative button just
            // closes the dialog.
            MessageDialog messageDialog = new MessageDialog(getActivity(), "حذف درخواست دوستی", "آیا مطمئن هستید؟");
            messageDialog.setCancelable(true);
            messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    selectedPeople = people;
                    new RemoveRequestTask().execute();
                }
            });
            messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            messageDialog.show();
        }

        @Override
        public void onAddFriend(People people) {
            // Sending a request starts at once without a confirmation dialog, unlike the two
            // removal actions.
            selectedPeople = people;
            new SendRequestTask().execute();
        }

        @Override
        public void onRemoveFriend(final People people) {
            // Same confirmation flow as onCancelRequest, but the positive button starts
            // RemoveFriendTask instead.
            MessageDialog messageDialog = new MessageDialog(getActivity(), "حذف دوستی", "آیا مطمئن هستید؟");
            messageDialog.setCancelable(true);
            messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    selectedPeople = people;
                    new RemoveFriendTask().execute();
                }
            });
            messageDialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                }
            });
            messageDialog.show();
        }
    };

    private PageAdapter.OnPageClickListener pageListener = new PageAdapter.OnPageClickListener() {
        @Override
        public void onPageClick(Page page) {
            // The page is identified by getPid, passed under the "PAGE_ID" extra key.
            startActivity(new Intent(getContext(), PageActivity.class)
                    .putExtra("PAGE_ID", page.getPid()));
        }
    };

    /**
     * Sends a friend request for selectedPeople. A progress dialog is shown from onPreExecute
     * until onPostExecute on the main thread.
     */
    private class SendRequestTask extends AsyncTask<Void, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();

            api = new ApiClient2();
            // The BasePresenter gets the api, the activity and this task. Its retry builds a new
            // task because an AsyncTask instance can be executed only once, and that new task
            // reads whatever selectedPeople holds at that moment. exit does nothing, and
            // shouldHandleError closes the loading dialog and returns true for every error code.
            new BasePresenter(api, getActivity(), this) {
                @Override
                public void retry() {
                    new SendRequestTask().execute();
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on a worker thread. The returned string reaches onPostExecute but is not used
            // there.
            return api.sendFriendRequest(selectedPeople.getId());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // onPostExecute runs on the main thread, so the adapter can be changed here. The row
            // for selectedPeople gets status 1 whatever string came back, and then the dialog is
            // closed.
            peopleAdapter.updateStatus(selectedPeople, 1);
            loadingDialog.dismiss();
        }
    }

    /**
     * Cancels a friend request already sent to selectedPeople, with the same dialog and presenter
     * setup as SendRequestTask.
     */
    private class RemoveRequestTask extends AsyncTask<Void, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, getActivity(), this) {
                @Override
                public void retry() {
                    new RemoveRequestTask().execute();
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected String doInBackground(Void... voids) {
            return api.cancelSentFriendRequest(selectedPeople.getId());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The row is set to status 0, the same status RemoveFriendTask writes.
            peopleAdapter.updateStatus(selectedPeople, 0);
            loadingDialog.dismiss();
        }
    }

    /**
     * Ends an existing friendship with selectedPeople. Retry, error handling and dialog handling
     * are built the same way as in the other two tasks.
     */
    private class RemoveFriendTask extends AsyncTask<Void, Void, String> {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, getActivity(), this) {
                @Override
                public void retry() {
                    new RemoveFriendTask().execute();
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int errorCode) {
                    loadingDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected String doInBackground(Void... voids) {
            return api.cancelFriendship(selectedPeople.getId());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Writing 0 here and in RemoveRequestTask puts the row into the same status after
            // either kind of removal.
            peopleAdapter.updateStatus(selectedPeople, 0);
            loadingDialog.dismiss();
        }
    }


    /**
     * Both lists are refilled from the same result, and each adapter is reattached whichever tab
     * is currently showing. A hidden list is therefore already up to date when its button is
     * pressed.
     */
    private void showResults(SearchResult result) {
        peopleAdapter.setPeople(result.getPeople());
        peopleList.setAdapter(peopleAdapter);
        pageAdapter.setPages(result.getPages());
        pageList.setAdapter(pageAdapter);
    }

    @Override
    public void onResult(SearchResult result) {
        showResults(result);
    }

    @Override
    public void onClick(View view) {
        // Switching tabs only changes the selected state and visibility; neither list's data is
        // touched. Ids other than the two buttons fall through with no effect.
        switch (view.getId()) {
            case R.id.people_btn_peoples:
                peopleButton.setSelected(true);
                pageButton.setSelected(false);
                peopleList.setVisibility(View.VISIBLE);
                pageList.setVisibility(View.GONE);
                break;
            case R.id.people_btn_pages:
                peopleButton.setSelected(false);
                pageButton.setSelected(true);
                peopleList.setVisibility(View.GONE);
                pageList.setVisibility(View.VISIBLE);
                break;
        }
    }
}
