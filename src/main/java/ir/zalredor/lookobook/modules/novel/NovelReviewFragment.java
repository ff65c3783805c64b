/*
 * Ties a novel's review list and review form to three background tasks. initViews fills both from
 * the Novel passed in the arguments; the submit button starts SubmitReviewTask or
 * DeleteReviewTask, and each of those ends by starting LoadNovelTask. LoadNovelTask fetches the
 * novel by id, replaces the shared novel field, installs a new ReviewAdapter and calls
 * updateReviewViews. Every task opens its own progress dialog in onPreExecute and dismisses it
 * when its result arrives or when its BasePresenter error hook runs.
 */
package ir.zalredor.lookobook.modules.novel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.ReviewAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.Review;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansEditText;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Lists a novel's reviews and holds the current user's own review form. Each submit or delete
 * reloads the novel, so the list and the form follow the server's copy.
 */
public class NovelReviewFragment
        extends Fragment
        implements View.OnClickListener {

    /**
     * Replaced by LoadNovelTask after each submit or delete, so later reads, including the review
     * id used for deletion, see the latest fetched copy.
     */
    private Novel novel;

    /**
     * Held as fields because LoadNovelTask swaps the list's adapter, updateReviewViews restyles
     * the form, and SubmitReviewTask reads the rating and text.
     */
    private RecyclerView reviewsRcv;
    private MaterialRatingBar ratingBar;
    private IranSansEditText reviewText;
    private IranSansButton submitButton;

    /**
     * Tapping a review opens the reviewer's profile, passing the review's user id under "USER_ID".
     */
    private ReviewAdapter.OnReviewClickListener reviewListener = new ReviewAdapter.OnReviewClickListener() {
        @Override
        public void onReviewClick(Review review) {
            startActivity(new Intent(getContext(), ProfileActivity.class)
            .putExtra("USER_ID", review.getUser_id()));
        }
    };

    public NovelReviewFragment() { }

    /**
     * Stores the novel under "NOVEL" so onCreate can read it back, also after the framework
     * re-creates the fragment.
     */
    public static NovelReviewFragment newInstance(Novel novel) {
        NovelReviewFragment fragment = new NovelReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("NOVEL", novel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            novel = (Novel) getArguments().getSerializable("NOVEL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_novel_review, container, false);
        initViews(view);
        return view;
    }

    /**
     * Switches the form between two states from novel.getUser_review(). With a review, its rating
     * and text are shown read-only (setIsIndicator stops rating input, the edit text is disabled)
     * and the button takes the outline style with accent text; without one, the rating resets to
     * 3, the text is cleared and editable, and the button is filled with white text. The button
     * label changes with the state too.
     */
    private void updateReviewViews () {
        Review userReview = novel.getUser_review();
        if (userReview != null) {
            ratingBar.setRating(userReview.getRate());
            ratingBar.setIsIndicator(true);
            reviewText.setText(userReview.getText());
            reviewText.setEnabled(false);
            submitButton.setText("\u062d\u0630\u0641 \u0646\u0638\u0631");
            submitButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            ratingBar.setRating(3);
            ratingBar.setIsIndicator(false);
            reviewText.setText(null);
            reviewText.setEnabled(true);
            submitButton.setText("\u062b\u0628\u062a \u0646\u0638\u0631");
            submitButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private void initViews (View view) {
        reviewsRcv = view.findViewById(R.id.novel_review_rcv);
        ratingBar = view.findViewById(R.id.novel_review_rate);
        reviewText = view.findViewById(R.id.novel_review_edt_text);
        submitButton = view.findViewById(R.id.novel_review_btn_submit);

        reviewsRcv.setHasFixedSize(true);
        reviewsRcv.setNestedScrollingEnabled(false);
        reviewsRcv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // This first adapter uses the argument's novel; LoadNovelTask later replaces it with one
        // built from the fetched copy.
        ReviewAdapter reviewAdapter = new ReviewAdapter(novel.getReviews());
        reviewsRcv.setAdapter(reviewAdapter);
        reviewAdapter.setOnReviewClickListener(reviewListener);

        // Runs only after all three form views are bound, since it writes to each of them.
        updateReviewViews();

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.novel_review_btn_submit: {
                // The same button submits a new review or deletes the existing one
                if (novel.getUser_review() == null) {
                    new SubmitReviewTask().execute();
                } else {
                    new DeleteReviewTask().execute();
                }
            }
        }
    }

    /**
     * Fetches the novel by its current id in the background, then re-renders the list and form on
     * the main thread from the fetched copy.
     */
    private class LoadNovelTask extends AsyncTask<Object, Object, Novel> {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected Novel loadNovel (Object... objects) {
            return apiClient.fetchNovel(novel.getId());
        }

        /**
         * The assignment here reaches the fragment's novel field, because onPostExecute's
         * parameter is also named novel and would shadow it there. A new adapter is built instead
         * of updating the old one, so the list mirrors the fetched review list.
         */
        protected void handleNovelLoaded (Novel loadedNovel) {
            super.onPostExecute(loadedNovel);
            novel = loadedNovel;
            ReviewAdapter reviewAdapter = new ReviewAdapter(novel.getReviews());
            reviewAdapter.setOnReviewClickListener(reviewListener);
            reviewsRcv.setAdapter(reviewAdapter);
            updateReviewViews();
            loadingDialog.dismiss();
        }

        @Override
        protected Novel doInBackground(Object... objects) {
            return loadNovel(objects);
        }

        @Override
        protected void onPostExecute(Novel novel) {
            handleNovelLoaded(novel);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run creates its own dialog and client; the anonymous BasePresenter is given the
            // client, the activity and this task.
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    // A fresh task is started because an AsyncTask instance can execute only once.
                    new LoadNovelTask().execute();
                }

                @Override
                public void exit() {
                    // Unlike the submit and delete tasks, this exit closes the hosting activity.
                    getActivity().finish();
                }
            };
        }
    }

    /**
     * Sends the rating and text, shows the returned string as a toast, then reloads the novel so
     * the form reflects the review the server now holds.
     */
    private class SubmitReviewTask extends AsyncTask<Object, Object, String> {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;
        private float rating;
        private String text;

        protected String submitReview (Object... objects) {
            return apiClient.reviewNovel(novel.getId(), rating, text);
        }

        protected void showSubmitResult (String result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            // Reloading restyles the form and list from the server's copy instead of editing local
            // state.
            new LoadNovelTask().execute();
        }

        @Override
        protected String doInBackground(Object... objects) {
            return submitReview(objects);
        }

        @Override
        protected void onPostExecute(String result) {
            showSubmitResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();
            // Rating and text are read here on the main thread, because doInBackground runs on a
            // worker thread; a retry builds a new task that reads the form again.
            rating = ratingBar.getRating();
            text = reviewText.getText().toString();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new SubmitReviewTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }
    }

    /**
     * Deletes the user's review by its rid; onClick starts this task only when
     * novel.getUser_review() is non-null, which deleteReview relies on.
     */
    private class DeleteReviewTask extends AsyncTask<Object, Object, String> {

        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        protected String deleteReview (Object... objects) {
            return apiClient.deleteReview(novel.getUser_review().getRid());
        }

        protected void showDeleteResult (String result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            Toast.makeText(getContext(), result, Toast.LENGTH_SHORT).show();
            new LoadNovelTask().execute();
        }

        @Override
        protected String doInBackground(Object... objects) {
            return deleteReview(objects);
        }

        @Override
        protected void onPostExecute(String result) {
            showDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();
            apiClient = new ApiClient2();
            new BasePresenter(apiClient, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new DeleteReviewTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }
    }

}
