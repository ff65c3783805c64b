/*
 * Shows suggested People in a RecyclerView as a name, an "@"-prefixed username and an avatar. The
 * list comes either from the constructor or from addSuggestions, which creates it when absent, so
 * loading can continue page by page. A tap on the row root sends the People item at the holder's
 * current position to the optional listener.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter {

    /**
     * Stays null after the no-argument constructor until addSuggestions is called, and
     * getItemCount needs it to be set.
     */
    private List<People> people;
    private OnSuggestionClickListener listener;

    public interface OnSuggestionClickListener {
        void onSuggestionClick(People person);
    }

    public void setOnSuggestionClickListener(OnSuggestionClickListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves people unset; addSuggestions must run before the adapter is attached.
     */
    public SuggestionAdapter() {
    }

    public SuggestionAdapter(List<People> people) {
        this.people = people;
    }

    /**
     * Creates the list on first use and otherwise appends to the existing one, even when that list
     * came from the constructor and belongs to the caller. It sends no notify, so new items appear
     * only after the caller refreshes.
     */
    public void addSuggestions(List<People> people) {
        if (this.people == null) {
            this.people = new ArrayList<>();
        }
        this.people.addAll(people);
    }


    @Override
    public int getItemCount() {
        return people.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSuggestion((SuggestionViewHolder) holder, position);
    }

    /**
     * Overwrites the name, the username and the avatar on every bind. The avatar is decoded at
     * 128x128, center-cropped, with the user placeholder shown until loaded.
     */
    public void bindSuggestion(SuggestionViewHolder holder, int position) {
        People person = people.get(position);
        holder.nameView.setText(person.getName());
        holder.usernameView.setText("@" + person.getUsername());
        Glide.with(holder.avatarView.getContext()).load(person.getPic_url()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public SuggestionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion, parent, false);
        return new SuggestionViewHolder(view);
    }

    class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        IranSansTextView nameView, usernameView;
        CircularImageView avatarView;

        SuggestionViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            nameView = (IranSansTextView) view.findViewById(R.id.item_suggestion_txt_name);
            usernameView = (IranSansTextView) view.findViewById(R.id.item_suggestion_txt_username);
            avatarView = (CircularImageView) view.findViewById(R.id.item_suggestion_img_user);
            // The root is the only click target, so the whole row works as a single tap area.
            view.findViewById(R.id.item_suggestion_root).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The item is looked up by getAdapterPosition at tap time, so it matches the row's
            // position at that moment.
            switch (view.getId()) {
                case R.id.item_suggestion_root:
                    if (listener != null) {
                        listener.onSuggestionClick(people.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }
}
