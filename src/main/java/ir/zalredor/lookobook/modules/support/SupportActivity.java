/*
 * Shows the support ticket thread and lets the user add to it. When the screen opens, onCreate
 * clears the type-9 system notification and its stored rows, builds the views so the adapter
 * exists, then starts LoadTicketsTask to fill the list from the server. A new message is added to
 * the list at once and then sent by SendTicketTask. Both tasks create their ApiClient2 and a
 * BasePresenter in onPreExecute and start a fresh task on retry. The text to send travels through
 * the ticketText field rather than through a task parameter.
 */
package ir.zalredor.lookobook.modules.support;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.adapter.TicketAdapter;
import ir.zalredor.lookobook.api.ApiClient2;
import ir.zalredor.lookobook.api.BasePresenter;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.model.Ticket;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansEditText;

/**
 * Support tickets as a conversation: the user's tickets and the replies, newest first at the
 * bottom of a reversed list, and a field to send a new one. Opened from the drawer and from a
 * type-9 push.
 */
public class SupportActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView ticketList;
    private IranSansEditText inputField;
    private TicketAdapter ticketAdapter;

    /**
     * Set on send and read by SendTicketTask, also on retry.
     */
    private String ticketText;

    /**
     * Must run before LoadTicketsTask starts, because that task's onPostExecute fills
     * ticketAdapter and rebinds ticketList.
     */
    private void initViews() {
        ticketList = (RecyclerView) findViewById(R.id.support_rcv_tickets);
        inputField = (IranSansEditText) findViewById(R.id.support_edt_text);

        // Starts empty, so a ticket can be added before the load has finished.
        ticketAdapter = new TicketAdapter();
        ticketAdapter.setTickets(new ArrayList<Ticket>());

        // Reversed, so index 0 (the newest) sits at the bottom.
        ticketList.setHasFixedSize(true);
        ticketList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true));
        ticketList.setAdapter(ticketAdapter);

        findViewById(R.id.support_txt_back).setOnClickListener(this);
        findViewById(R.id.support_btn_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.support_txt_back:
                finish();
                break;

            case R.id.support_btn_send:
                // Blank or whitespace-only input is ignored. trim is used only for this check, so
                // the text is sent as typed, spaces included.
                if (inputField.getText().toString().trim().length() > 0) {
                    ticketText = inputField.getText().toString();

                    Ticket ticket = new Ticket();
                    ticket.setText(ticketText);
                    // is_sender 1 marks the row as the user's own. created_at gets a fixed label
                    // instead of a server time.
                    ticket.setIs_sender(1);
                    ticket.setCreated_at("هم اکنون");
                    ticketAdapter.addTicket(ticket);
                    // Position 0 is the bottom of the reversed list, which is where the newest row
                    // is shown.
                    ticketList.scrollToPosition(0);

                    // ticketText has already copied the input, so the task can clear the field in
                    // its onPreExecute.
                    new SendTicketTask().execute();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        // dismiss the support notification and its stored rows
        NotificationManagerCompat.from(this).cancel(9);
        DatabaseHelper.getInstance(this).deleteNotifications(9);

        initViews();

        new LoadTicketsTask().execute();
    }

    private class LoadTicketsTask extends AsyncTask<Object, Object, List<Ticket>> {

        private CircularProgressDialog loadingDialog;
        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new CircularProgressDialog(SupportActivity.this);
            loadingDialog.show();
            api = new ApiClient2();
            new BasePresenter(api, SupportActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    loadingDialog.dismiss();
                    return true;
                }

                @Override
                public void retry() {
                    new LoadTicketsTask().execute();
                }

                @Override
                public void exit() {
                    // exit closes the screen, because the thread cannot be shown without the load.
                    SupportActivity.this.finish();
                }
            };
        }

        @Override
        protected List<Ticket> doInBackground(Object[] objects) {
            return api.fetchTickets();
        }

        @Override
        protected void onPostExecute(List<Ticket> tickets) {
            super.onPostExecute(tickets);
            // Replaces the list with the server's tickets. Setting the same adapter again makes
            // the RecyclerView rebind every row.
            ticketAdapter.setTickets(tickets);
            ticketList.setAdapter(ticketAdapter);
            loadingDialog.dismiss();
        }
    }

    /**
     * Has no progress dialog: the message is already in the list, so sending does not block the
     * screen.
     */
    private class SendTicketTask extends AsyncTask<Object, Object, String> {

        private ApiClient2 api;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the input on the main thread when sending starts. A retry clears it again,
            // and the text is still held in ticketText.
            inputField.setText(null);
            api = new ApiClient2();
            new BasePresenter(api, SupportActivity.this, this) {
                @Override
                public boolean shouldHandleError(int code) {
                    return true;
                }

                @Override
                public void retry() {
                    new SendTicketTask().execute();
                }

                @Override
                public void exit() {
                    SupportActivity.this.finish();
                }
            };
        }

        @Override
        protected String doInBackground(Object[] objects) {
            return api.sendTicket(ticketText);
        }
    }
}
