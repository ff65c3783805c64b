/*
 * Shows the books from a search result as a three-column grid and opens a book screen when one is
 * tapped. In onCreateView the fragment registers itself with its host, which must be a
 * SearchActivity because getActivity() is cast to that type, and then builds the list. Each later
 * onResult call pushes that result's books into the adapter.
 */
package ir.zalredor.lookobook.modules.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.BookListAdapter;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.model.gson.SearchResult;
import ir.zalredor.lookobook.modules.book.BookActivity;
import ir.zalredor.lookobook.utils.RtlGridLayoutManager;

public class BookSearchFragment extends Fragment implements
        SearchActivity.SearchResultListener {

    private RecyclerView bookList;
    private BookListAdapter bookAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book, container, false);
        ((SearchActivity) getActivity()).addResultListener(this);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        bookList = view.findViewById(R.id.book_rcv);

        bookList.setHasFixedSize(true);
        bookList.setLayoutManager(new RtlGridLayoutManager(getContext(), 3));

        // The adapter is created here but not attached to the list, so the grid stays empty until
        // the first result reaches showBooks.
        bookAdapter = new BookListAdapter();
        bookAdapter.setOnBookClickListener(bookListener);
    }

    private BookListAdapter.OnBookClickListener bookListener = new BookListAdapter.OnBookClickListener() {
        @Override
        public void onBookClick(Book book) {
            // The book's id is passed under the "BOOK_ID" extra key.
            startActivity(new Intent(getContext(), BookActivity.class)
                    .putExtra("BOOK_ID", book.getId()));
        }
    };

    private void showBooks(SearchResult result) {
        bookAdapter.setBooks(result.getBooks());
        // The adapter is set again on every result so the list rebinds to the new books. This
        // relies on initViews having already created both fields, so results must not arrive
        // before onCreateView has run.
        bookList.setAdapter(bookAdapter);
    }

    @Override
    public void onResult(SearchResult result) {
        showBooks(result);
    }
}
