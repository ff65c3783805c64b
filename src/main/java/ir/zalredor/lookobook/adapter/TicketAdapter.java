/*
 * Shows a ticket conversation with two row layouts, sent and received, chosen by each Ticket's
 * sender flag. getItemViewType maps the flag to a view type. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts to the matching holder to fill in the text and time.
 * addTicket puts new tickets at the top of the list.
 */
package ir.zalredor.lookobook.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.model.Ticket;
import ir.zalredor.lookobook.widgets.IranSansTextView;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The values 0 and 1 are internal view-type keys, kept separate from the sender flag values
     * they are derived from.
     */
    private final int VIEW_TYPE_SENT = 0;
    private final int VIEW_TYPE_RECEIVED = 1;

    private List<Ticket> tickets;

    public void addTicket(Ticket ticket) {
        // The ticket goes to index 0 and notifyItemInserted(0) reports just that slot, so existing
        // rows shift down without a full rebind. setTickets must have been called first, and the
        // list must accept adds.
        this.tickets.add(0, ticket);
        this.notifyItemInserted(0);
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets = tickets;
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only a flag of 0 gives a received row; any other value, such as 1 or 2, gives a sent
        // row.
        switch (tickets.get(position).getIs_sender()) {
            case 0:
                return VIEW_TYPE_RECEIVED;
            default:
                return VIEW_TYPE_SENT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Ticket ticket = tickets.get(position);
        // The holder's class follows from the same getItemViewType used to create it, which is
        // what makes each cast match.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_SENT:
                SentTicketViewHolder sentHolder = (SentTicketViewHolder) holder;
                sentHolder.textView.setText(ticket.getText());
                sentHolder.timeView.setText(ticket.getCreated_at());
                break;
            case VIEW_TYPE_RECEIVED:
                ReceivedTicketViewHolder receivedHolder = (ReceivedTicketViewHolder) holder;
                receivedHolder.textView.setText(ticket.getText());
                receivedHolder.timeView.setText(ticket.getCreated_at());
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_SENT:
                return new SentTicketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sent_ticket, parent, false));
            case VIEW_TYPE_RECEIVED:
                return new ReceivedTicketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_received_ticket, parent, false));
            // Unreachable with the two types getItemViewType returns; it falls back to the sent
            // layout.
            default:
                return new SentTicketViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sent_ticket, parent, false));
        }
    }

    private class SentTicketViewHolder extends RecyclerView.ViewHolder {
        IranSansTextView textView, timeView;

        SentTicketViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            textView = (IranSansTextView) view.findViewById(R.id.item_sent_ticket_txt_text);
            timeView = (IranSansTextView) view.findViewById(R.id.item_sent_ticket_txt_time);
        }
    }

    private class ReceivedTicketViewHolder extends RecyclerView.ViewHolder {

        IranSansTextView textView, timeView;

        ReceivedTicketViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View view) {
            textView = (IranSansTextView) view.findViewById(R.id.item_received_ticket_txt_text);
            timeView = (IranSansTextView) view.findViewById(R.id.item_received_ticket_txt_time);
        }
    }
}
