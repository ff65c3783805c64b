/*
 * Lists a profile's friends and lets each one be opened or unfriended. The Profile arrives through
 * the "PROFILE" argument and onCreate restores it. bindViews fills a vertical list from the
 * profile's friends and switches between the list and an empty placeholder. An unfriend click asks
 * for confirmation, stores the friend in selectedFriend, then runs DeleteFriendTask, which reads
 * that field both in the background call and when it removes the row afterwards.
 */
package ir.zalredor.lookobook.modules.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.FriendAdapter2;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Friend;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

public class FriendsFragment extends Fragment {
    private FriendAdapter2 friendsAdapter;
    private RecyclerView friendsRecycler;
    /**
     * Shared between the confirmation dialog and DeleteFriendTask. It must be set before the task
     * executes, and a retry reuses whatever value it holds at that time.
     */
    private Friend selectedFriend;
    private LinearLayout emptyFriendsView;
    private Profile profile;

    private FriendAdapter2.OnFriendActionListener friendListener = new FriendAdapter2.OnFriendActionListener() {
        @Override
        public void onFriendClick(Friend friend) {
            // Opens ProfileActivity for the tapped friend, passing the friend's id as USER_ID.
            startActivity(new Intent(getContext(), ProfileActivity.class).putExtra("USER_ID", friend.getId()));
        }

        @Override
        public void onUnfriendClick(final Friend friend) {
            final MessageDialog messageDialog = new MessageDialog(getActivity(), "حذف دوستی", "آیا مطمئن هستید؟");
            messageDialog.setCancelable(true);
            messageDialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog dialog) {
                    dialog.dismiss();
                    // Assigned only after the user confirms, so choosing the negative button
                    // leaves the previous selection untouched and starts no request.
                    selectedFriend = friend;
                    new DeleteFriendTask().execute();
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

    public static FriendsFragment newInstance(Profile profile){
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        args.putSerializable("PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view){
        friendsRecycler = (RecyclerView) view.findViewById(R.id.profile_friend_rcv);
        emptyFriendsView = (LinearLayout) view.findViewById(R.id.friend_empty_item);

        if (profile.getFriends() != null && !profile.getFriends().isEmpty()){
            friendsRecycler.setVisibility(View.VISIBLE);
            emptyFriendsView.setVisibility(View.GONE);
        }
        else {
            friendsRecycler.setVisibility(View.GONE);
            emptyFriendsView.setVisibility(View.VISIBLE);
        }

        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        friendsRecycler.setHasFixedSize(true);
        friendsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter receives true only when the viewed profile's user id equals AppUtils.getMyId
        // for this context.
        friendsAdapter = new FriendAdapter2(AppUtils.getMyId(getContext()) == profile.getUser_id());
        friendsAdapter.setFriends(profile.getFriends());
        friendsRecycler.setAdapter(friendsAdapter);
        friendsRecycler.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) friendsRecycler.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

            }
        });
        friendsAdapter.setOnFriendActionListener(friendListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            profile = (Profile) getArguments().getSerializable("PROFILE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend, container, false);
        bindViews(view);
        return view;
    }

    private class DeleteFriendTask extends AsyncTask<Integer, Void, String> {
        private CircularProgressDialog progressDialog;
        private ApiClient2 apiService;

        @Override
        protected String doInBackground(Integer... params) {
            // Runs off the main thread using the friend captured in selectedFriend; the varargs
            // parameters are ignored.
            return apiService.cancelFriendship(selectedFriend.getId());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The returned string is not inspected. Whenever onPostExecute runs, the friend is
            // removed from the adapter and the placeholder is re-evaluated from the profile's
            // friend list.
            friendsAdapter.removeFriend(selectedFriend);

            if (!profile.getFriends().isEmpty() && !profile.getFriends().equals(null)){
                friendsRecycler.setVisibility(View.VISIBLE);
                emptyFriendsView.setVisibility(View.GONE);
            }
            else {
                friendsRecycler.setVisibility(View.GONE);
                emptyFriendsView.setVisibility(View.VISIBLE);
            }

            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(getActivity());
            progressDialog.show();

            apiService = new ApiClient2();
            // The anonymous BasePresenter is given the client, the activity and this task. Its
            // error hook hides the progress dialog and returns true. Its retry starts a new
            // DeleteFriendTask, because an AsyncTask instance can execute only once.
            new BasePresenter(apiService, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    progressDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new DeleteFriendTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }
    }
}
