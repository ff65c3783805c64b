/*
 * Displays genres in one of four row styles chosen by the mode passed to the constructor, and
 * reports each tap together with the tapped view and its position. The mode is fixed for the
 * adapter's life and is read in three places: choosing the layout, wiring the holder's views, and,
 * in mode 4, checking rows whose text appears in the selected list. Lists come from setGenres, or
 * from setGenresWithSelection when mode 4 needs a selection.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Genre;
import ir.zalredor.lookobook.widgets.IranSansTextView;
import ir.zalredor.lookobook.widgets.MaterialIconTextView;

import java.util.List;

/**
 * Mode 1: removable genres, 2: plain genres, 3: genres without remove button,
 * 4: checkable list marking the selected genres.
 */
public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {
	private List<Genre> genres;
	private List<Genre> selectedGenres;
	private GenreClickListener listener;
	/**
	 * Read by the inner holder class as well as by the adapter, so each holder's wiring matches
	 * the layout chosen for it.
	 */
	private int mode;

	public GenreAdapter(int mode) {
		this.mode = mode;
	}

	public GenreViewHolder createGenreViewHolder(ViewGroup parent, int viewType) {
		int layoutId = 0;
		// Modes 1 and 3 share one layout; mode 3 only hides the remove button. Any other mode
		// leaves layoutId at 0, which is no layout, so inflation fails.
		if (mode == 1 || mode == 3) layoutId = R.layout.item_update_profile_genre;
		else if (mode == 2) layoutId = R.layout.item_genre;
		else if (mode == 4) layoutId = R.layout.item_genre_list;

		return new GenreViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
	}

	public void setOnGenreClickListener(GenreClickListener listener) {
		this.listener = listener;
	}

	public void bindGenreViewHolder(GenreViewHolder holder, int position) {
		Genre genre = genres.get(position);
		holder.nameView.setText(genre.getText());

		// Mode 4 needs selectedGenres from setGenresWithSelection, or it is null here. A genre is
		// matched by equal text, not by object identity. A recycled holder is unchecked first.
		if (mode == 4) {
			holder.checkBox.setChecked(false);
			if (!selectedGenres.isEmpty()) {
				// Scans the whole selection with no early exit. With selected texts "Drama" and
				// "Poetry", a "Poetry" row is first unchecked and then checked on the second
				// iteration.
				for (int i = 0; i < selectedGenres.size(); i++) {
					if (selectedGenres.get(i).getText().equals(genre.getText()))
						holder.checkBox.setChecked(true);
				}
			}
		}
	}

	public void setGenres(List<Genre> genres) {
		this.genres = genres;
	}

	/**
	 * Both lists are kept by reference; getItemCount uses only genres, so the selection may
	 * contain genres that are not in it.
	 */
	public void setGenresWithSelection(List<Genre> genres, List<Genre> selected) {
		this.genres = genres;
		this.selectedGenres = selected;
	}

	public int getItemCount() {
		return genres.size();
	}

	public void onBindViewHolder(GenreViewHolder holder, int position) {
		bindGenreViewHolder(holder, position);
	}

	public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createGenreViewHolder(parent, viewType);
	}

	public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		protected MaterialIconTextView removeView;
		protected IranSansTextView nameView;
		protected CheckBox checkBox;

		public GenreViewHolder(View view) {
			super(view);

			nameView = (IranSansTextView) view.findViewById(R.id.item_genre_txt_name);
			// Looked up in every mode, but only modes 1 and 3 touch it below.
			removeView = (MaterialIconTextView) view.findViewById(R.id.update_profile_ftxt_remove_genre);

			if (mode == 1) removeView.setOnClickListener(this);
			if (mode == 3) removeView.setVisibility(View.GONE);
			if (mode == 4) {
				// Mode 4 rows use a different id for the text, so nameView is looked up again, and
				// the check box takes taps instead of the name.
				nameView = (IranSansTextView) view.findViewById(R.id.item_genre_list_genre_name);
				checkBox = (CheckBox) view.findViewById(R.id.item_genre_list_genre_checkBox);

				checkBox.setOnClickListener(this);
			} else nameView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The clicked view is passed on so one listener can tell a remove tap from a name tap
			// in mode 1; in mode 4 the check box has already toggled by the time this runs.
			if (listener != null) listener.onGenreClick(genres.get(getAdapterPosition()), view, getAdapterPosition());
		}
	}

	public interface GenreClickListener {
		void onGenreClick(Genre genre, View view, int position);
	}
}
