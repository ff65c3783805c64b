/*
 * Shows a book's intro text in one tab of the book screen. newInstance stores the Book as a
 * Serializable argument, onCreate reads it back, and onCreateView puts its intro into the layout's
 * text view.
 */
package ir.zalredor.lookobook.modules.book;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class BookIntroFragment extends Fragment {
    private Book book;

    public static BookIntroFragment newInstance(Book book) {
        BookIntroFragment fragment = new BookIntroFragment();
        Bundle args = new Bundle();
        args.putSerializable("BOOK", book);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment has no arguments, book stays null and onCreateView cannot read its
        // intro.
        if (getArguments() != null) {
            book = (Book) getArguments().getSerializable("BOOK");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_intro, container, false);
        IranSansTextView introText = (IranSansTextView) view.findViewById(R.id.book_intro_txt);
        introText.setText(book.getIntro());
        return view;
    }
}
