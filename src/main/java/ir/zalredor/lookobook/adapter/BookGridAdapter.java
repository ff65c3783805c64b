/*
 * Renders books as grid cells showing a title, an author, a star rating and a cover. A tap on a
 * cell is forwarded, with the tapped Book, to an OnBookClickListener. The list comes from setBooks
 * and can grow through addBooks, which appends to that same list object.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.widgets.AspectRatioImageView;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class BookGridAdapter extends RecyclerView.Adapter {

    /**
     * Must be set with setBooks before the adapter is attached, because getItemCount and
     * bindHolder read it without a null check. addBooks also writes into this list, so the
     * caller's list object grows along with it.
     */
    private List<Book> books;
    private OnBookClickListener listener;

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override public int getItemCount() {
        return books.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BookGridViewHolder) holder, position);
    }

    public BookGridViewHolder createHolder(ViewGroup parent, int viewType) {
        return new BookGridViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book_grid, parent, false));
    }

    public void bindHolder(BookGridViewHolder holder, int position) {
        Book book = books.get(position);
        holder.titleView .setText(book.getTitle ());
        holder.authorView.setText(book.getAuthor());
        // Rows are recycled, so every view is set again on each bind; this keeps a previous book's
        // values from showing.
        holder.ratingView.setRating(book.getRate());
        // Covers are decoded at 200x300 pixels, a 2:3 portrait shape, and center-cropped to fill
        // the cell. The placeholder stays until the load completes.
        Glide.with(holder.coverView.getContext()).load(book.getCover_pic()).placeholder(R.drawable.book_placeholder)
                .override(200, 300).centerCrop().into(holder.coverView); }


    class BookGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView     titleView;
        IranSansTextView     authorView;
        AspectRatioImageView coverView;
        MaterialRatingBar ratingView;

        BookGridViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            LinearLayout root = (LinearLayout) view.findViewById(R.id.item_book_root);
            titleView    = (IranSansTextView    ) view.findViewById(R.id.item_book_txt_name);
            authorView   = (IranSansTextView    ) view.findViewById(R.id.item_book_txt_author);
            coverView    = (AspectRatioImageView) view.findViewById(R.id.item_book_img_cover);
            ratingView   = (MaterialRatingBar) view.findViewById(R.id.item_book_rate);
            // The whole root layout is the click target, so a tap anywhere on the cell selects the
            // book.
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_book_root:
                    if (listener != null) {
                        listener.onBookClick(books.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    public void setOnBookClickListener(OnBookClickListener listener) {
        this.listener = listener;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    /**
     * Appends to the current list but does not notify the adapter, so the caller must call a
     * notify method for the new cells to appear. Calling this before setBooks throws a
     * NullPointerException.
     */
    public void addBooks(List<Book> books) {
        this.books.addAll(books);
    }

    public interface OnBookClickListener {
        void onBookClick(Book book);
    }
}
