/*
 * Shows photos as grid cells loaded by Glide and reports a tapped cell's Photo to a listener.
 * setPhotos installs the list and addPhotos appends more items to that same list. The adapter
 * renders whatever the list holds when each cell is bound.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Photo;
import ir.zalredor.lookobook.utils.AppUtils;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.PhotoViewHolder> {
	private List<Photo> photos;
	private PhotoClickListener listener;

	public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
		return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false));
	}

	public void bindPhotoViewHolder(PhotoViewHolder holder, int position) {
		Photo photo = photos.get(position);

		// Decodes at 300 by 200 pixels with center crop; post_placeholder shows until the image
		// loads.
		Glide.with(holder.imageView.getContext())
			.load(photo.getPic())
			.placeholder(R.drawable.post_placeholder)
			.override(300, 200)
			.centerCrop()
			.into(holder.imageView);
	}

	public void setOnPhotoClickListener(PhotoClickListener listener) {
		this.listener = listener;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	/**
	 * Appends into the list given to setPhotos, so that list must already be set and must accept
	 * additions. No notify call is made here, so the caller reports the new range.
	 */
	public void addPhotos(List<Photo> photos) {
		this.photos.addAll(photos);
	}

	public int getItemCount() {
		return photos.size();
	}

	public void onBindViewHolder(PhotoViewHolder holder, int position) {
		bindPhotoViewHolder(holder, position);
	}

	public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createPhotoViewHolder(parent, viewType);
	}

	class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ImageView imageView;

		PhotoViewHolder(View view) {
			super(view);

			bindViews(view);
		}

		private void bindViews(View view) {
			imageView = (ImageView) view.findViewById(R.id.item_gallery);
			// The ratio is applied once, when the holder is created, and recycled holders keep it.
			AppUtils.applyAspectRatio(imageView, 1, 1);
			view.findViewById(R.id.item_gallery).setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.item_gallery:
					// getAdapterPosition gives the cell's current index, so the Photo passed on is
					// the one bound to this holder.
					if (listener != null) listener.onPhotoClick(photos.get(getAdapterPosition()));
					break;
			}
		}
	}

	public interface PhotoClickListener {
		void onPhotoClick(Photo photo);
	}
}
