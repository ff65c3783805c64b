/*
 * Drives the search screen. On open, it loads a list of suggested people page by page as the user
 * scrolls, and lets the user open a profile or send, cancel or remove friend requests from that
 * list. A search by the keyboard action or the submit button needs at least 2 characters. The
 * first result hides the suggestions, builds the four-tab pager, and pushes the result to every
 * listener in resultListeners. Each network call is a separate AsyncTask that shows a progress
 * dialog and pairs itself with a BasePresenter for error handling. The friend tasks share the
 * selectedPerson field.
 */
package ir.zalredor.lookobook.modules.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.PeopleAdapter;
import ir.zalredor.lookobook.adapter.TabPagerAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.model.gson.SearchResult;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
    private IranSansEditText searchEdit;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecyclerView suggestionsView;
    private PeopleAdapter peopleAdapter;
    /**
     * Set by the people listener just before a friend task starts. The tasks read it when they run
     * and when they finish, so each uses whoever was selected last.
     */
    private People selectedPerson;

    /**
     * Next suggestion page to request. It starts at 1 and is increased only in onPageLoaded, after
     * a page arrives.
     */
    private int page = 1;
    /**
     * Becomes true once setupPager has run, so the tabs are built only on the first search result.
     */
    private boolean tabsReady;
    /**
     * Chosen once in onCreate as 0 to 7, and sent unchanged with every suggestion page request
     * from this screen.
     */
    private int randomSeed;

    /**
     * Created in onCreate. Each search result is delivered to every entry in insertion order.
     */
    private List<SearchResultListener> resultListeners;

    private PeopleAdapter.OnPeopleActionListener peopleListener = new PeopleAdapter.OnPeopleActionListener() {
        @Override
        public void onPeopleClick(People people) {
            startActivity(new Intent(getBaseContext(), ProfileActivity.class).putExtra("USER_ID", people.getId()));
        }

        @Override
        public void onCancelRequest(People people) {
            selectedPerson = people;
            // An empty Integer[] is passed because the task's background step casts its params to
            // Integer[].
            new RemoveRequestTask().execute(new Integer[0]);
        }

        @Override
        public void onAddFriend(People people) {
            selectedPerson = people;
            new SendRequestTask().execute(new Integer[0]);
        }

        @Override
        public void onRemoveFriend(People people) {
            selectedPerson = people;
            new RemoveFriendTask().execute(new Integer[0]);
        }
    };

    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action is consumed. Returning false for other actions
            // leaves them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        }
    };

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.search_vpg);
        tabLayout = (TabLayout) findViewById(R.id.search_tab);
        searchEdit = (IranSansEditText) findViewById(R.id.search_edt_word);
        suggestionsView = (RecyclerView) findViewById(R.id.search_rcv_suggestion);

        // The layout manager must be a LinearLayoutManager, because the scroll listener below
        // casts to it.
        suggestionsView.setHasFixedSize(true);
        suggestionsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        peopleAdapter = new PeopleAdapter();
        peopleAdapter.setOnPeopleActionListener(peopleListener);

        // The first page is loaded in onCreate, further pages on scroll
        suggestionsView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) suggestionsView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page argument only gates the call. The request itself uses this
                // activity's page counter.
                if (page > 1) {
                    new PeopleLoadTask().execute();
                }
            }
        });

        findViewById(R.id.search_txt_back).setOnClickListener(this);
        findViewById(R.id.search_txt_submit).setOnClickListener(this);
        searchEdit.setOnEditorActionListener(editorListener);
    }

    private void setupPager() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // Four tabs are added in this order, so the people tab is at index 3.
        adapter.addFragment(new HashtagSearchFragment(), "هشتگ ها");
        adapter.addFragment(new NovelSearchFragment(), "داستان ها");
        adapter.addFragment(new BookSearchFragment(), "کتاب ها");
        adapter.addFragment(new PeopleSearchFragment(), "افراد");

        viewPager.setAdapter(adapter);
        // A limit of 3 pages on each side keeps all four fragments alive whichever tab is shown.
        viewPager.setOffscreenPageLimit(3);
        // Selects the last tab: count 4 gives index 3, the people tab.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        viewPager.setVisibility(View.VISIBLE);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setVisibility(View.VISIBLE);
        // Must run after setupWithViewPager, which creates the tabs whose titles are copied here.
        setupTabViews();

        tabsReady = true;
    }

    private void setupTabViews() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The custom_tab layout's root is cast to IranSansTextView, so that layout must have
            // such a view as its root.
            View tabView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            ((IranSansTextView) tabView).setText(tabLayout.getTabAt(i).getText().toString());
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
    }

    private void search() {
        // Needs at least 2 characters. "a" shows the message, and "ab" starts a search.
        if (searchEdit.length() > 1) {
            new SearchTask().execute();
        } else {
            Toast.makeText(this, "حداقل 2 کاراکتر وارد کنید", Toast.LENGTH_LONG).show();
        }
    }

    public void addResultListener(SearchResultListener listener) {
        // Ignores a listener already present, so registering the same one twice still gives one
        // callback per result.
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }
    }

    public interface SearchResultListener {
        void onResult(SearchResult result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_txt_back:
                this.finish();
                break;
            case R.id.search_txt_submit:
                search();
                break;
        }
    }

    /**
     * Cancels a sent request for selectedPerson. On success the adapter marks that person with
     * status 0, the same status used after removing a friend.
     */
    private class RemoveRequestTask extends AsyncTask {
        private CircularProgressDialog dialog;
        private ApiClient2 api;

        protected String cancelRequest(Integer... params) {
            return api.cancelSentFriendRequest(selectedPerson.getId());
        }

        protected void onRequestCancelled(String result) {
            super.onPostExecute(result);
            peopleAdapter.updateStatus(selectedPerson, 0);
            dialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs execute to have been given an Integer[], as every caller here does.
            return cancelRequest((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onRequestCancelled((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(SearchActivity.this);
            dialog.show();

            api = new ApiClient2();
            // Errors close the dialog for any code. retry repeats the cancel for whoever is
            // selected at that time.
            new BasePresenter(api, SearchActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RemoveRequestTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }
            };
        }
    }

    /**
     * Sends a friend request to selectedPerson and, on success, sets that person's status in the
     * adapter to 1.
     */
    private class SendRequestTask extends AsyncTask {
        private CircularProgressDialog dialog;
        private ApiClient2 api;

        protected String sendRequest(Integer... params) {
            return api.sendFriendRequest(selectedPerson.getId());
        }

        protected void onRequestSent(String result) {
            super.onPostExecute(result);
            peopleAdapter.updateStatus(selectedPerson, 1);
            dialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onRequestSent((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(SearchActivity.this);
            dialog.show();

            api = new ApiClient2();
            new BasePresenter(api, SearchActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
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
    }

    /**
     * Ends the friendship with selectedPerson, then sets that person's status back to 0.
     */
    private class RemoveFriendTask extends AsyncTask {
        private CircularProgressDialog dialog;
        private ApiClient2 api;

        protected String removeFriend(Integer... params) {
            return api.cancelFriendship(selectedPerson.getId());
        }

        protected void onFriendRemoved(String result) {
            super.onPostExecute(result);
            peopleAdapter.updateStatus(selectedPerson, 0);
            dialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return removeFriend((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFriendRemoved((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(SearchActivity.this);
            dialog.show();

            api = new ApiClient2();
            new BasePresenter(api, SearchActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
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
    }

    /**
     * Loads one page of suggested people and adds it to the shared adapter. It runs once from
     * onCreate for page 1 and again from the scroll listener for later pages.
     */
    private class PeopleLoadTask extends AsyncTask {
        private CircularProgressDialog dialog;
        private ApiClient2 api;

        protected List<People> loadPage(Object... params) {
            // Uses page and randomSeed as they are when the background work runs.
            return api.fetchSuggestedFriends(page, randomSeed);
        }

        protected void onPageLoaded(List<People> result) {
            super.onPostExecute(result);
            peopleAdapter.addPeople(result);
            // The adapter is attached to the list only when the first page arrives; later pages
            // refresh the already attached adapter.
            if (page == 1) {
                suggestionsView.setAdapter(peopleAdapter);
            } else {
                peopleAdapter.notifyDataSetChanged();
            }

            // Counts up only after a page is added. For example, the first load fetches page 1 and
            // leaves page at 2, so the next scroll fetches page 2.
            page++;
            dialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPageLoaded((List<People>) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(SearchActivity.this);
            dialog.show();

            api = new ApiClient2();
            new BasePresenter(api, SearchActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {

                }

                @Override
                public void exit() {
                    // An error the user chooses to leave on closes the whole search screen.
                    SearchActivity.this.finish();
                }
            };
        }
    }

    /**
     * Runs one search. It hides the suggestions, builds the tabs the first time, and passes the
     * result to each registered listener.
     */
    private class SearchTask extends AsyncTask {
        private CircularProgressDialog dialog;
        private ApiClient2 api;
        private String query;

        protected SearchResult fetch(Object... params) {
            return api.search(query);
        }

        protected void onSearchResult(SearchResult result) {
            super.onPostExecute(result);
            suggestionsView.setVisibility(View.GONE);

            // Only the first result builds the pager. Later searches reuse the same tabs and reach
            // them through the listeners.
            if (!tabsReady) {
                setupPager();
            }

            // The null check allows for a missing list, and an empty list simply skips delivery.
            if (resultListeners != null && resultListeners.size() > 0) {
                for (SearchResultListener l : resultListeners) {
                    l.onResult(result);
                }
            }
            dialog.dismiss();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSearchResult((SearchResult) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(SearchActivity.this);
            dialog.show();

            // The query is read from the edit field here on the UI thread, so the background step
            // never touches the view.
            query = searchEdit.getText().toString();

            api = new ApiClient2();
            new BasePresenter(api, SearchActivity.this, this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    // A retry reads the edit field again, so it searches whatever text is there at
                    // that moment.
                    new SearchTask().execute();
                }

                @Override
                public void exit() {
                    SearchActivity.this.finish();
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Created before bindViews and before any task, because SearchTask reads it when a result
        // arrives.
        resultListeners = new ArrayList<>();
        // Set before the first PeopleLoadTask, whose background step sends it.
        randomSeed = new Random().nextInt(8);

        bindViews();
        // Loads page 1 of suggestions. The scroll listener skips page 1, so this is its only
        // source.
        new PeopleLoadTask().execute();
    }
}
