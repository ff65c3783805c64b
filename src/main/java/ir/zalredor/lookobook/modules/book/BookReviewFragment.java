/*
 * Shows a book's reviews and lets the user post or remove their own review. The Book comes in
 * through the fragment arguments: onCreate reads it, and onCreateView builds the review list and
 * form from it. updateReviewState makes the single button submit or delete, depending on whether
 * the book carries the user's review. Each click starts a submit or delete AsyncTask. When that
 * task finishes it starts ReloadBookTask, which fetches the book again, replaces the shared book
 * field and redraws the list and form, so the book field must be set before the view is created.
 */
package ir.zalredor.lookobook.modules.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Review;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansEditText;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class BookReviewFragment extends Fragment implements View.OnClickListener {

    private Book book;

    private RecyclerView reviewList;
    private MaterialRatingBar ratingBar;
    private IranSansEditText reviewText;
    private IranSansButton submitButton;
    /**
     * Tapping a review opens that reviewer's profile, passing the review's user id under the
     * USER_ID extra.
     */
    private ReviewAdapter.OnReviewClickListener reviewClickListener = new ReviewAdapter.OnReviewClickListener() {
        @Override
        public void onReviewClick(Review review) {
            startActivity(new Intent(getContext(), ProfileActivity.class)
                    .putExtra("USER_ID", review.getUser_id()));
        }
    };

    /**
     * The book is stored as a Serializable under BOOK so that onCreate can read it back from the
     * arguments, including when the framework recreates the fragment.
     */
    public static BookReviewFragment newInstance(Book book) {
        BookReviewFragment fragment = new BookReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BOOK", book);
        fragment.setArguments(bundle);
        return fragment;
    }

    // An existing review is shown read-only with a delete button; otherwise the form is editable
    private void updateReviewState() {
        Review review = book.getUser_review();
        if(review != null) {
            ratingBar.setRating(review.getRate());
            // Indicator mode makes the bar display-only, so a stored rating cannot be changed
            // while it is shown.
            ratingBar.setIsIndicator(true);
            reviewText.setText(review.getText());
            reviewText.setEnabled(false);
            submitButton.setText("حذف نظر");
            submitButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        } else {
            // A blank form starts at three stars, and the text is cleared so that text from a
            // review that was just deleted does not remain in the editor.
            ratingBar.setRating(3);
            ratingBar.setIsIndicator(false);
            reviewText.setText(null);
            reviewText.setEnabled(true);
            submitButton.setText("ثبت نظر");
            submitButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    /**
     * Reads book for both the list and the form, so book must already be set; it is only called
     * from onCreateView.
     */
    private void initViews(View root) {
        reviewList = root.findViewById(R.id.book_review_rcv);
        ratingBar = root.findViewById(R.id.book_review_rate);
        reviewText = root.findViewById(R.id.book_review_edt_text);
        submitButton = root.findViewById(R.id.book_review_btn_submit);

        reviewList.setHasFixedSize(true);
        // With nested scrolling off, the list does not scroll on its own and its scrolling is left
        // to the view that contains it.
        reviewList.setNestedScrollingEnabled(false);
        reviewList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // This adapter is never updated in place; ReloadBookTask swaps in a new adapter built from
        // the reloaded book.
        ReviewAdapter adapter = new ReviewAdapter(book.getReviews());
        reviewList.setAdapter(adapter);
        adapter.setOnReviewClickListener(reviewClickListener);

        updateReviewState();

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_review_btn_submit:
                // The same null check as in updateReviewState decides the action, so the button's
                // label and what it does always come from the current book field.
                if(book.getUser_review() == null)
                    new SubmitReviewTask().execute();
                else
                    new DeleteReviewTask().execute();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView dereferences book, so the arguments from newInstance are required for the
        // view to be built.
        if (getArguments() != null)
            book = (Book) getArguments().getSerializable("BOOK");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_review, container, false);
        initViews(root);
        return root;
    }

    /**
     * The rating and text are read in onPreExecute, which runs on the main thread, because
     * doInBackground runs off it and must not touch views.
     */
    private class SubmitReviewTask extends AsyncTask<Object, Integer, String> {

        private ApiClient2 api;
        private float rating;
        private String text;
        private CircularProgressDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();

            rating = ratingBar.getRating();
            text = reviewText.getText().toString();

            api = new ApiClient2();
            // The presenter is built with the client, the host activity and this task. On an error
            // it dismisses the dialog. A retry starts a fresh task, which reads the form again.
            // Its exit does nothing, so the screen stays open.
            new BasePresenter(api, getActivity(), this) {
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

        @Override
        protected String doInBackground(Object... params) {
            // The string the API returns becomes the toast text in onReviewSubmitted.
            return api.reviewBook(book.getId(), rating, text);
        }

        protected void onReviewSubmitted(String message) {
            super.onPostExecute(message);
            loadingDialog.dismiss();

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            // Reloading brings in the new user review, which flips the button into delete mode and
            // adds the review to the list.
            new ReloadBookTask().execute();
        }

        @Override
        protected void onPostExecute(String s) {
            onReviewSubmitted(s);
        }
    }

    /**
     * Works like SubmitReviewTask but removes the review. It is only started when book holds a
     * user review, and that review's rid is read in doInBackground.
     */
    private class DeleteReviewTask extends AsyncTask<Object, Integer, String> {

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

        @Override
        protected String doInBackground(Object... params) {
            return api.deleteReview(book.getUser_review().getRid());
        }

        protected void onReviewDeleted(String message) {
            super.onPostExecute(message);
            loadingDialog.dismiss();

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            new ReloadBookTask().execute();
        }

        @Override
        protected void onPostExecute(String s) {
            onReviewDeleted(s);
        }
    }

    /**
     * Fetches the book again by its id. Unlike the submit and delete tasks, its exit finishes the
     * host activity.
     */
    private class ReloadBookTask extends AsyncTask<Object, Integer, Book> {

        private ApiClient2 api;
        private CircularProgressDialog loadingDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(getActivity());
            loadingDialog.show();

            api = new ApiClient2();
            new BasePresenter(api, getActivity(), this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new ReloadBookTask().execute();
                }

                @Override
                public void exit() {
                    BookReviewFragment.this.getActivity().finish();
                }
            };
        }

        @Override
        protected Book doInBackground(Object... objects) {
            return api.fetchBook(book.getId());
        }

        @Override
        protected void onPostExecute(Book book) {
            // The parameter here shadows the outer book field, so the value is passed on as
            // loadedBook and assigned to the field inside onBookLoaded.
            onBookLoaded(book);
        }

        protected void onBookLoaded(Book loadedBook) {
            super.onPostExecute(loadedBook);
            // Replacing the outer field means the next click chooses between submit and delete
            // from the book as the server just returned it.
            book = loadedBook;

            // The review list and the form are redrawn from the reloaded book before the dialog
            // closes.
            ReviewAdapter adapter = new ReviewAdapter(book.getReviews());
            adapter.setOnReviewClickListener(reviewClickListener);
            reviewList.setAdapter(adapter);
            updateReviewState();
            loadingDialog.dismiss();
        }

    }
}
