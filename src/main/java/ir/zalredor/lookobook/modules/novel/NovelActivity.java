/*
 * Shows one novel's details screen. onCreate takes the novel id from an opened link or the
 * NOVEL_ID extra, and LoadNovelTask fetches the novel off the main thread. When it arrives,
 * bindNovel builds the views, tabs and labels from it. The book download is driven by
 * FileDownloader's status for one URL and local path pair, which getDownloadStatus,
 * updateDownloadButton and onClick share, while downloadListener updates the button and progress
 * bar and opens the reader on completion. FollowTask and UnfollowTask call the API, then change
 * the local novel's follow flag and follower count so the screen matches without a reload.
 */
package ir.zalredor.lookobook.modules.novel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.folioreader.activity.FolioActivity;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.TabPagerAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.modules.followers.FollowersActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;
import ir.zalredor.lookobook.modules.profile.ProfileActivity;
import ir.zalredor.lookobook.utils.AppPaths;
import ir.zalredor.lookobook.utils.DownloadHelper;
import ir.zalredor.lookobook.utils.TutorialPrompt;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class NovelActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    /**
     * Assigned in initViews, so it stays null until the novel has loaded and been bound.
     */
    public ViewPager viewPager;

    private IranSansTextView titleText;
    private IranSansTextView postsCountText;
    private IranSansTextView rateText;
    private IranSansTextView followersCountText;
    private IranSansTextView nameText;
    private IranSansTextView authorText;
    private IranSansTextView stateText;
    private IranSansTextView creationTimeText;
    private IranSansTextView genreText;
    private ImageView coverImage;
    private IranSansButton followButton;
    private IranSansButton downloadButton;
    private TabLayout tabLayout;
    private MaterialProgressBar downloadProgress;
    private FloatingActionButton shareButton;

    /**
     * Set only by LoadNovelTask once the fetch returns. Click listeners are attached in initViews
     * after this is set, so no handler can run while it is still null.
     */
    private Novel novel;
    /**
     * Resolved once in onCreate. It is used for the fetch and as the last segment of the shared
     * link.
     */
    private int novelId;

    /**
     * A single listener instance is passed to new downloads and reattached by
     * updateDownloadButton. A download that is still running when the screen is reopened therefore
     * reports to this activity's views.
     */
    private DownloadHelper.DownloadListener downloadListener = new DownloadHelper.DownloadListener() {
        @Override
        public void onBlockComplete(com.liulishuo.filedownloader.BaseDownloadTask task) {
        }

        @Override
        public void onPending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Uses the same label as onProgress. onClick decides what to do from the downloader
            // status, not from this text.
            downloadButton.setText("لغو دانلود");
        }

        @Override
        public void onConnected(com.liulishuo.filedownloader.BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes,
                                int totalBytes) {
        }

        @Override
        public void onError(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
            // Resets to the same label the pause branch of onClick uses, so the next click starts
            // the download again.
            Toast.makeText(NovelActivity.this, "خطا در دانلود داستان", Toast.LENGTH_SHORT).show();
            downloadButton.setText("دانلود داستان");
        }

        @Override
        public void onWarn(com.liulishuo.filedownloader.BaseDownloadTask task) {

        }

        @Override
        public void onProgress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // The bar is hidden after a pause or completion, so it is made visible again by the
            // first progress callback.
            if (downloadProgress.getVisibility() == View.GONE) {
                downloadProgress.setVisibility(View.VISIBLE);
            }

            // The 100L turns the product into a long, so large files do not overflow int. For
            // example, 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
            downloadProgress.setProgress((int) (soFarBytes * 100L / totalBytes));
            downloadButton.setText("لغو دانلود");
        }

        @Override
        public void onCompleted(com.liulishuo.filedownloader.BaseDownloadTask task) {
            // On completion the bar is hidden and the book opens at once. Any exception from
            // openBook is caught and shown as a toast instead of escaping the callback.
            downloadButton.setText("خواندن داستان");
            downloadProgress.setVisibility(View.GONE);

            try {
                openBook();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPaused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void onStarted(com.liulishuo.filedownloader.BaseDownloadTask task) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novel);

        // A link opened from outside takes priority over the extra. The id is the link's last
        // path segment, e.g. ".../novel/7/" or ".../novel/7?x=1" gives 7. Without a link and
        // without the extra, the id is 0.
        String appLinkData = getIntent().getDataString();

        // A last path segment that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        novelId = Intent.ACTION_VIEW
                .equals(getIntent().getAction()) && appLinkData != null ?
                Integer.parseInt(getIntent().getData().getLastPathSegment())
                : getIntent().getIntExtra("NOVEL_ID", 0);

        // Must run before any getStatus or download call. Those calls happen only after the novel
        // has loaded.
        FileDownloader.setup(this);
        // The views are built only when this task finishes, in bindNovel.
        new LoadNovelTask().execute();
    }

    /**
     * Returns the text after the last '/'. For example, ".../books/a.epub" gives "a.epub". With no
     * slash, lastIndexOf returns -1 and the whole string comes back. Appended to
     * AppPaths.booksDir, it forms the local path that getDownloadStatus, openBook and the download
     * call must all agree on.
     */
    private String fileNameOf(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Puts the separator only between items: ["A","B","C"] gives "A ، B ، C", one genre gives just
     * its text, and an empty list gives "".
     */
    private String joinGenres(List<Genre> genres) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0 ; i < genres.size() ; i++) {
            stringBuilder.append(genres.get(i).getText());

            if (i < genres.size() - 1) {
                stringBuilder.append(" ، ");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Requires novel to be set, because the tab fragments and the review-count title read it.
     */
    private void initViews() {
        titleText = findViewById(R.id.novel_txt_title);
        postsCountText = findViewById(R.id.novel_txt_posts_count);
        rateText = findViewById(R.id.novel_txt_rate);
        followersCountText = findViewById(R.id.novel_txt_followers_count);
        nameText = findViewById(R.id.novel_txt_name);
        authorText = findViewById(R.id.novel_txt_author);
        stateText = findViewById(R.id.novel_txt_state);
        creationTimeText = findViewById(R.id.novel_txt_creation_time);
        genreText = findViewById(R.id.novel_txt_genre);
        followButton = findViewById(R.id.novel_btn_follow);
        downloadButton = findViewById(R.id.novel_btn_download);
        coverImage = findViewById(R.id.novel_img_cover);
        viewPager = findViewById(R.id.novel_vpg);
        tabLayout = findViewById(R.id.novel_tab);
        downloadProgress = findViewById(R.id.novel_download_pgb);
        shareButton = findViewById(R.id.novel_btn_share);

        followButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        authorText.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        AppBarLayout appBarLayout = findViewById(R.id.novel_appbar);
        appBarLayout.addOnOffsetChangedListener(this);
        findViewById(R.id.novel_ll_followers).setOnClickListener(this);
        findViewById(R.id.novel_txt_back).setOnClickListener(this);

        // The first tab's title carries the review count, for example 4 reviews gives a title
        // ending in "(4)".
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(NovelReviewFragment.newInstance(novel), "نقد و بررسی (" + novel.getReviews().size() + ")");
        adapter.addFragment(NovelIntroFragment.newInstance(novel), "مقدمه");
        adapter.addFragment(NovelIndexFragment.newInstance(novel), "فهرست بندی");
        viewPager.setAdapter(adapter);
        // A limit of 2 keeps both other pages alive around any selected page, so none of the three
        // fragments is rebuilt while switching tabs.
        viewPager.setOffscreenPageLimit(2);
        // With three pages, count - 1 is 2, so the screen opens on the index tab.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);

        // setupWithViewPager creates the tabs from the adapter's page titles. setupTabs must run
        // after it, because it copies those titles into custom views.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabs();

        TutorialPrompt.create(this)
                .alwaysShow()
                .setPrimaryText("دنبال کنید")
                .setAccentColor(ContextCompat.getColor(this, R.color.white))
                .setSecondaryText("برای اطلاع از بروزرسانی داستان آن را دنبال کنید.")
                .show(followButton);
    }

    /**
     * Inflates custom_tab once per tab and casts its root to IranSansTextView. Each custom view
     * then replaces the default tab view and keeps the title text.
     */
    private void setupTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            IranSansTextView tabLabel = (IranSansTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tabLabel.setText(tabLayout.getTabAt(i).getText().toString());
            tabLayout.getTabAt(i).setCustomView(tabLabel);
        }
    }

    /**
     * Calls initViews first, so every view field is assigned before the labels are filled from
     * novel.
     */
    public void bindNovel() {
        initViews();

        titleText.setText("داستان " + novel.getTitle());
        postsCountText.setText(String.valueOf(novel.getNo_posts()));
        rateText.setText(String.valueOf(novel.getRate()));
        followersCountText.setText(String.valueOf(novel.getNo_followers()));
        // A flag of 1 means the user follows the novel. Any other value shows the unfollowed text
        // and style. The follow tasks reapply the same text, drawable and colour pairs.
        followButton.setText(novel.getIs_following() == 1 ? "دنبال می کنید" : "این داستان را دنبال کنید");

        if (novel.getIs_following() == 1) {
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            followButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        } else {
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            followButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        }

        nameText.setText(" " + novel.getTitle());
        authorText.setText(" " + novel.getAuthor());
        // An is_typing of 1 shows the in-progress state, and any other value shows the finished
        // state.
        stateText.setText(novel.getIs_typing() == 1 ? " در حال تایپ" : " تمام شده");
        creationTimeText.setText(" " + novel.getCreated_at());
        genreText.setText(" " + joinGenres(novel.getGenres()) + " ");

        // The cover is loaded at 200×300 and center-cropped into coverImage.
        Glide
                .with(this)
                .load(novel.getCover_pic())
                .override(200, 300)
                .centerCrop()
                .into(coverImage);

        // The download button is shown only for a non-null, non-empty book URL. Otherwise its
        // visibility is left as the layout sets it.
        if (novel.getBook_url() != null && novel.getBook_url().length() > 0) {
            downloadButton.setVisibility(View.VISIBLE);
            updateDownloadButton();
        }
    }

    /**
     * For running states, reattaches the listener so progress keeps showing on this screen, and
     * for completed it switches to the reading label. For paused, error or invalid status the
     * button keeps its layout text.
     */
    private void updateDownloadButton() {
        switch (getDownloadStatus()) {
            // still downloading: reattach the progress listener
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.progress:
            case FileDownloadStatus.started:
                DownloadHelper.getInstance().setListener(downloadListener);
                break;
            // already downloaded
            case FileDownloadStatus.completed:
                downloadButton.setText("خواندن کتاب");
                break;
        }
    }

    /**
     * The status is keyed by the book URL plus the local target path. These are the same two
     * values passed to DownloadHelper.download in onClick.
     */
    private int getDownloadStatus() {
        return FileDownloader
                .getImpl()
                .getStatus(novel.getBook_url(), AppPaths.booksDir + fileNameOf(novel.getBook_url()));
    }

    /**
     * Passes the local epub path and the SD_CARD source type as extras for FolioActivity.
     */
    private void openBook() {
        Intent intent = new Intent(NovelActivity.this, FolioActivity.class);
        intent.putExtra("com.folioreader.epub_asset_path", AppPaths.booksDir + fileNameOf(novel.getBook_url()));
        intent.putExtra("epub_source_type", FolioActivity.EpubSourceType.SD_CARD);
        startActivity(intent);
    }

    /**
     * Builds the share text from the quoted title and a link, and lets the user pick the target
     * app through a chooser.
     */
    private void shareNovel() {
        String novelTitle = "'" + novel.getTitle() + "'";
        // Ends in novelId, the last path segment that onCreate reads, so a shared link reopens
        // this screen.
        String novelUrl = "http://novels.example/novel/" + novelId;

        ShareCompat
                .IntentBuilder
                .from(this)
                .setChooserTitle("اشتراک گذاری")
                .setType("text/plain")
                .setSubject(null)
                .setText("داستان " + novelTitle + " را در لوکوبوک مطالعه کنید.\n" + novelUrl)
                .startChooser();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Hides the share button when the app bar is fully collapsed, that is when |offset| equals
        // the scroll range (for example range 400 and offset -400). At any other offset the button
        // is shown again if hidden.
        if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0) {
            shareButton.hide();
        } else if (!shareButton.isShown()) {
            shareButton.show();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.novel_btn_follow:
                // A flag of 0 follows the novel, and any other value unfollows it.
                if (novel.getIs_following() == 0) {
                    new FollowTask().execute();
                } else {
                    new UnfollowTask().execute();
                }
                break;
            case R.id.novel_btn_share:
                shareNovel();
                break;
            case R.id.novel_btn_download:
                // The status is read fresh on each click, so the action does not depend on the
                // button's current text.
                int status = getDownloadStatus();

                switch (status) {
                    // download in progress: cancel it
                    case FileDownloadStatus.pending:
                    case FileDownloadStatus.connected:
                    case FileDownloadStatus.progress:
                    case FileDownloadStatus.started:
                        // Pauses the download, hides the progress bar and resets the label so
                        // the button can start a new download.
                        DownloadHelper.getInstance().pauseDownload();
                        downloadProgress.setVisibility(View.GONE);
                        downloadButton.setText("دانلود داستان");
                        break;
                    // already downloaded: open it
                    case FileDownloadStatus.completed:
                        try {
                            openBook();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // not downloaded yet: start downloading
                    case FileDownloadStatus.paused:
                    case FileDownloadStatus.error:
                    case FileDownloadStatus.INVALID_STATUS:
                        DownloadHelper.getInstance().download(
                                novel.getBook_url(), AppPaths.booksDir +
                                        fileNameOf(novel.getBook_url()), downloadListener
                        );

                        // The novel is saved to the local database when the download starts, not
                        // when it completes.
                        DatabaseHelper.getInstance(this).saveNovel(novel);
                        break;
                }
                break;
            case R.id.novel_img_cover:
                intent = new Intent(this, PhotoViewerActivity.class)
                        .putExtra("IMAGE", novel.getCover_pic());
                startActivity(intent);
                break;
            case R.id.novel_txt_back:
                finish();
                break;
            case R.id.novel_ll_followers:
                intent = new Intent(this, FollowersActivity.class)
                        .putExtra("NOVEL_ID", novel.getId());
                startActivity(intent);
                break;
            case R.id.novel_txt_author:
                intent = new Intent(this, ProfileActivity.class)
                        .putExtra("USER_ID", novel.getFk_user());
                startActivity(intent);
                break;
        }
    }

    /**
     * A raw AsyncTask: doInBackground returns a Novel, and onPostExecute casts it back.
     * onPreExecute creates apiClient and the dialog before doInBackground runs on the worker
     * thread.
     */
    private class LoadNovelTask extends AsyncTask {
        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        @Override
        protected Novel doInBackground(Object... params) {
            return apiClient.fetchNovel(novelId);
        }

        @Override
        protected void onPostExecute(Object data) {
            onNovelLoaded((Novel) data);
        }

        protected void onNovelLoaded(Novel inputNovel) {
            // novel must be assigned before bindNovel, because initViews and the labels read it.
            super.onPostExecute(inputNovel);

            novel = inputNovel;
            bindNovel();
            loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(NovelActivity.this);
            loadingDialog.show();
            apiClient = new ApiClient2();

            // The presenter gets the client, the activity and this task. Its shouldHandleError
            // dismisses the dialog and returns true. retry starts a new task, since an AsyncTask
            // instance can execute only once. exit finishes the activity, because without a novel
            // the screen has nothing to show.
            new BasePresenter(apiClient, NovelActivity.this, this) {
                @Override
                public boolean shouldHandleError(int responseCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadNovelTask().execute();
                }

                @Override
                public void exit() {
                    NovelActivity.this.finish();
                }
            };
        }
    }

    /**
     * Sends the follow request. After the response, the result string is ignored and only the
     * local state is updated.
     */
    private class FollowTask extends AsyncTask<Object, String, String> {
        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        @Override
        protected String doInBackground(Object... params) {
            return apiClient.followNovel(novel.getId());
        }

        @Override
        protected void onPostExecute(String result) {
            onFollowed(result);
        }

        protected void onFollowed(String result) {
            super.onPostExecute(result);
            // Updates the local copy instead of refetching. For example, 9 followers become 10 on
            // screen.
            novel.setIs_following(1);
            novel.setNo_followers(novel.getNo_followers() + 1);
            followersCountText.setText(String.valueOf(novel.getNo_followers()));
            followButton.setText("دنبال می کنید");
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            followButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(NovelActivity.this);
            loadingDialog.show();
            apiClient = new ApiClient2();

            new BasePresenter(apiClient, NovelActivity.this, this) {
                @Override
                public boolean shouldHandleError(int responseCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new FollowTask().execute();
                }

                // Left empty, so the screen stays open; the novel is already shown.
                @Override
                public void exit() {

                }
            };
        }
    }

    /**
     * Mirrors FollowTask: sends the unfollow request and reverts the flag, count and button style.
     */
    private class UnfollowTask extends AsyncTask<Object, String, String> {
        private ApiClient2 apiClient;
        private CircularProgressDialog loadingDialog;

        @Override
        protected String doInBackground(Object... params) {
            return apiClient.unfollowNovel(novel.getId());
        }

        @Override
        protected void onPostExecute(String result) {
            onUnfollowed(result);
        }

        protected void onUnfollowed(String result) {
            super.onPostExecute(result);
            novel.setIs_following(0);
            // For example, 10 followers become 9 on screen.
            novel.setNo_followers(novel.getNo_followers() - 1);
            followersCountText.setText(String.valueOf(novel.getNo_followers()));
            followButton.setText("این داستان را دنبال کنید");
            followButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            followButton.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
            loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadingDialog = new CircularProgressDialog(NovelActivity.this);
            loadingDialog.show();
            apiClient = new ApiClient2();

            new BasePresenter(apiClient, NovelActivity.this, this) {
                @Override
                public boolean shouldHandleError(int responseCode) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new UnfollowTask().execute();
                }

                // Left empty, so the screen stays open after an error.
                @Override
                public void exit() {

                }
            };
        }
    }
}
