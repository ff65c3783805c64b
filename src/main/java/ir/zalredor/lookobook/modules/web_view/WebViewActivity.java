/*
 * Shows a web page inside the app for links on the book site and passes every other link to
 * another app. onCreate reads the URL and title extras. A mailto link goes to a send intent, a tel
 * link to the dialer, and any other link off the book site to a viewer app, and the screen closes
 * in each of those cases. Only an http or https book-site URL is loaded into the WebView, whose
 * client is given this activity. The back key, back press and Up all step back through the
 * WebView's history before closing the screen.
 */
package ir.zalredor.lookobook.modules.web_view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.Locale;

import ir.zalredor.lookobook.R;
import ir.zalredor.lookobook.utils.UrlWebViewClient;
import ir.zalredor.lookobook.widgets.CircularProgressDialog;
import ir.zalredor.lookobook.widgets.IranSansTextView;

@SuppressLint("NewApi")
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private IranSansTextView titleView;

    private String url, title;
    private CircularProgressDialog loadingDialog;

    /**
     * Public so it can be called from outside this class. onCreate must have run first, because
     * titleView, title and loadingDialog are all set there. If the NOVEL_TITLE extra was absent,
     * the title is null.
     */
    public void applyTitle() {
        titleView.setText(title);
        loadingDialog.dismiss();
    }

    private static boolean isBookSiteUrl(String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null)
            return false;
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
            return false;
        // Locale.US keeps the lowercasing the same whatever the device language is, so the host
        // comparison gives the same result everywhere.
        host = host.toLowerCase(Locale.US);
        return host.equals("books.example") || host.endsWith(".books.example");
    }

    @Override
    public void onBackPressed() {
        // Pages seen in this WebView are walked back first; the screen closes only when there is
        // no history left.
        if (webView.canGoBack())
            webView.goBack();
        else
            finish();
    }

    @Override
    public void onClick(View view) {
        // Only the header's back text is handled here; clicks from any other view fall through and
        // are ignored.
        switch (view.getId()) {
            case R.id.web_view_txt_back:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.web_view_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);

                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        }

        // The dialog stays up until applyTitle, onPause or a failed hand-off dismisses it.
        loadingDialog = new CircularProgressDialog(this);
        loadingDialog.show();

        findViewById(R.id.web_view_txt_back).setOnClickListener(this);
        titleView = (IranSansTextView) findViewById(R.id.web_view_txt_title);

        webView = (WebView) findViewById(R.id.webview_mainWebView);
        webView.setWebViewClient(new UrlWebViewClient(this));
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Callers must start this screen with extras, because getExtras() returns null when there
        // are none. The type 10 notification passes WEB_DIALOG_URL; NOVEL_TITLE may be absent,
        // which leaves title null.
        url = getIntent().getExtras().getString("WEB_DIALOG_URL");
        title = getIntent().getExtras().getString("NOVEL_TITLE");

        // open mail, phone and external links in other apps
        if (url != null)
            try {
                // MailTo pulls out the address, which becomes the EXTRA_EMAIL recipient of a
                // plain-text send intent; the screen then closes.
                if(url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    startActivity(i);
                    finish();
                }
                else if(url.startsWith("tel:")) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(callIntent);
                    finish();
                }
                else if(!isBookSiteUrl(url)) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    finish();
                }
            } catch (Exception e) {
                // a link that no app can take closes the screen
                loadingDialog.dismiss();
                finish();
            }
        else
            finish();

        // The check is repeated because finish() does not stop onCreate from running on; without
        // it, a link already handed to another app would also load here.
        if (url != null && isBookSiteUrl(url))
            webView.loadUrl(url);
        // A colour value of 0 is fully transparent, so the layout behind the WebView shows
        // through.
        webView.setBackgroundColor(0);
        // Returning true consumes every long press, so the WebView's default long-press behaviour
        // never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Applies the same history rule as onBackPressed at the key level. Returning true stops
        // the activity's default back handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed so that it also steps back through the web
                // history.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the dialog when the screen leaves the foreground, for example when a hand-off
        // opens another app.
        loadingDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
