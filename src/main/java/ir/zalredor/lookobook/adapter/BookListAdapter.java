/*
 * Shows books as list rows with a title, an author, a rating and a cover. A tap on a row is
 * reported, with that Book, to an OnBookClickListener. Each row's root and cover are sized once
 * through AppUtils.resizeToScreenFraction when the holder is built. The list is replaced as a
 * whole through setBooks.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Book;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class BookListAdapter extends RecyclerView.Adapter {

    /**
     * getItemCount and bindHolder read this without a null check, so setBooks must be called
     * before the RecyclerView queries the adapter.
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
        bindHolder((BookListViewHolder) holder, position);
    }

    public BookListViewHolder createHolder(ViewGroup parent, int viewType) {
        return new BookListViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book, parent, false));
    }

    public void bindHolder(BookListViewHolder holder, int position) {
        Book book = books.get(position);
        holder.titleView .setText(book.getTitle ());
        holder.authorView.setText(book.getAuthor());
        holder.ratingView.setRating(book.getRate());
        // Loads the cover the same way as the grid cells: 200x300 pixels, center-cropped, with the
        // book placeholder shown while loading.
        Glide.with(holder.coverView.getContext()).load(book.getCover_pic()).placeholder(R.drawable.book_placeholder)
                .override(200, 300).centerCrop().into(holder.coverView); }


    class BookListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView titleView;
        IranSansTextView authorView;
        ImageView      coverView;
        MaterialRatingBar ratingView;

        BookListViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            LinearLayout root = (LinearLayout) view.findViewById(R.id.item_book_root);
            titleView    = (IranSansTextView) view.findViewById(R.id.item_book_txt_name);
            authorView   = (IranSansTextView) view.findViewById(R.id.item_book_txt_author);
            coverView    =            (ImageView) view.findViewById(R.id.item_book_img_cover);
            ratingView   = (MaterialRatingBar) view.findViewById(R.id.item_book_rate);
            // Sizing happens in the holder constructor rather than in bindHolder. It therefore
            // runs once per created view, and recycled rows keep their size.
            AppUtils.resizeToScreenFraction(root, coverView, 3, 6, 9);
            root.setOnClickListener(this); }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_book_root:
                    if (listener != null) {
                        // Looks the Book up by the holder's current adapter position, so the
                        // callback gets the row's present item.
                        listener.onBookClick(books.get(getAdapterPosition())); }
                    break; } } }

    public void setOnBookClickListener(OnBookClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces only the list reference. If the adapter was already showing data, the caller must
     * notify it.
     */
    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public interface OnBookClickListener {
        void onBookClick(Book book);
    }
}
