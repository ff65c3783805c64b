/*
 * Shows a browse screen built from one BookCategoryResponse: a horizontal genre strip and up to
 * five fixed horizontal book sections. newInstance puts the response into the fragment arguments
 * and onCreate reads it back. onCreateView finds all views and then calls setupViews, which binds
 * the genres and one section per leading category through bindSection. Three position lookups map
 * an index from 0 to 4 onto that section's list, title and container. sectionIds remembers each
 * bound category's id so the section's more button can open its detail screen.
 */
package ir.zalredor.lookobook.modules.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.BookListAdapter;
import ir.zalredor.lookobook.adapter.GenreAdapter;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.BookCategory;
import ir.zalredor.lookobook.model.BookCategoryResponse;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.modules.book.BookActivity;
import ir.zalredor.lookobook.modules.book_category.BookCategoryDetailActivity;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class BookCategoryFragment extends Fragment implements View.OnClickListener {

    /**
     * Category ids of the bound sections, indexed by section position 0 to 4. A section that is
     * never bound keeps the default 0.
     */
    private int[] sectionIds = new int[5];

    private RecyclerView genresView;
    private RecyclerView section1View;
    private RecyclerView section2View;
    private RecyclerView section3View;
    private RecyclerView section4View;
    private RecyclerView section5View;

    private LinearLayout section1Container;
    private LinearLayout section2Container;
    private LinearLayout section3Container;
    private LinearLayout section4Container;
    private LinearLayout section5Container;

    private IranSansTextView section1Title;
    private IranSansTextView section2Title;
    private IranSansTextView section3Title;
    private IranSansTextView section4Title;
    private IranSansTextView section5Title;

    private BookCategoryResponse response;

    /**
     * Maps a section position to its RecyclerView. Positions outside 0 to 4 yield null, as the
     * title lookup below also does.
     */
    private RecyclerView getSectionView(int position) {

        switch (position) {

            case 0:
                return section1View;
            case 1:
                return section2View;
            case 2:
                return section3View;
            case 3:
                return section4View;
            case 4:
                return section5View;
            default:
                return null;
        }
    }

    private IranSansTextView getSectionTitle(int position) {

        switch (position) {

            case 0:
                return section1Title;
            case 1:
                return section2Title;
            case 2:
                return section3Title;
            case 3:
                return section4Title;
            case 4:
                return section5Title;
            default:
                return null;
        }

    }

    /**
     * Unlike the two lookups above, a position outside 0 to 4 returns the first section's
     * container instead of null.
     */
    private LinearLayout getSectionContainer(int position) {

        switch (position) {

            case 0:
                return section1Container;
            case 1:
                return section2Container;
            case 2:
                return section3Container;
            case 3:
                return section4Container;
            case 4:
                return section5Container;
            default:
                return section1Container;
        }
    }

    /**
     * One listener shared by every section adapter. A tapped book opens BookActivity with the
     * book's id under BOOK_ID.
     */
    private BookListAdapter.OnBookClickListener bookListener = new BookListAdapter.OnBookClickListener() {
        @Override
        public void onBookClick(Book book) {
            startActivity(new Intent(getContext(), BookActivity.class)
                    .putExtra("BOOK_ID", book.getId()));
        }
    };

    /**
     * A tapped genre opens the same detail screen as a section's more button. It passes mode 1
     * with the genre's id and text, where sections pass mode 0.
     */
    private GenreAdapter.GenreClickListener genreListener = new GenreAdapter.GenreClickListener() {
        @Override
        public void onGenreClick(Genre genre, View view, int position) {
            startActivity(new Intent(getActivity(), BookCategoryDetailActivity.class)
                    .putExtra("Book_DETAIL_ID", genre.getId())
                    .putExtra("Book_DETAIL_MODE", 1)
                    .putExtra("TITLE", genre.getText()));
        }
    };

    /**
     * Keeping the response in the arguments bundle lets onCreate read it again when the system
     * recreates the fragment. putSerializable requires BookCategoryResponse to be Serializable.
     */
    public static BookCategoryFragment newInstance(BookCategoryResponse response) {

        BookCategoryFragment f = new BookCategoryFragment();
        Bundle args = new Bundle();

        args.putSerializable("BOOK_CATEGORY_RESPONSE", response);
        f.setArguments(args);

        return f;
    }

    private LinearLayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    }

    private BookListAdapter createBookAdapter() {
        return new BookListAdapter();
    }

    /**
     * Fills one section. It records the category id for the more button, sets the title and gives
     * the list a horizontal layout with reverseLayout set, like the genre strip. A fresh
     * BookListAdapter gets the category's books, and the container is made visible last. Position
     * must be 0 to 4, since sectionIds holds five entries and the list and title lookups return
     * null beyond that.
     */
    private void bindSection(int position, BookCategory category) {

        sectionIds[position] = category.getId();

        getSectionTitle(position).setText(category.getName());

        // setHasFixedSize tells RecyclerView that the list's own size does not depend on its
        // contents, so changes to the adapter skip a full relayout of the view.
        getSectionView(position).setHasFixedSize(true);

        LinearLayoutManager layoutManager = createLayoutManager();
        layoutManager.setReverseLayout(true);

        getSectionView(position).setLayoutManager(layoutManager);

        BookListAdapter bookAdapter = createBookAdapter();
        bookAdapter.setBooks(category.getBooks());

        getSectionView(position).setAdapter(bookAdapter);
        bookAdapter.setOnBookClickListener(bookListener);

        getSectionContainer(position).setVisibility(View.VISIBLE);

    }

    /**
     * The title is taken from the response's category at the same position. sectionId and position
     * must therefore refer to the same category, as they do when onClick passes both from one
     * section index.
     */
    private void openSectionDetail(int sectionId, int position) {

        startActivity(new Intent(getActivity(), BookCategoryDetailActivity.class)
                .putExtra("Book_DETAIL_ID", sectionId)
                .putExtra("Book_DETAIL_MODE", 0)
                .putExtra("TITLE", response.getBookCategory().get(position).getName()));
    }

    /**
     * Needs response already set by onCreate, since both the genres and the categories are read
     * from it.
     */
    private void setupViews() {

        genresView.setHasFixedSize(true);

        LinearLayoutManager genreLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        genreLayout.setReverseLayout(true);
        genresView.setLayoutManager(genreLayout);

        GenreAdapter genreAdapter = new GenreAdapter(2);
        genreAdapter.setGenres(response.getGenres());
        genresView.setAdapter(genreAdapter);
        genreAdapter.setOnGenreClickListener(genreListener);

        // only the first five categories have a section in the layout
        for (int i = 0; i < response.getBookCategory().size(); i++) {

            BookCategory category = response.getBookCategory().get(i);

            // Each case passes the loop index itself, so category i fills section i. Later
            // categories match no case.
            switch (i) {

                case 0:
                    bindSection(0, category);
                    break;
                case 1:
                    bindSection(1, category);
                    break;
                case 2:
                    bindSection(2, category);
                    break;
                case 3:
                    bindSection(3, category);
                    break;
                case 4:
                    bindSection(4, category);
                    break;
            }

        }
    }

    /**
     * Each more button opens the detail screen for the category id stored at the same section
     * index, together with that position for the title.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.book_category_txt_more_section1:
                openSectionDetail(sectionIds[0], 0);
                break;
            case R.id.book_category_txt_more_section2:
                openSectionDetail(sectionIds[1], 1);
                break;
            case R.id.book_category_txt_more_section3:
                openSectionDetail(sectionIds[2], 2);
                break;
            case R.id.book_category_txt_more_section4:
                openSectionDetail(sectionIds[3], 3);
                break;
            case R.id.book_category_txt_more_section5:
                openSectionDetail(sectionIds[4], 4);
                break;
        }

    }

    /**
     * Runs before onCreateView, so response is set by the time setupViews reads it. Without
     * arguments the field stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            response = (BookCategoryResponse) getArguments().getSerializable("BOOK_CATEGORY_RESPONSE");

    }

    /**
     * Every view field must be assigned before setupViews, because bindSection reaches the
     * sections only through the lookup methods that return these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_book_category, container, false);

        genresView = (RecyclerView) layout.findViewById(R.id.book_category_rcv_genres);

        section1View = (RecyclerView) layout.findViewById(R.id.book_category_rcv_section1);
        section2View = (RecyclerView) layout.findViewById(R.id.book_category_rcv_section2);
        section3View = (RecyclerView) layout.findViewById(R.id.book_category_rcv_section3);
        section4View = (RecyclerView) layout.findViewById(R.id.book_category_rcv_section4);
        section5View = (RecyclerView) layout.findViewById(R.id.book_category_rcv_section5);

        section1Container = (LinearLayout) layout.findViewById(R.id.book_category_ll_section1);
        section2Container = (LinearLayout) layout.findViewById(R.id.book_category_ll_section2);
        section3Container = (LinearLayout) layout.findViewById(R.id.book_category_ll_section3);
        section4Container = (LinearLayout) layout.findViewById(R.id.book_category_ll_section4);
        section5Container = (LinearLayout) layout.findViewById(R.id.book_category_ll_section5);

        section1Title = (IranSansTextView) layout.findViewById(R.id.book_category_btn_name_section1);
        section2Title = (IranSansTextView) layout.findViewById(R.id.book_category_btn_name_section2);
        section3Title = (IranSansTextView) layout.findViewById(R.id.book_category_btn_name_section3);
        section4Title = (IranSansTextView) layout.findViewById(R.id.book_category_btn_name_section4);
        section5Title = (IranSansTextView) layout.findViewById(R.id.book_category_btn_name_section5);

        layout.findViewById(R.id.book_category_txt_more_section1).setOnClickListener(this);
        layout.findViewById(R.id.book_category_txt_more_section2).setOnClickListener(this);
        layout.findViewById(R.id.book_category_txt_more_section3).setOnClickListener(this);
        layout.findViewById(R.id.book_category_txt_more_section4).setOnClickListener(this);
        layout.findViewById(R.id.book_category_txt_more_section5).setOnClickListener(this);

        setupViews();

        return layout;
    }
}
