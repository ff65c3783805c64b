/*
 * Shows a paged, three-column grid of novels for one category and opens a novel's screen when an
 * item is tapped. onCreate reads the category id, title and mode from the intent and starts the
 * first NovelLoadTask. Each task fetches one page off the main thread and hands a non-null result
 * to showNovels. showNovels appends the page and advances the shared page counter, which the
 * endless-scroll listener uses to request the next page. The DETAIL_MODE flag decides which API
 * call every task makes.
 */
package ir.zalredor.lookobook.modules.novel_category;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.NovelAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.modules.search.SearchActivity;
import ir.zalredor.lookobook.utils.EndlessScrollListener;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class NovelCategoryDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private IranSansTextView titleText;
    private RecyclerView recyclerView;
    private MaterialProgressBar progressBar;

    /**
     * Next page number to request. It starts at 1 and is advanced only by showNovels after a
     * non-empty page, so an empty result makes the next scroll ask for the same page again.
     */
    private int page = 1;
    /**
     * Set in onCreate and true only when the DETAIL_MODE extra equals 1; the default of -1 gives
     * false. When true, loads use fetchGenreNovels instead of fetchNovelsByCategory.
     */
    private boolean isDetailMode = false;
    private int categoryId;
    private NovelAdapter adapter;

    private void initViews() {
        recyclerView = findViewById(R.id.novel_category_detail_rcv);
        progressBar = findViewById(R.id.novel_category_detail_pgb);
        titleText = findViewById(R.id.novel_category_detail_txt_title);

        recyclerView.setHasFixedSize(true);
        // The cast passed to EndlessScrollListener below relies on this manager being a
        // GridLayoutManager.
        recyclerView.setLayoutManager(new RtlGridLayoutManager(getApplicationContext(), 3));

        adapter = new NovelAdapter();
        // The adapter starts with an empty list so that addNovels can append each loaded page to
        // it.
        adapter.setNovels(new ArrayList<Novel>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int pageNumber, int totalCount, RecyclerView view) {
                // Uses the activity's page and categoryId fields rather than the listener's
                // pageNumber, so paging follows the counter kept by showNovels.
                new NovelLoadTask(categoryId, page).execute();
            }
        });

        adapter.setOnNovelClickListener(itemClickListener);

        findViewById(R.id.novel_category_detail_txt_back).setOnClickListener(this);
        findViewById(R.id.novel_category_detail_txt_search).setOnClickListener(this);
    }

    private void showNovels(List<Novel> novels) {
        progressBar.setVisibility(View.GONE);

        // An empty page adds no items and leaves page unchanged.
        if(novels.size() > 0) {
            adapter.addNovels(novels);
            adapter.notifyDataSetChanged();
            page++;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.novel_category_detail_txt_back:
                finish();
                break;
            case R.id.novel_category_detail_txt_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Copies the category and page at construction, so retry re-requests exactly the same page
     * even if the activity's counter has moved on since.
     */
    private class NovelLoadTask extends AsyncTask<Object, Integer, List<Novel>> {

        private ApiClient2 api;
        private int categoryId;
        private int page;

        private NovelLoadTask(int categoryId, int page) {
            this.categoryId = categoryId;
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);

            api = new ApiClient2();
            // The presenter gets the API client and this task. Its hooks hide the progress bar on
            // error and return true, start a fresh task with the same arguments on retry, and
            // finish the activity on exit.
            new BasePresenter(api, NovelCategoryDetailActivity.this, this) {

                @Override
                public boolean shouldHandleError(final int errorCode) {
                    progressBar.setVisibility(View.GONE);
                    return true;
                }

                @Override
                public void retry() {
                    new NovelLoadTask(NovelLoadTask.this.categoryId, NovelLoadTask.this.page).execute();
                }

                @Override
                public void exit() {
                    finish();
                }
            };
        }

        protected List<Novel> loadNovels(Object... params) {
            List<Novel> novels = null;

            if(isDetailMode)
                novels = api.fetchGenreNovels(categoryId, page);
            else
                novels = api.fetchNovelsByCategory(categoryId, page);

            return novels;
        }

        protected void deliverNovels(List<Novel> novels) {
            super.onPostExecute(novels);
            // A null result skips showNovels, leaving the list and the page counter untouched.
            if(novels == null) return;
            showNovels(novels);
        }

        @Override
        protected List<Novel> doInBackground(Object... params) {
            return loadNovels(params);
        }

        @Override
        protected void onPostExecute(List<Novel> novels) {
            deliverNovels(novels);
        }
    }

    private NovelAdapter.NovelClickListener itemClickListener = new NovelAdapter.NovelClickListener() {
        @Override
        public void onNovelClick(Novel novel) {
            startActivity(new Intent(getBaseContext(), NovelActivity.class)
                    .putExtra("NOVEL_ID", novel.getId()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel_category_detail);

        initViews();

        isDetailMode = getIntent().getIntExtra("DETAIL_MODE", -1) == 1;
        // The scroll listener reads categoryId only when it fires, so setting it after initViews
        // still reaches later loads; a missing extra gives 0.
        categoryId = getIntent().getIntExtra("NOVEL_DETAIL_ID", 0);

        String title = getIntent().getStringExtra("TITLE");

        titleText.setText(title);

        // Loads the first page, page 1, for the category read above.
        new NovelLoadTask(categoryId, page).execute();
    }
}
