/*
 * Shows novels in a grid, each cell with a title, an author, a star rating and a cover loaded by
 * Glide, and reports a tapped cell's Novel to a listener. setNovels installs the list and
 * addNovels appends later items to that same list. Each holder looks up its views once, and the
 * bind step only fills them.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Novel;
import ir.zalredor.lookobook.widgets.AspectRatioImageView;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class NovelAdapter extends RecyclerView.Adapter<NovelAdapter.NovelViewHolder> {
	private List<Novel> novels;
	private NovelClickListener listener;

	public NovelViewHolder createNovelViewHolder(ViewGroup parent, int viewType) {
		return new NovelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_novel_grid, parent, false));
	}

	public void bindNovelViewHolder(NovelViewHolder holder, int position) {
		Novel novel = novels.get(position);
		holder.titleView.setText(novel.getTitle());
		holder.authorView.setText(novel.getAuthor());
		// The novel's rate is passed to the rating bar as is, with no scaling.
		holder.ratingBar.setRating(novel.getRate());

		// The cover is decoded at 200 by 300 pixels, portrait, center cropped, with
		// book_placeholder shown until it loads.
		Glide.with(holder.coverView.getContext())
			.load(novel.getCover_pic())
			.placeholder(R.drawable.book_placeholder)
			.override(200, 300)
			.centerCrop()
			.into(holder.coverView);
	}

	public void setOnNovelClickListener(NovelClickListener listener) {
		this.listener = listener;
	}

	public void setNovels(List<Novel> novels) {
		this.novels = novels;
	}

	/**
	 * Adds to the list from setNovels, so that call must come first with a list that accepts
	 * additions. New items go at the end, so shown positions keep their index, and the caller
	 * notifies the inserted range.
	 */
	public void addNovels(List<Novel> novels) {
		this.novels.addAll(novels);
	}

	public int getItemCount() {
		return novels.size();
	}

	public void onBindViewHolder(NovelViewHolder holder, int position) {
		bindNovelViewHolder(holder, position);
	}

	public NovelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createNovelViewHolder(parent, viewType);
	}

	class NovelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		IranSansTextView titleView, authorView;
		AspectRatioImageView coverView;
		MaterialRatingBar ratingBar;

		NovelViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			// The root layout is kept only as a local because it is needed just to attach the
			// click listener.
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.item_novel_root);
			titleView = (IranSansTextView) view.findViewById(R.id.item_novel_txt_name);
			authorView = (IranSansTextView) view.findViewById(R.id.item_novel_txt_author);
			coverView = (AspectRatioImageView) view.findViewById(R.id.item_novel_img_cover);
			ratingBar = (MaterialRatingBar) view.findViewById(R.id.item_novel_rate);

			linearLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.item_novel_root:
					// The whole cell is the tap target; getAdapterPosition picks the novel
					// currently bound here.
					if (listener != null) listener.onNovelClick(novels.get(getAdapterPosition()));
					break;
			}
		}
	}

	public interface NovelClickListener {
		void onNovelClick(Novel novel);
	}
}
