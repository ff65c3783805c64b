/*
 * Shows one book's details, fetched from the server by id, and lets the user mark it as a
 * favourite, share it, and download and read its EPUB file. onCreate takes the id from an app link
 * or an intent extra, sets up FileDownloader and starts LoadBookTask. When that task finishes it
 * stores the result in the shared book field and calls bindBook, which builds the views. The
 * favourite tasks, the download listener and onClick all read and update that same book object and
 * its views. The download status is always looked up with the book URL and a file path made from
 * the books directory plus the URL's last segment, so the same file is checked, downloaded and
 * opened.
 */
package ir.zalredor.lookobook.modules.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.modules.favorite.FavoriteActivity;
import ir.zalredor.lookobook.modules.profile.PhotoViewerActivity;
import ir.zalredor.lookobook.utils.AppPaths;
import ir.zalredor.lookobook.utils.DownloadHelper;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.text.NumberFormat;
import java.util.List;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class BookActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {
    private IranSansTextView titleText, pagesText, rateText, favsCountText;
    private IranSansTextView nameText, authorText, translatorText, publisherText, priceText, genreText, publishYearText;
    private ImageView coverImage;
    private IranSansButton favButton, downloadButton;
    private TabLayout tabLayout;
    private MaterialProgressBar downloadProgressBar;
    private FloatingActionButton shareButton;

    /**
     * Assigned in initViews, like the other view fields, so it is null until the book has loaded.
     */
    public ViewPager viewPager;

    /**
     * Null until LoadBookTask finishes. The favourite tasks change it in place, so its favourite
     * flag and count stay in step with the labels.
     */
    private Book book;
    /**
     * Set once in onCreate and used both for the fetch and for the shared link.
     */
    private int bookId;

    /**
     * Formats prices in the device's default locale, so the digit grouping follows the device
     * settings.
     */
    private NumberFormat priceFormat;

    /**
     * The single listener given to DownloadHelper for both new downloads and running ones picked
     * up again. It updates this activity's button and progress bar.
     */
    private DownloadHelper.DownloadListener downloadListener = new DownloadHelper.DownloadListener() {

        @Override
        public void onPending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Once a download is queued, the button acts as a cancel button, matching the
            // running-download case in onClick.
            downloadButton.setText("لغو دانلود");
        }

        @Override
        public void onProgress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (downloadProgressBar.getVisibility() == View.GONE)
                downloadProgressBar.setVisibility(View.VISIBLE);
            // Multiplying by 100L keeps the product in long, so a file of a few hundred megabytes
            // does not overflow int. For example, 512 of 2048 bytes gives 51200 / 2048 = 25
            // percent.
            int prog = (int) ((soFarBytes * 100L)/totalBytes);
            downloadProgressBar.setProgress(prog);
            downloadButton.setText("لغو دانلود");
        }

        @Override
        public void onBlockComplete(com.liulishuo.filedownloader.BaseDownloadTask task) {

        }

        @Override
        public void onError(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
            Toast.makeText(BookActivity.this, "خطا در دانلود کتاب", Toast.LENGTH_SHORT).show();
            downloadButton.setText("دانلود کتاب");
        }

        @Override
        public void onCompleted(com.liulishuo.filedownloader.BaseDownloadTask task) {
            // The button now matches the completed case in onClick, so a later tap opens the
            // reader instead of downloading again.
            downloadButton.setText("خواندن کتاب");
            downloadProgressBar.setVisibility(View.GONE);
            try {
                openReader();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPaused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void onWarn(com.liulishuo.filedownloader.BaseDownloadTask task) {

        }

        @Override
        public void onConnected(com.liulishuo.filedownloader.BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        public void onStarted(com.liulishuo.filedownloader.BaseDownloadTask task) {
            Log.i("DL", "started");
        }
    };

    /**
     * Returns the text after the last slash, for example "b.epub" for ".../a/b.epub". A URL with
     * no slash gives lastIndexOf -1, so the whole string is returned.
     */
    private String lastSegment(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Joins the genre texts with " ، " between them. For example, A, B and C give "A ، B ، C", one
     * genre gives just its text, and an empty list gives "".
     */
    private String joinGenres(List<Genre> genres) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < genres.size(); i++) {
            builder.append(genres.get(i).getText());
            if (i < genres.size() - 1)
                builder.append(" ، ");
        }
        return builder.toString();
    }

    /**
     * Needs book to be set already, because the review tab title and both fragments read it. That
     * is why it is called from bindBook and not from onCreate.
     */
    private void initViews() {
        titleText = (IranSansTextView) findViewById(R.id.book_txt_title);
        pagesText = (IranSansTextView) findViewById(R.id.book_txt_pages);
        rateText = (IranSansTextView) findViewById(R.id.book_txt_rate);
        favsCountText = (IranSansTextView) findViewById(R.id.book_txt_favs_count);

        nameText = (IranSansTextView) findViewById(R.id.book_txt_name);
        authorText = (IranSansTextView) findViewById(R.id.book_txt_author);
        translatorText = (IranSansTextView) findViewById(R.id.book_txt_translator);
        publisherText = (IranSansTextView) findViewById(R.id.book_txt_publisher);
        priceText = (IranSansTextView) findViewById(R.id.book_txt_price);
        genreText = (IranSansTextView) findViewById(R.id.book_txt_genre);
        publishYearText = (IranSansTextView) findViewById(R.id.book_txt_publish_year);

        favButton = (IranSansButton) findViewById(R.id.book_btn_fav);
        downloadButton = (IranSansButton) findViewById(R.id.book_btn_download);

        coverImage = (ImageView) findViewById(R.id.book_img_cover);

        viewPager = (ViewPager) findViewById(R.id.book_vpg);
        tabLayout = (TabLayout) findViewById(R.id.book_tab);
        downloadProgressBar = (MaterialProgressBar) findViewById(R.id.book_download_pgb);
        shareButton = (FloatingActionButton) findViewById(R.id.book_btn_share);

        favButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        ((AppBarLayout) findViewById(R.id.book_appbar)).addOnOffsetChangedListener(this);
        findViewById(R.id.book_txt_back).setOnClickListener(this);
        findViewById(R.id.book_ll_favs).setOnClickListener(this);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(BookReviewFragment.newInstance(book), "نقد و بررسی (" + book.getReviews().size() + ")");
        adapter.addFragment(BookIntroFragment.newInstance(book), "مقدمه");
        viewPager.setAdapter(adapter);
        // Selects the last tab added, the intro.
        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Must run after setupWithViewPager, which creates the tabs whose titles are copied into
        // the custom views here.
        setupTabs();
    }

    /**
     * Replaces each tab's label with an inflated custom_tab text view that shows the same title.
     */
    private void setupTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            IranSansTextView tabText = (IranSansTextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tabText.setText(tabLayout.getTabAt(i).getText().toString());
            tabLayout.getTabAt(i).setCustomView(tabText);
        }
    }

    /**
     * Called from bindBook to match the button to any earlier download of this file. For any
     * status not listed here, the button keeps its text from the layout.
     */
    private void updateDownloadButton() {
        int status = getDownloadStatus();
        switch (status) {
            case FileDownloadStatus.completed:
                // the book has already been downloaded
                downloadButton.setText("خواندن کتاب");
                break;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.progress:
            case FileDownloadStatus.started:
                // a download is still running: follow its progress again
                DownloadHelper.getInstance().setListener(downloadListener);
                break;
        }
    }

    private void openReader() {
        // The reader is given the downloaded file: the same path that getDownloadStatus and the
        // download use.
        Intent intent = new Intent(this, FolioActivity.class);
        intent.putExtra("com.folioreader.epub_asset_path", AppPaths.booksDir + lastSegment(book.getUrl()));
        intent.putExtra("epub_source_type",
                FolioActivity.EpubSourceType.SD_CARD);
        startActivity(intent);
    }

    /**
     * FileDownloader identifies the task by URL and target path. This must be the same path given
     * to DownloadHelper.download, or the status will not match the file.
     */
    private int getDownloadStatus() {
        return FileDownloader.getImpl().getStatus(book.getUrl(), AppPaths.booksDir + lastSegment(book.getUrl()));
    }

    /**
     * The book title is wrapped in single quotes inside the share message.
     */
    private void shareBook() {
        String bookName = "'" + book.getTitle() + "'";
        // Ends in the id, the last path segment that onCreate reads from incoming links, so a
        // shared link opens this screen for the same id.
        String bookUrl = "http://books.example/book/" + bookId;
        ShareCompat
                .IntentBuilder.from(this)
                .setChooserTitle("اشتراک گذاری")
                .setType("text/plain")
                .setSubject(null)
                .setText("کتاب " + bookName + " را در کتابینو مطالعه کنید.\n" + bookUrl)
                .startChooser();
    }

    /**
     * Runs on the main thread from LoadBookTask.onPostExecute once book is set. It builds the
     * views and then fills them from book.
     */
    public void bindBook() {
        initViews();

        titleText.setText("کتاب " + book.getTitle());
        pagesText.setText(String.valueOf(book.getPages_no()));
        rateText.setText(String.valueOf(book.getRate()));
        favsCountText.setText(String.valueOf(book.getNo_favs()));
        // An is_fav value of 1 means favourite. Any other value gets the "add" label and the
        // filled style.
        favButton.setText(book.getIs_fav() == 1 ? "از لیست علاقه مندی حذف کنید" : "به لیست علاقه مندی اضافه کنید");
        if (book.getIs_fav() == 1) {
            favButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            favButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
        } else {
            favButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            favButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.white));
        }

        nameText.setText(" " + book.getTitle());
        authorText.setText(" " + book.getAuthor() + " ");
        // The translator and price rows are only made visible here. When there is no translator or
        // the price is 0 or less, the row keeps the visibility it has in the layout.
        if (book.getTranslator() != null && book.getTranslator().length() > 0) {
            translatorText.setText(book.getTranslator());
            ((View) translatorText.getParent()).setVisibility(View.VISIBLE);
        }
        if (book.getPrice() > 0) {
            priceText.setText(" " + priceFormat.format(book.getPrice()) + " تومان");
            ((View) priceText.getParent()).setVisibility(View.VISIBLE);
        }
        publisherText.setText(" " + book.getPub_name());
        genreText.setText(" " + joinGenres(book.getGenres()));
        publishYearText.setText(" " + book.getYear());

        Glide.with(this)
                .load(book.getCover_pic())
                .override(200, 300)
                .centerCrop()
                .into(coverImage);

        // The download button is shown only when the book has a non-empty URL, so the download
        // paths in onClick can rely on getUrl.
        if (book.getUrl() != null && book.getUrl().length() > 0) {
            downloadButton.setVisibility(View.VISIBLE);
            updateDownloadButton();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Math.abs accepts the offset with either sign. With a range of 400, an offset of -400 takes
        // the first branch and -399 does not.
        if (Math.abs(verticalOffset) - appBarLayout.getTotalScrollRange() == 0)
            shareButton.hide();
        else {
            if (!shareButton.isShown())
                shareButton.show();
        }
    }

    @Override
    public void onClick(View v) {
        int status;
        switch (v.getId()) {
            case R.id.book_txt_back:
                finish();
                break;
            case R.id.book_ll_favs:
                startActivity(new Intent(this, FavoriteActivity.class).putExtra("BOOK_ID", book.getId()));
                break;
            case R.id.book_img_cover:
                startActivity(new Intent(this, PhotoViewerActivity.class).putExtra("IMAGE", book.getCover_pic()));
                break;
            case R.id.book_btn_share:
                shareBook();
                break;
            case R.id.book_btn_fav:
                // The add or remove request is chosen from the local favourite flag, which each
                // task flips when it finishes.
                if (book.getIs_fav() == 0)
                    new AddFavoriteTask().execute();
                else
                    new RemoveFavoriteTask().execute();
                break;
            case R.id.book_btn_download:
                status = getDownloadStatus();
                switch (status) {
                    case FileDownloadStatus.pending:
                    case FileDownloadStatus.connected:
                    case FileDownloadStatus.progress:
                    case FileDownloadStatus.started:
                        // running download: cancel it
                        DownloadHelper.getInstance().pauseDownload();
                        downloadProgressBar.setVisibility(View.GONE);
                        downloadButton.setText("دانلود کتاب");
                        break;
                    case FileDownloadStatus.paused:
                    case FileDownloadStatus.error:
                    case FileDownloadStatus.INVALID_STATUS:
                        // not downloaded yet, paused or failed: start downloading
                        DownloadHelper.getInstance().download(book.getUrl(),
                                AppPaths.booksDir + lastSegment(book.getUrl()), downloadListener);
                        // The book record is saved each time a download starts or restarts.
                        DatabaseHelper.getInstance(this).saveBook(book);
                        break;
                    case FileDownloadStatus.completed:
                        // already downloaded: open it
                        try {
                            openReader();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(BookActivity.this, "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        String appLinkAction = getIntent().getAction();
        String appLinkData = getIntent().getDataString();

        // An app link's id is its last path segment, e.g. ".../book/42/" or ".../book/42?x=1"
        // gives 42. Without an extra, the id defaults to 0.
        if (android.content.Intent.ACTION_VIEW.equals(appLinkAction) && appLinkData != null){
            // A last segment that is missing or not a number makes parseInt throw here.
            bookId = Integer.parseInt(getIntent().getData().getLastPathSegment());
        } else {
            bookId = getIntent().getIntExtra("BOOK_ID", 0);
        }
        
        priceFormat = NumberFormat.getInstance();
        FileDownloader.setup(this);
        new LoadBookTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listener from the DownloadHelper singleton. This covers both
        // updateDownloadButton and onClick, which attach it.
        DownloadHelper.getInstance().clearListener();
    }

    /**
     * Shows a progress dialog while the book is fetched. A BasePresenter is built with this task
     * and given three callbacks: one dismisses the dialog when an error is handled, one retries
     * with a new task, and one closes the screen.
     */
    private class LoadBookTask extends AsyncTask<Object, Void, Book> {
        private ApiClient2 api;
        private CircularProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(BookActivity.this);
            dialog.show();
            api = new ApiClient2();
            new BasePresenter(api, BookActivity.this, this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadBookTask().execute();
                }

                @Override
                public void exit() {
                    BookActivity.this.finish();
                }
            };
        }

        @Override
        protected Book doInBackground(Object[] params) {
            // Runs off the main thread, using the id that onCreate read.
            return api.fetchBook(bookId);
        }

        protected void onPostExecute(Book book) {
            super.onPostExecute(book);
            // The book must be stored before bindBook, because initViews and every binding step
            // read this field.
            BookActivity.this.book = book;
            bindBook();
            dialog.dismiss();
        }
    }

    /**
     * Sends the favourite request. When it finishes, it flips the local flag and adds one to the
     * count; for example, 7 becomes 8. The button gets the outline style that bindBook uses for
     * favourites. Its exit callback is empty, so the screen stays open.
     */
    private class AddFavoriteTask extends AsyncTask<Object, Void, String> {
        private ApiClient2 api;
        private CircularProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(BookActivity.this);
            dialog.show();
            api = new ApiClient2();
            new BasePresenter(api, BookActivity.this, this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new AddFavoriteTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected String doInBackground(Object[] params) {
            return api.favoriteBook(book.getId());
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            book.setIs_fav(1);
            book.setNo_favs(book.getNo_favs() + 1);
            favsCountText.setText(String.valueOf(book.getNo_favs()));
            favButton.setText("از لیست علاقه مندی حذف کنید");
            favButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            favButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            dialog.dismiss();
        }
    }

    /**
     * Mirrors AddFavoriteTask. It sends the unfavourite request, then sets the flag to 0, lowers
     * the count by one (for example, 8 becomes 7) and brings back the filled "add" style.
     */
    private class RemoveFavoriteTask extends AsyncTask<Object, Void, String> {
        private ApiClient2 api;
        private CircularProgressDialog dialog;

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new CircularProgressDialog(BookActivity.this);
            dialog.show();
            api = new ApiClient2();
            new BasePresenter(api, BookActivity.this, this) {
                @Override
                public boolean shouldHandleError(int statusCode) {
                    dialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new RemoveFavoriteTask().execute();
                }

                @Override
                public void exit() {

                }
            };
        }

        @Override
        protected String doInBackground(Object[] params) {
            return api.unfavoriteBook(book.getId());
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            book.setIs_fav(0);
            book.setNo_favs(book.getNo_favs() - 1);
            favsCountText.setText(String.valueOf(book.getNo_favs()));
            favButton.setText("به لیست علاقه مندی اضافه کنید");
            favButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            favButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getBaseContext(), R.color.white));
            dialog.dismiss();
        }
    }
}
