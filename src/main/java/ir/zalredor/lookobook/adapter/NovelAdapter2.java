/*
 * Lists Novel items in a RecyclerView, showing title, author, rating and a cover image loaded
 * through Glide. setNovels must be called before layout, because getItemCount reads the list
 * without a check. Each holder finds its views and applies the container sizing once, when it is
 * created. Binding then only copies data, and a tap on the row root sends the Novel at the current
 * position to the optional listener.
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
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.utils.AppUtils;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class NovelAdapter2 extends RecyclerView.Adapter {

    /**
     * Kept by reference; setNovels does not notify, so a caller replacing the list after first
     * layout must trigger a refresh itself.
     */
    private List<Novel> novels;
    /**
     * Null until set, and clicks are dropped while it is null.
     */
    private OnNovelClickListener listener;

    public interface OnNovelClickListener {
        void onNovelClick(Novel novel);
    }

    public void setOnNovelClickListener(OnNovelClickListener listener) {
        this.listener = listener;
    }


    public void setNovels(List<Novel> novels) {
        this.novels = novels;
    }

    @Override
    public int getItemCount() {
        return novels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNovel((NovelViewHolder) holder, position);
    }

    /**
     * Overwrites every bound field on each call, which recycled holders need. The cover is decoded
     * at 200x300 and center-cropped, with the book placeholder shown until it loads.
     */
    public void bindNovel(NovelViewHolder holder, int position) {
        Novel novel = this.novels.get(position);
        holder.titleView.setText(novel.getTitle());
        holder.authorView.setText(novel.getAuthor());
        holder.ratingBar.setRating(novel.getRate());
        Glide.with(holder.coverView.getContext()).load(novel.getCover_pic()).placeholder(R.drawable.book_placeholder).override(200, 300).centerCrop().into(holder.coverView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public NovelViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new NovelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_novel, parent, false));
    }

    class NovelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView titleView, authorView;
        ImageView coverView;
        MaterialRatingBar ratingBar;

        NovelViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            // The root container is used only for the sizing call and as the click target, so it
            // is not kept as a field.
            LinearLayout container = (LinearLayout) view.findViewById(R.id.item_novel_root);
            titleView = (IranSansTextView) view.findViewById(R.id.item_novel_txt_name);
            authorView = (IranSansTextView) view.findViewById(R.id.item_novel_txt_author);
            coverView = (ImageView) view.findViewById(R.id.item_novel_img_cover);
            ratingBar = (MaterialRatingBar) view.findViewById(R.id.item_novel_rate);
            // Runs once per holder at creation, not on every bind, so the sizing stays the same
            // for the holder's whole life.
            AppUtils.resizeToScreenFraction(container, coverView, 3, 6, 9);
            container.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the root id is handled; clicks from other views fall through the switch
            // silently.
            switch (view.getId()) {
                case R.id.item_novel_root:
                    if (listener != null) {
                        listener.onNovelClick(novels.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }
}
