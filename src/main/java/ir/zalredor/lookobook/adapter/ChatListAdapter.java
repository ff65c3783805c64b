/*
 * Lists chat threads, each with a name, the last message, an unseen-message badge and an avatar.
 * Row taps and delete taps are reported to an OnChatClickListener. applyNewMessage folds an
 * incoming message into the thread with the matching id and moves that thread to the top. When no
 * thread has that id, it calls the subclass's onChatNotFound and leaves the response to the
 * subclass.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Chat;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public abstract class ChatListAdapter extends RecyclerView.Adapter {

    private List<Chat> chats;
    private OnChatClickListener listener;
    /**
     * Called by applyNewMessage when no chat in the list has the given id; in that case the list
     * is left unchanged.
     */
    public abstract void onChatNotFound();

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override public int getItemCount() {
        return chats.size();
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ChatViewHolder) holder, position);
    }

    public ChatViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ChatViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat, parent, false));
    }

    /**
     * Scans from the top and stops at the first chat with a matching id. Example: with chats [A id
     * 5, B id 7, C id 9], applyNewMessage(9, "hi") gives C the last message "hi" and raises its
     * unseen count by one. The list becomes [C, A, B] and every row is redrawn.
     */
    public void applyNewMessage(int id, String msg) {
        for (int i = 0; i < getItemCount(); i++) {
            Chat chat = chats.get(i);
            if (chat.getId() == id) {
                chat.setLast_msg(msg);
                chat.setUnseen(chat.getUnseen() + 1);
                // Removing the chat and adding it at index 0 moves it to the head of the list
                // while the other chats keep their order.
                int index = chats.indexOf(chat);
                chats.remove(index);
                chats.add(0, chat);
                notifyDataSetChanged();
                // Returning here keeps onChatNotFound from firing once a match has been updated.
                return; } }
        onChatNotFound(); }

    public void bindHolder(ChatViewHolder holder, int position) {
        Chat chat = chats.get(position);
        holder.nameView   .setText(chat.getName());
        holder.lastMsgView.setText(chat.getLast_msg());
        holder.unseenView .setText(String.valueOf(chat.getUnseen()));
        // The badge is hidden when there are zero unseen messages and shown otherwise. It is set
        // on every bind because holders are recycled.
        holder.unseenView.setVisibility(chat.getUnseen() == 0 ? View.GONE : View.VISIBLE);
        Glide.with(holder.avatarView.getContext()).load(chat.getPic_url()).placeholder(R.drawable.user_placeholder)
                .override(128, 128).centerCrop().into(holder.avatarView); }


    class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        IranSansTextView nameView;
        IranSansTextView lastMsgView;
        IranSansTextView unseenView;
        CircularImageView avatarView;

        ChatViewHolder(View view) {
            super(view);
            bindViews(view);
        }

        private void bindViews(View view) {
            nameView    = (IranSansTextView) view.findViewById(R.id.item_chat_txt_name);
            lastMsgView = (IranSansTextView) view.findViewById(R.id.item_chat_txt_last_msg);
            unseenView  = (IranSansTextView) view.findViewById(R.id.item_chat_txt_unseen_msg_count);
            avatarView  =           (CircularImageView) view.findViewById(R.id.item_chat_img_avatar);
            view.findViewById(R.id.item_chat_root).setOnClickListener(this);
            // Both the whole row and its delete control route to the same onClick, which tells
            // them apart by view id.
            view.findViewById(R.id.item_chat_txt_delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.item_chat_root:
                    if (listener != null) {
                        listener.onChatClick(chats.get(getAdapterPosition()));
                    }
                    break;

                case R.id.item_chat_txt_delete:
                    if (listener != null) {
                        listener.onChatDelete(chats.get(getAdapterPosition()));
                    }
                    break;
            }
        }
    }

    public void setOnChatClickListener(OnChatClickListener listener) {
        this.listener = listener;
    }

    public void setChats(List<Chat> chats) {
        this.chats = chats;
    }

    public interface OnChatClickListener {
        void onChatClick (Chat chat);
        void onChatDelete(Chat chat);
    }
}
