/*
 * Shows the title and message of a general notification, taken from the launching intent, with two
 * buttons: one closes the screen, the other opens MainActivity and then closes it. onCreate clears
 * the pending notification, reads the TITLE and MESSAGE extras into fields, finds the views and
 * only then binds the text, so bindContent must run after initViews.
 */
package ir.zalredor.lookobook.modules.general_notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.database.DatabaseHelper;
import ir.zalredor.lookobook.modules.main.MainActivity;
import ir.zalredor.lookobook.widgets.IranSansTextView;

public class GeneralNotificationActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Filled from intent extras in onCreate. getStringExtra returns null when the extra is absent.
     */
    private String title;
    private String message;

    private IranSansTextView titleView;
    private IranSansTextView messageView;

    private void initViews() {
        // find views
        titleView = (IranSansTextView) findViewById(R.id.general_message_txt_title);
        messageView = (IranSansTextView) findViewById(R.id.general_message_txt_message);

        // add click listener to views
        findViewById(R.id.general_message_btn_exit).setOnClickListener(this);
        findViewById(R.id.general_message_btn_open_app).setOnClickListener(this);
    }

    private void bindContent() {
        titleView.setText(title);
        messageView.setText(message);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Exit button
            case R.id.general_message_btn_exit:
                finish();
                break;

            // Open app button
            case R.id.general_message_btn_open_app:
                startActivity(new Intent(this, MainActivity.class));
                // The screen finishes after starting MainActivity, so Back does not return to this
                // message.
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_notification);

        //Clear notifications
        NotificationManagerCompat.from(this).cancel(0);
        // The value 0 goes both to the notification manager and to the database helper, clearing
        // this notification in both places.
        DatabaseHelper.getInstance(this).deleteNotifications(0);

        Intent intent = getIntent();
        title = intent.getStringExtra("TITLE");
        message = intent.getStringExtra("MESSAGE");

        initViews();
        bindContent();
    }
}
