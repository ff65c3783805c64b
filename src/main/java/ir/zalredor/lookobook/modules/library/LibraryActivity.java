/*
 * Shows the locally stored novels and books in two three-column grids, with one grid visible at a
 * time, and opens a tapped item in FolioActivity. onCreate reads both lists from DatabaseHelper
 * before initViews, because initViews uses them for the empty check and hands them to the
 * adapters. Both item listeners store the item's URL in bookUrl and then call openBook, which
 * turns that URL into a file path under AppPaths.booksDir. When both lists are empty, an
 * empty-state layout replaces the grids and the toggle buttons only change their selected state.
 */
package ir.zalredor.lookobook.modules.library;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.folioreader.activity.FolioActivity;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.BookListAdapter;
import ir.zalredor.lookobook.adapter.NovelAdapter2;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.utils.AppPaths;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;
import ir.zalredor.lookobook.widgets.IranSansButton;

import java.util.List;

public class LibraryActivity extends AppCompatActivity implements View.OnClickListener{

    private IranSansButton novelsButton, booksButton;
    private RecyclerView novelsRecycler, booksRecycler;
    private List<Book> books ;

    private List<Novel> novels;
    /**
     * Set by an item listener just before openBook reads it; it keeps the last opened URL.
     */
    private String bookUrl;
    /**
     * Set only in initViews; once true, onClick leaves both grids hidden whichever button is
     * tapped.
     */
    private boolean emptyState;

    private void initViews(){
        novelsRecycler = (RecyclerView) findViewById(R.id.library_rcv_novels);
        booksRecycler = (RecyclerView) findViewById(R.id.library_rcv_books);
        novelsButton = (IranSansButton) findViewById(R.id.library_btn_novels);
        booksButton = (IranSansButton) findViewById(R.id.library_btn_books);

        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.library_empty_item);

        novelsRecycler.setVisibility(View.VISIBLE);
        booksRecycler.setVisibility(View.GONE);

        // Both lists must be null or empty for the empty state. For example, with no novels and
        // two books the novels grid is still shown, empty, until the books button is tapped.
        if ((novels == null || novels.size() == 0) && (books == null || books.size() == 0)){
            emptyState = true;
            emptyLayout.setVisibility(View.VISIBLE);
            novelsRecycler.setVisibility(View.GONE);
            booksRecycler.setVisibility(View.GONE);
        }

        // Both adapters are built even in the empty state, so the grids are ready but stay hidden.
        novelsRecycler.setHasFixedSize(true);
        novelsRecycler.setNestedScrollingEnabled(false);
        novelsRecycler.setLayoutManager(new RtlGridLayoutManager(this, 3));
        NovelAdapter2 novelAdapter = new NovelAdapter2();
        novelAdapter.setNovels(novels);
        novelsRecycler.setAdapter(novelAdapter);
        novelAdapter.setOnNovelClickListener(novelListener);

        booksRecycler.setHasFixedSize(true);
        booksRecycler.setNestedScrollingEnabled(false);
        booksRecycler.setLayoutManager(new RtlGridLayoutManager(this, 3));
        BookListAdapter bookAdapter = new BookListAdapter();
        bookAdapter.setBooks(books);
        booksRecycler.setAdapter(bookAdapter);
        bookAdapter.setOnBookClickListener(bookListener);

        // Matches the starting visibility: the novels grid is shown and its button is marked
        // selected.
        novelsButton.setSelected(true);
        novelsButton.setOnClickListener(this);
        booksButton.setOnClickListener(this);

        findViewById(R.id.library_txt_back).setOnClickListener(this);
    }
    private NovelAdapter2.OnNovelClickListener novelListener = new NovelAdapter2.OnNovelClickListener() {
        @Override
        public void onNovelClick(Novel novel) {
            // Any exception from reading the URL or opening the book is caught here and shown as a
            // short error toast. For example, a null URL makes getFileName throw.
            try{
                bookUrl = novel.getBook_url();
                openBook();
            } catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
            }

        }
    };

    private BookListAdapter.OnBookClickListener bookListener = new BookListAdapter.OnBookClickListener() {
        @Override
        public void onBookClick(Book book) {
            try{
                bookUrl = book.getUrl();
                openBook();
            } catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Any exception raised here goes to the calling listener's catch block.
     */
    private void openBook(){
        Intent folioIntent = new Intent(LibraryActivity.this, FolioActivity.class);
        // The book was downloaded to the books folder under the end of its url.
        folioIntent.putExtra("com.folioreader.epub_asset_path", AppPaths.booksDir + getFileName(bookUrl));
        // Together with the SD_CARD source type, the path extra holds a full storage path and not
        // an asset name.
        folioIntent.putExtra("epub_source_type", FolioActivity.EpubSourceType.SD_CARD);
        startActivity(folioIntent);
    }

    private String getFileName(String url){
        // Keeps everything after the last slash, so "a/b/c.epub" gives "c.epub". With no slash,
        // lastIndexOf returns -1 and the +1 gives 0, so the whole string is returned.
        return url.substring(url.lastIndexOf("/")+1);
    }

    @Override
    public void onClick(View v) {
        // Each toggle sets both selected flags, so exactly one button shows as selected.
        switch (v.getId()){
            case R.id.library_btn_novels :
                novelsButton.setSelected(true);
                booksButton.setSelected(false);
                if (!emptyState){
                    novelsRecycler.setVisibility(View.VISIBLE);
                    booksRecycler.setVisibility(View.GONE);
                }
                break;
            case R.id.library_btn_books :
                novelsButton.setSelected(false);
                booksButton.setSelected(true);
                if (!emptyState){
                    novelsRecycler.setVisibility(View.GONE);
                    booksRecycler.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.library_txt_back :
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        // Both queries must run before initViews, which reads the lists.
        books = DatabaseHelper.getInstance(this).getBooks();
        novels = DatabaseHelper.getInstance(this).getNovels();
        initViews();
    }
}
