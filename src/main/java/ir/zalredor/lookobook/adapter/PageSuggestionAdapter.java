/*
 * Shows suggested Page items in a RecyclerView, each as a name and a circular avatar. It has the
 * same flow as the other list adapters: setPages supplies the list, onCreateViewHolder inflates a
 * suggestion row whose holder finds its views once, and binding fills them per position. A tap on
 * the card root reports the Page at the holder's current position to the optional listener.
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

public class PageSuggestionAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference; setPages does not notify, so replacing it after the first layout needs a
     * refresh from the caller.
     */
    private List<Page> pages;
    /**
     * Null until setOnPageSuggestionClickListener is called; taps are ignored before then.
     */
    private OnPageSuggestionClickListener listener;

    public interface OnPageSuggestionClickListener {
        void onPageSuggestionClick(Page page);
    }

    public void setOnPageSuggestionClickListener(OnPageSuggestionClickListener listener) {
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
        bindPageSuggestion((PageSuggestionViewHolder) holder, position);
    }

    /**
     * Every bind rewrites both views, because holders are reused across positions. Glide loads the
     * avatar at 128x128 with center cropping and shows the user placeholder until it is ready.
     */
    public void bindPageSuggestion(PageSuggestionViewHolder holder, int position) {
        Page page = pages.get(position);
        holder.nameView.setText(page.getName());
        Glide.with(holder.avatarView.getContext()).load(page.getAvatar_pic()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public PageSuggestionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new PageSuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_page_suggestion, parent, false));
    }

    class PageSuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CircularImageView avatarView;
        IranSansTextView nameView;

        PageSuggestionViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            avatarView = (CircularImageView) view.findViewById(R.id.item_page_suggestion_img_avatar);
            nameView = (IranSansTextView) view.findViewById(R.id.item_page_suggestion_txt_name);
            // Only the card root takes clicks, so taps on the avatar or the name count only if
            // they reach this root.
            view.findViewById(R.id.item_page_suggestion_crd_root).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The Page is looked up at click time through getAdapterPosition, not through a
            // position captured when the row was bound.
            switch (view.getId()) {
                case R.id.item_page_suggestion_crd_root:
                    if (listener != null) {
                        listener.onPageSuggestionClick(pages.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }
}
