/*
 * Lists People in a RecyclerView with a single action button whose label, background and text
 * color come from the person's status. Rows are filled from the people list, which setPeople
 * replaces and addPeople extends. When a button is tapped, onClick reads the same status again to
 * choose which listener callback to call. updateStatus writes a new status into the list and
 * refreshes every row, so the button appearance and the routing of the next tap change together.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.App;
import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.People;
import ir.zalredor.lookobook.widgets.IranSansButton;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.ArrayList;
import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter {

    /**
     * Shared by binding, clicking and updateStatus; all three index it by adapter position or by
     * equality.
     */
    private List<People> people;
    private OnPeopleActionListener listener;

    public interface OnPeopleActionListener {
        void onPeopleClick(People person);
        void onAddFriend(People person);
        void onCancelRequest(People person);
        void onRemoveFriend(People person);
    }

    public void setOnPeopleActionListener(OnPeopleActionListener listener) {
        this.listener = listener;
    }

    public void setPeople(List<People> people) {
        this.people = people;
    }

    /**
     * Creates an empty list the first time, so it can be called before setPeople. It only appends
     * to the list and sends no notify, so the caller must refresh the view.
     */
    public void addPeople(List<People> people) {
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
        bindPeople((PeopleViewHolder) holder, position);
    }

    /**
     * Each status branch sets the label, background and text color together, because recycled
     * holders keep the previous row's style. For example, a status 2 row reused for a status 0 row
     * goes from the outline background with accent text back to the filled background with white
     * text. A status other than 0, 1 or 2 leaves the button exactly as the last bound row had it
     * and still loads the avatar.
     */
    public void bindPeople(PeopleViewHolder holder, int position) {
        People person = people.get(position);
        holder.nameView.setText(person.getName());
        holder.usernameView.setText("@" + person.getUsername());
        if (person.getStatus() == 0) {
            holder.friendButton.setText("افزودن به دوستان");
            holder.friendButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            // The color is resolved through the application instance's context, not the holder's
            // context.
            holder.friendButton.setTextColor(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.white));
            Glide.with(holder.avatarView.getContext()).load(person.getPic_url()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
        } else if (person.getStatus() == 1) {
            holder.friendButton.setText("حذف درخواست");
            holder.friendButton.setBackgroundResource(R.drawable.btn_accent_rounded);
            holder.friendButton.setTextColor(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.white));
            Glide.with(holder.avatarView.getContext()).load(person.getPic_url()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
        } else if (person.getStatus() == 2) {
            holder.friendButton.setText("حذف دوستی");
            holder.friendButton.setBackgroundResource(R.drawable.btn_accent_rounded_outline);
            holder.friendButton.setTextColor(ContextCompat.getColor(App.getInstance().getApplicationContext(), R.color.colorAccent));
            Glide.with(holder.avatarView.getContext()).load(person.getPic_url()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
        } else {
            Glide.with(holder.avatarView.getContext()).load(person.getPic_url()).placeholder(R.drawable.user_placeholder).override(128, 128).centerCrop().into(holder.avatarView);
        }
    }

    /**
     * indexOf finds the first element equal to person under People.equals, and the status is set
     * on that stored element, which may be a different object from the argument.
     * notifyDataSetChanged then rebinds all rows, so the button updates.
     */
    public void updateStatus(People person, int status) {
        int index = people.indexOf(person);
        people.get(index).setStatus(status);
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public PeopleViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_people, parent, false);
        return new PeopleViewHolder(view);
    }

    class PeopleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        IranSansTextView nameView, usernameView;
        CircularImageView avatarView;
        IranSansButton friendButton;

        PeopleViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            nameView = (IranSansTextView) view.findViewById(R.id.item_people_txt_name);
            usernameView = (IranSansTextView) view.findViewById(R.id.item_people_txt_username);
            avatarView = (CircularImageView) view.findViewById(R.id.item_people_img_user);
            friendButton = (IranSansButton) view.findViewById(R.id.item_people_btn_friend);
            // The button and the root both send clicks here, and the view id tells them apart.
            friendButton.setOnClickListener(this);
            view.findViewById(R.id.item_people_root).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_people_root:
                    if (listener != null) {
                        listener.onPeopleClick(people.get(getAdapterPosition()));
                    }
                    break;
                // The status is read when the tap happens: 0 calls onAddFriend, 1 calls
                // onCancelRequest and 2 calls onRemoveFriend. Any other value calls nothing, even
                // when a listener is set.
                case R.id.item_people_btn_friend:
                    if (listener != null) {
                        People person = people.get(getAdapterPosition());
                        if (person.getStatus() == 0) {
                            listener.onAddFriend(person);
                        } else if (person.getStatus() == 1) {
                            listener.onCancelRequest(person);
                        } else if (person.getStatus() == 2) {
                            listener.onRemoveFriend(person);
                        }
                    }
                    break;
            }
        }
    }
}
