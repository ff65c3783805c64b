/*
 * Lists the books of one category or genre in a three-column grid and loads further pages as the
 * user scrolls. onCreate reads the mode, id and title from the intent and loads page 1. After
 * that, the endless scroll listener starts a BookListLoadTask for the activity's current page.
 * onBooksLoaded appends the results and moves page forward only when books came back. Back closes
 * the screen, search opens the search screen, and tapping a book opens it by id.
 */
package ir.zalredor.lookobook.modules.book_category;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.BookGridAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.modules.book.BookActivity;
import ir.zalredor.lookobook.modules.search.SearchActivity;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class BookCategoryDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only when the Book_DETAIL_MODE extra equals 1; doInBackground then uses the genre
     * endpoint instead of the category one.
     */
    private boolean detailMode = false;
    private int categoryId;
    /**
     * The next page to request, starting at 1. It only advances after a page that returned books.
     */
    private int page = 1;
    private MaterialProgressBar progressBar;
    private IranSansTextView titleView;
    private RecyclerView bookList;
    private BookGridAdapter adapter;
    private BookGridAdapter.OnBookClickListener bookClickListener = new BookGridAdapter.OnBookClickListener() {
        @Override
        public void onBookClick(Book book) {
            startActivity(new Intent(getBaseContext(), BookActivity.class)
                    .putExtra("BOOK_ID", book.getId()));
        }
    };

    private void initViews() {
        bookList = findViewById(R.id.book_category_detail_rcv);
        progressBar = findViewById(R.id.book_category_detail_pgb);
        titleView = findViewById(R.id.book_category_detail_txt_title);
        findViewById(R.id.book_category_detail_txt_back).setOnClickListener(this);
        findViewById(R.id.book_category_detail_txt_search).setOnClickListener(this);

        bookList.setHasFixedSize(true);
        // The cast to GridLayoutManager in the scroll listener relies on this manager being one.
        bookList.setLayoutManager(new RtlGridLayoutManager(getApplicationContext(), 3));
        adapter = new BookGridAdapter();
        adapter.setBooks(new ArrayList<Book>());
        adapter.setOnBookClickListener(bookClickListener);
        bookList.setAdapter(adapter);
        bookList.addOnScrollListener(new EndlessScrollListener((GridLayoutManager) bookList.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Requests the activity's page field and ignores the listener's own page argument,
                // so only onBooksLoaded decides which page comes next.
                new BookListLoadTask(categoryId, BookCategoryDetailActivity.this.page).execute();
            }
        });
    }

    private void onBooksLoaded(List<Book> books) {
        progressBar.setVisibility(View.GONE);
        // Example: page 1 returns 12 books, which are appended, and page becomes 2. If page 2 then
        // returns none, page stays 2 and the next load request asks for page 2 again.
        if (books.size() > 0) {
            adapter.addBooks(books);
            adapter.notifyDataSetChanged();
            page++;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_category_detail_txt_back:
                finish();
                break;
            case R.id.book_category_detail_txt_search:
                startActivity(new Intent(this, SearchActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_category_detail);
        initViews();

        // A missing extra gives -1, which leaves the activity in category mode.
        if (getIntent().getIntExtra("Book_DETAIL_MODE", -1) == 1)
            detailMode = true;
        categoryId = getIntent().getIntExtra("Book_DETAIL_ID", 0);
        String title = getIntent().getStringExtra("TITLE");
        titleView.setText(title);
        // initViews has to run before this call, because the task's onPreExecute shows
        // progressBar.
        new BookListLoadTask(this.categoryId, this.page).execute();
    }

    private class BookListLoadTask extends AsyncTask<Object, Integer, List<Book>> {

        private ApiClient2 api;
        private int categoryId;
        private int page;

        /**
         * The task keeps its own copies of the id and page, so a retry asks for the same page even
         * if the activity's page field has changed since.
         */
        BookListLoadTask(int categoryId, int page) {
            this.categoryId = categoryId;
            this.page = page;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);

            api = new ApiClient2();
            new BasePresenter(api, BookCategoryDetailActivity.this, this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    progressBar.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public void retry() {
                    new BookListLoadTask(BookListLoadTask.this.categoryId, BookListLoadTask.this.page).execute();
                }

                @Override
                public void exit() {
                    BookCategoryDetailActivity.this.finish();
                }
            };
        }

        @Override
        protected List<Book> doInBackground(Object... params) {
            if (detailMode)
                return api.fetchGenreBooks(this.categoryId, this.page);
            else
                return api.fetchBooksByCategory(this.categoryId, this.page);
        }

        protected void onBooksReceived(List<Book> books) {
            super.onPostExecute(books);
            // On a null result nothing is appended and page is not advanced.
            if (books == null) {
                return;
            }
            onBooksLoaded(books);
        }

        @Override
        protected void onPostExecute(List<Book> books) {
            onBooksReceived(books);
        }
    }
}
