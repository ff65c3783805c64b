/*
 * Shows Page items in a RecyclerView as a name plus a circular avatar loaded through Glide. The
 * caller passes the list in with setPages and may register a click listener. Holders find their
 * views once in the constructor, binding copies the Page data into them, and a tap on the row root
 * passes the Page at the holder's current position to the listener.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Page;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class PageAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference and must be set before getItemCount is first called. Changes after that
     * need a notify from the caller.
     */
    private List<Page> pages;
    /**
     * Optional; while it is null, row taps do nothing.
     */
    private OnPageClickListener listener;

    public interface OnPageClickListener {
        void onPageClick(Page page);
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        this.listener = listener;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPage((PageViewHolder) holder, position);
    }

    /**
     * Sets the name and the avatar on every bind so that recycled rows show no stale data. The
     * avatar is decoded at 128x128, center-cropped, with the user placeholder shown meanwhile.
     */
    public void bindPage(PageViewHolder holder, int position) {
        Page page = pages.get(position);
        holder.nameView.setText(page.getName());
        Glide.with(holder.avatarView.getContext()).load(page.getAvatar_pic()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public PageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page, parent, false);
        PageViewHolder holder = new PageViewHolder(view);
        return holder;
    }

    /**
     * An inner (non-static) class, so onClick can read the enclosing adapter's pages and listener.
     */
    class PageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameView;
        CircularImageView avatarView;

        PageViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }


        private void bindViews(View view) {
            nameView = (IranSansTextView) view.findViewById(R.id.item_page_txt_name);
            avatarView = (CircularImageView) view.findViewById(R.id.item_page_img_user);
            view.findViewById(R.id.item_page_root).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read when the click happens, so the lookup follows the row's
            // position at that moment.
            switch (view.getId()) {
                case R.id.item_page_root:
                    if (listener != null) {
                        listener.onPageClick(pages.get(getAdapterPosition()));
                    }
                    break;
            }
        }


    }
}
