/*
 * Lists the users who liked a post and lets the viewer open their profiles or change friendship
 * with them. onCreate reads the post from the "POST" extra, builds the views and starts
 * LoadLikesTask, which fetches the likes in the background and turns each like into a People row.
 * The row actions go through the shared field selectedPerson: a listener sets it, and then starts
 * SendRequestTask, DeleteRequestTask or DeleteFriendTask, which read it in the background call and
 * again when updating the row status. Each task shows a progress dialog and wires an ApiClient2 to
 * an anonymous BasePresenter whose retry starts a new task of the same kind.
 */
package ir.zalredor.lookobook.modules.like;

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
import ir.zalredor.lookobook.model.Like;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.model.Post;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class LikeActivity extends AppCompatActivity implements View.OnClickListener{

    private RecyclerView likesRecycler;

    private Post post;
    /**
     * Created in initViews but attached to the recycler only after likes arrive, so an empty
     * result leaves the recycler without an adapter.
     */
    private PeopleAdapter peopleAdapter;

    private void initViews(){
        likesRecycler = (RecyclerView) findViewById(R.id.likes_rcv);
        peopleAdapter = new PeopleAdapter();
        peopleAdapter.setOnPeopleActionListener(actionListener);

        likesRecycler.setHasFixedSize(true);
        likesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));


        findViewById(R.id.likes_txt_back).setOnClickListener(this);
    }

    /**
     * The person for the most recently started friendship task. Each task reads it in both
     * doInBackground and onPostExecute, so it has to stay the same until that task finishes.
     */
    private People selectedPerson;
    private PeopleAdapter.OnPeopleActionListener actionListener = new PeopleAdapter.OnPeopleActionListener() {
        @Override
        public void onPeopleClick(People people) {
            // The profile screen receives the liker's id under "USER_ID".
            Intent intent = new Intent(getBaseContext(), ProfileActivity.class);
            intent.putExtra("USER_ID", people.getId());
            startActivity(intent);
        }

        @Override
        public void onCancelRequest(final People people) {
            // Cancelling a request needs confirmation. Only the positive button records the person
            // and starts the task, and the negative button just closes the dialog.
            MessageDialog dialog = new MessageDialog(LikeActivity.this, "حذف درخواست دوستی", "آیا مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog messageDialog) {
                    messageDialog.dismiss();
                    selectedPerson = people;
                    // The empty Integer array is ignored, because doInBackground reads
                    // selectedPerson and not its parameters.
                    new DeleteRequestTask().execute(new Integer[0]);
                }
            });

            dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog messageDialog) {
                    messageDialog.dismiss();
                }
            });

            dialog.show();
        }

        @Override
        public void onAddFriend(People people) {
            // Sending a request has no confirmation step, unlike the two removal actions.
            selectedPerson = people;
            new SendRequestTask().execute(new Integer[0]);
        }

        @Override
        public void onRemoveFriend(final People people) {
            MessageDialog dialog = new MessageDialog(LikeActivity.this, "حذف دوستی", "آیا مطمئن هستید؟");
            dialog.setCancelable(true);
            dialog.setPositiveButton("بله", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog messageDialog) {
                    messageDialog.dismiss();
                    selectedPerson = people;
                    new DeleteFriendTask().execute(new Integer[0]);
                }
            });

            dialog.setNegativeButton("خیر", new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClicked(MessageDialog messageDialog) {
                    messageDialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    /**
     * A raw AsyncTask: onPreExecute and onPostExecute run on the UI thread and doInBackground runs
     * the network call. Its presenter's exit finishes the activity, while exit does nothing in the
     * three friendship tasks.
     */
    private class LoadLikesTask extends AsyncTask {
        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(LikeActivity.this);
            progressDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, LikeActivity.this, this) {
                @Override
                public void retry() {
                    new LoadLikesTask().execute();
                }

                @Override
                public void exit() {
                    finish();
                }

                @Override
                public boolean shouldHandleError(int statusCode) {
                    // Dismisses the progress dialog and returns true whatever the status code.
                    progressDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Needs the post that onCreate read from the "POST" extra. If that extra is missing,
            // post is null and getId throws.
            return api.fetchLikes(post.getId());
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is treated as a List of Like. A null or empty list adds no rows, but the
            // dialog is still dismissed below.
            List<Like> likes = (List<Like>) o;
            super.onPostExecute(likes);
            if (likes != null && likes.size() > 0){
                List<People> people = new ArrayList<>();
                // Copies the user id, name, username, picture URL and status of each like into a
                // People object for the adapter.
                for (Like like : likes){
                    People person = new People();
                    person.setId(like.getUser_id());
                    person.setName(like.getName());
                    person.setUsername(like.getUsername());
                    person.setPic_url(like.getPic_url());
                    person.setStatus(like.getStatus());
                    people.add(person);
                }
                peopleAdapter.addPeople(people);
                // The adapter is attached only here, after its rows have been added.
                likesRecycler.setAdapter(peopleAdapter);
            }
            progressDialog.dismiss();

        }
    }

    private class SendRequestTask extends AsyncTask{
        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(LikeActivity.this);
            progressDialog.show();

            api  = new ApiClient2();
            new BasePresenter(api, LikeActivity.this, this) {
                @Override
                public void retry() {
                    new SendRequestTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int statusCode) {
                    progressDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Uses the person recorded by onAddFriend just before this task was started.
            return api.sendFriendRequest(selectedPerson.getId());
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Sets the row status to 1 after a request is sent, without inspecting the returned
            // value o. The two removal tasks set it back to 0 in the same way.
            peopleAdapter.updateStatus(selectedPerson, 1);
            progressDialog.dismiss();
        }
    }

    private class DeleteRequestTask extends AsyncTask {
        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(LikeActivity.this);
            progressDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, LikeActivity.this, this) {
                @Override
                public void retry() {
                    new DeleteRequestTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int statusCode) {
                    progressDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Uses the person recorded when the cancel dialog's positive button was tapped.
            return api.cancelSentFriendRequest(selectedPerson.getId());
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            peopleAdapter.updateStatus(selectedPerson, 0);
            progressDialog.dismiss();
        }
    }

    private class DeleteFriendTask extends AsyncTask {
        private ApiClient2 api;
        private CircularProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new CircularProgressDialog(LikeActivity.this);
            progressDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, LikeActivity.this, this) {
                @Override
                public void retry() {
                    new DeleteFriendTask().execute(new Integer[0]);
                }

                @Override
                public void exit() {

                }

                @Override
                public boolean shouldHandleError(int statusCode) {
                    progressDialog.dismiss();
                    return true;
                }
            };
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Uses the person recorded when the remove-friend dialog's positive button was tapped.
            return api.cancelFriendship(selectedPerson.getId());
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            peopleAdapter.updateStatus(selectedPerson, 0);
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.likes_txt_back :
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);

        // Must be read before LoadLikesTask starts, because doInBackground uses post.
        post = (Post) getIntent().getSerializableExtra("POST");

        // Runs before the task so that peopleAdapter and likesRecycler exist when onPostExecute
        // uses them.
        initViews();

        new LoadLikesTask().execute();
    }
}
