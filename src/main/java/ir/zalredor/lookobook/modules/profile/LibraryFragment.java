/*
 * Shows a profile's novels and books as two three-column grids in one view, with two buttons that
 * switch which grid is visible. bindViews fills both adapters up front from the Profile in the
 * arguments and starts on the novels grid. onClick later changes only button selection and grid
 * visibility. When both lists are empty, the isEmpty flag keeps both grids hidden behind the
 * placeholder whichever button is pressed.
 */
package ir.zalredor.lookobook.modules.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.BookListAdapter;
import ir.zalredor.lookobook.adapter.NovelAdapter2;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.model.gson.Profile;
import ir.zalredor.lookobook.modules.book.BookActivity;
import ir.zalredor.lookobook.modules.novel.NovelActivity;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;
import ir.zalredor.lookobook.widgets.IranSansButton;

public class LibraryFragment extends Fragment implements View.OnClickListener {
    private RecyclerView novelsRecycler, booksRecycler;
    private IranSansButton novelsButton, booksButton;
    /**
     * Set only in bindViews, and only when both lists are null or empty. It defaults to false, so
     * one empty list alone still lets its grid be shown.
     */
    private boolean isEmpty;
    private Profile profile;

    private NovelAdapter2.OnNovelClickListener novelListener = new NovelAdapter2.OnNovelClickListener() {
        @Override
        public void onNovelClick(Novel novel) {
            // Each click opens the matching detail screen, passing only the item id, under
            // NOVEL_ID here and BOOK_ID for books.
            startActivity(new Intent(getContext(), NovelActivity.class).putExtra("NOVEL_ID", novel.getId()));
        }    
    };

    private BookListAdapter.OnBookClickListener bookListener = new BookListAdapter.OnBookClickListener() {
        @Override
        public void onBookClick(Book book) {
            startActivity(new Intent(getContext(), BookActivity.class).putExtra("BOOK_ID", book.getId()));
        }
    };

    public static LibraryFragment newInstance(Profile profile){
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putSerializable("PROFILE", profile);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view){
        novelsRecycler = (RecyclerView) view.findViewById(R.id.profile_library_rcv_novels);
        booksRecycler = (RecyclerView) view.findViewById(R.id.profile_library_rcv_books);
        novelsButton = (IranSansButton) view.findViewById(R.id.profile_library_btn_novels);
        booksButton = (IranSansButton) view.findViewById(R.id.profile_library_btn_books);
        LinearLayout emptyItem = (LinearLayout) view.findViewById(R.id.profile_library_empty_item);

        // Novels are the initial tab, matching novelsButton being selected below.
        novelsRecycler.setVisibility(View.VISIBLE);
        booksRecycler.setVisibility(View.GONE);

        // This is the only place the placeholder is shown; if just one list is empty, its grid
        // still appears, with no items, when its button is selected.
        if ((profile.getNovels() == null || profile.getNovels().size() == 0) && (profile.getBooks() == null || profile.getBooks().size() == 0)){
            isEmpty = true;
            emptyItem.setVisibility(View.VISIBLE);
            novelsRecycler.setVisibility(View.GONE);
            booksRecycler.setVisibility(View.GONE);
        }

        novelsRecycler.setHasFixedSize(true);
        // Nested scrolling is turned off so the grid does not scroll on its own inside its parent.
        novelsRecycler.setNestedScrollingEnabled(false);
        novelsRecycler.setLayoutManager(new RtlGridLayoutManager(getContext(), 3));
        NovelAdapter2 novelAdapter = new NovelAdapter2();
        novelAdapter.setNovels(profile.getNovels());
        novelsRecycler.setAdapter(novelAdapter);
        novelAdapter.setOnNovelClickListener(novelListener);

        booksRecycler.setHasFixedSize(true);
        booksRecycler.setNestedScrollingEnabled(false);
        booksRecycler.setLayoutManager(new RtlGridLayoutManager(getContext(), 3));
        BookListAdapter bookAdapter = new BookListAdapter();
        bookAdapter.setBooks(profile.getBooks());
        booksRecycler.setAdapter(bookAdapter);
        bookAdapter.setOnBookClickListener(bookListener);

        novelsButton.setSelected(true);
        novelsButton.setOnClickListener(this);
        booksButton.setOnClickListener(this);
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
        View view = inflater.inflate(R.layout.fragment_library, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Switches on the clicked view's id; the two library buttons are the only views that use
        // this fragment as their listener.
        switch (v.getId()){
            case R.id.profile_library_btn_novels : {
                novelsButton.setSelected(true);
                booksButton.setSelected(false);
                // With isEmpty true only the button selection changes, so both grids stay hidden.
                if (!isEmpty) {
                    novelsRecycler.setVisibility(View.VISIBLE);
                    booksRecycler.setVisibility(View.GONE);
                }
            }
            break;

            // This is the last case, so having no break after it changes nothing.
            case R.id.profile_library_btn_books : {
                novelsButton.setSelected(false);
                booksButton.setSelected(true);
                if (!isEmpty) {
                    novelsRecycler.setVisibility(View.GONE);
                    booksRecycler.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
