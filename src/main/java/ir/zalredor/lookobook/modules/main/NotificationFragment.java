/*
 * Shows the notification screen from a NotificationResponse passed in the fragment arguments, then
 * refetches it in the background on every resume and on pull-to-refresh. The response field is the
 * shared state: onCreate reads it from the arguments, and both onCreateView and each finished
 * NotificationLoadTask feed it into updateViews, which rebuilds the two lists and the two count
 * badges. Row clicks open a post or profile screen depending on the notification type, and two
 * header views open the friend-request and chat screens. The loading flag is set and cleared by
 * the task, and it stops a swipe from starting a second fetch while one is running.
 */
package ir.zalredor.lookobook.modules.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.NotificationAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Notification;
import ir.zalredor.lookobook.model.NotificationResponse;
import ir.zalredor.lookobook.modules.chat.ChatListActivity;
import ir.zalredor.lookobook.modules.friend_requests.FriendRequestsActivity;
import ir.zalredor.lookobook.modules.post_detail.PostDetailActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class NotificationFragment extends Fragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView notificationsRecycler, newNotificationsRecycler;
    private LinearLayout requestToFriendContainer;

    private IranSansTextView follow_red_count_txt, message_red_count_txt, new_notify_txt;

    private NotificationResponse response;

    private NotificationAdapter adapter, newAdapter;

    /**
     * True from a task's onPreExecute until its result is delivered or its error handler runs;
     * only the swipe listener checks it, and onResume starts a load regardless.
     */
    private boolean loading;

    private SwipeRefreshLayout.OnRefreshListener loadListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is dismissed at once rather than when the fetch ends; a swipe during a
            // running load does nothing beyond that.
            swipeRefresh.setRefreshing(false);
            if (!loading)
                new NotificationLoadTask().execute();
        }
    };

    private NotificationAdapter.NotificationActionListener listener = new NotificationAdapter.NotificationActionListener() {

        @Override
        public void onNotificationClick(Notification noti) {
            Intent intent = null;

            // The type picks the target screen, and getId is read as either a post id or a user id
            // to match. Types 1, 2, 3, 4 and 7 open a post and type 6 opens a profile. Any other
            // type, say 5, leaves intent null, so the click does nothing.
            switch (noti.getType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 7:
                    intent = new Intent(getContext(), PostDetailActivity.class).putExtra("POST_ID", noti.getId());
                    break;
                case 6:
                    intent = new Intent(getContext(), ProfileActivity.class).putExtra("USER_ID", noti.getId());
                    break;
            }

            if (intent != null) {
                startActivity(intent);
            }
        }

        @Override
        public void onNotificationProfileClick(Notification noti) {
            startActivity(new Intent(getContext(), ProfileActivity.class)
                    .putExtra("USER_ID", noti.getWho_id()));
        }
    };

    /**
     * Stores the response as a Serializable argument; onCreate reads it back under the same key.
     */
    public static NotificationFragment newInstance(NotificationResponse response) {
        NotificationFragment fragment = new NotificationFragment();

        Bundle args = new Bundle();
        args.putSerializable("NOTIFICATION_RESPONSE", response);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Requires response and every view field to be set, so it can run only after onCreateView has
     * found the views. Each call builds fresh adapters instead of updating the old ones, so a
     * reload replaces both lists wholesale. A count of 0 or less hides its badge, while 3 unseen
     * messages shows "3".
     */
    private void updateViews() {
        // Unseen message number
        if (response.getUnseen_msg_count() > 0) {
            message_red_count_txt.setText(String.valueOf(response.getUnseen_msg_count()));
            message_red_count_txt.setVisibility(View.VISIBLE);
        } else {
            message_red_count_txt.setVisibility(View.GONE);
        }

        // Follow request number
        if (response.getFollow_req_count() > 0) {
            follow_red_count_txt.setText(String.valueOf(response.getFollow_req_count()));
            follow_red_count_txt.setVisibility(View.VISIBLE);
        } else {
            follow_red_count_txt.setVisibility(View.GONE);
        }

        // Old notifications
        adapter = new NotificationAdapter();
        adapter.setNotifications(response.getNotifications());
        adapter.setOnNotificationActionListener(listener);
        notificationsRecycler.setAdapter(adapter);

        // New notifications
        if (response.getNotifications_new() != null && response.getNotifications_new().size() > 0) {
            newAdapter = new NotificationAdapter();
            newAdapter.setNotifications(response.getNotifications_new());
            newAdapter.setOnNotificationActionListener(listener);
            newNotificationsRecycler.setAdapter(newAdapter);
            new_notify_txt.setVisibility(View.VISIBLE);
            newNotificationsRecycler.setVisibility(View.VISIBLE);
        } else {
            new_notify_txt.setVisibility(View.GONE);
            newNotificationsRecycler.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.request_to_friend_llm_root:
                // Request code 10001 tags the result coming back from the friend-request screen.
                startActivityForResult(new Intent(getContext(), FriendRequestsActivity.class), 10001);
                break;
            case R.id.notification_btn_chats:
                startActivity(new Intent(getContext(), ChatListActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            response = (NotificationResponse) getArguments().getSerializable("NOTIFICATION_RESPONSE");
        }

        // Opening this screen clears the system notifications with these five ids and deletes the
        // stored notifications under the same five numbers.
        NotificationManagerCompat.from(getContext()).cancel(1);
        NotificationManagerCompat.from(getContext()).cancel(2);
        NotificationManagerCompat.from(getContext()).cancel(3);
        NotificationManagerCompat.from(getContext()).cancel(7);
        NotificationManagerCompat.from(getContext()).cancel(6);
        DatabaseHelper.getInstance(getContext()).deleteNotifications(1);
        DatabaseHelper.getInstance(getContext()).deleteNotifications(2);
        DatabaseHelper.getInstance(getContext()).deleteNotifications(3);
        DatabaseHelper.getInstance(getContext()).deleteNotifications(7);
        DatabaseHelper.getInstance(getContext()).deleteNotifications(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.wall_srl);

        follow_red_count_txt = (IranSansTextView) view.findViewById(R.id.notification_txt_follow_req_count);
        message_red_count_txt = (IranSansTextView) view.findViewById(R.id.notification_txt_unseen_msg_count);
        new_notify_txt = (IranSansTextView) view.findViewById(R.id.notification_txt_new);

        requestToFriendContainer = (LinearLayout) view.findViewById(R.id.request_to_friend_llm_root);
        notificationsRecycler = (RecyclerView) view.findViewById(R.id.notification_rcv);
        newNotificationsRecycler = (RecyclerView) view.findViewById(R.id.notification_rcv_new);
        // Nested scrolling is off for both lists, so they scroll with the outer layout rather than
        // on their own. Fixed size lets RecyclerView skip re-measuring itself when items change.
        notificationsRecycler.setHasFixedSize(true);
        notificationsRecycler.setNestedScrollingEnabled(false);
        notificationsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        newNotificationsRecycler.setHasFixedSize(true);
        newNotificationsRecycler.setNestedScrollingEnabled(false);
        newNotificationsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        requestToFriendContainer.setOnClickListener(this);

        view.findViewById(R.id.notification_btn_chats).setOnClickListener(this);

        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.black);
        swipeRefresh.setOnRefreshListener(loadListener);

        // Fills the views from the argument response right away, so data shows before the first
        // background fetch finishes.
        updateViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fetch starts on every resume, including the first one after creation, without checking
        // loading.
        new NotificationLoadTask().execute();
    }

    /**
     * An AsyncTask instance can run only once, so every load and every retry creates a new task.
     */
    private class NotificationLoadTask extends AsyncTask<Object, Void, NotificationResponse> {

        private ApiClient2 api;

        @Override
        protected NotificationResponse doInBackground(Object... args) {
            // Runs off the main thread; api was created in onPreExecute, which always runs before
            // this.
            return api.fetchNewNotifications();
        }

        @Override
        protected void onPostExecute(NotificationResponse result) {
            super.onPostExecute(result);

            deliverResult(result);
        }

        /**
         * Runs on the main thread, so it can touch the views and the loading flag; it replaces the
         * fragment's response and rebuilds the screen from it.
         */
        protected void deliverResult(NotificationResponse response) {
            NotificationFragment.this.response = response;
            updateViews();
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loading = true;
            api = new ApiClient2();
            // The presenter receives the client, the activity and this task. Its shouldHandleError
            // override clears loading and returns true for every error code, so a later swipe can
            // fetch again. retry starts a fresh task, and exit does nothing.
            new BasePresenter(api, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int errorCode) {
                    loading = false;
                    return true;
                }

                @Override
                public void retry() {
                    new NotificationLoadTask().execute();
                }

                @Override
                public void exit() {
                }
            };
        }
    }
}
