/*
 * Shows Review items in a RecyclerView: reviewer name, time, text, rating bar and avatar. Unlike
 * the setter-based adapters, the list is given to the constructor and then used for counting,
 * binding and clicks. Holders find their views once and bind each position, and a tap on the
 * reviewer's name or avatar sends that Review to the optional listener.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Review;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class ReviewAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference from the constructor and never replaced; the caller must notify after
     * changing it.
     */
    private List<Review> reviews;
    private OnReviewClickListener listener;

    public interface OnReviewClickListener {
        void onReviewClick(Review review);
    }

    public void setOnReviewClickListener(OnReviewClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list must not be null, because getItemCount calls size on it directly.
     */
    public ReviewAdapter(List<Review> reviews) {
        this.reviews = reviews;
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReview((ReviewViewHolder) holder, position);
    }

    /**
     * Every view is rewritten on each bind, which reused holders need. The created_at value is
     * shown as returned, with no formatting. The avatar is decoded at 128x128, center-cropped,
     * behind the user placeholder.
     */
    public void bindReview(ReviewViewHolder holder, int position) {
        Review review = reviews.get(position);
        holder.nameView.setText(review.getName());
        holder.timeView.setText(review.getCreated_at());
        holder.textView.setText(review.getText());
        holder.ratingBar.setRating(review.getRate());
        Glide.with(holder.avatarView.getContext()).load(review.getUser_pic()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public ReviewViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false);
        return new ReviewViewHolder(view);
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameView, timeView, textView;
        CircularImageView avatarView;
        MaterialRatingBar ratingBar;

        ReviewViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            nameView = (IranSansTextView) view.findViewById(R.id.item_review_txt_name);
            timeView = (IranSansTextView) view.findViewById(R.id.item_review_txt_time);
            textView = (IranSansTextView) view.findViewById(R.id.item_review_txt_text);
            avatarView = (CircularImageView) view.findViewById(R.id.item_review_img_user);
            ratingBar = (MaterialRatingBar) view.findViewById(R.id.item_review_rate);
            // Only the name and the avatar are clickable; the review text and the rating do not
            // report taps.
            nameView.setOnClickListener(this);
            avatarView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Both ids fall into one case, so a tap on either view gives the same callback with
            // the Review at the current position.
            switch (view.getId()) {
                case R.id.item_review_img_user:
                case R.id.item_review_txt_name:
                    if (listener != null) {
                        listener.onReviewClick(reviews.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }
}
