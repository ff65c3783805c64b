/*
 * Lists hashtags as tappable words, each shown with a leading "#", and passes the tapped Hashtag
 * to a registered listener. The list comes from setHashtags and is read when rows are bound,
 * counted and clicked.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Hashtag;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class HashtagAdapter extends RecyclerView.Adapter<HashtagAdapter.HashtagViewHolder> {
	private List<Hashtag> hashtags;
	private HashtagClickListener listener;

	public HashtagViewHolder createHashtagViewHolder(ViewGroup parent, int viewType) {
		return new HashtagViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hashtag, parent, false));
	}

	public void bindHashtagViewHolder(HashtagViewHolder holder, int position) {
		Hashtag hashtag = hashtags.get(position);
		// The "#" is added only for display: a word "books" shows as "#books", while the Hashtag
		// handed to the listener keeps its word as stored.
		holder.wordView.setText("#" + hashtag.getWord());
	}

	public void setOnHashtagClickListener(HashtagClickListener listener) {
		this.listener = listener;
	}

	public void setHashtags(List<Hashtag> hashtags) {
		this.hashtags = hashtags;
	}

	public int getItemCount() {
		return hashtags.size();
	}

	public void onBindViewHolder(HashtagViewHolder holder, int position) {
		bindHashtagViewHolder(holder, position);
	}

	public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHashtagViewHolder(parent, viewType);
	}

	class HashtagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		IranSansTextView wordView;

		HashtagViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			wordView = (IranSansTextView) view.findViewById(R.id.item_hashtag_txt_word);
			// Only the word view takes taps.
			wordView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.item_hashtag_txt_word:
					// Ignored when no listener is set; otherwise the hashtag at the holder's
					// current position is passed on.
					if (listener != null) listener.onHashtagClick(hashtags.get(getAdapterPosition()));
					break;
			}
		}
	}

	public interface HashtagClickListener {
		void onHashtagClick(Hashtag hashtag);
	}
}
