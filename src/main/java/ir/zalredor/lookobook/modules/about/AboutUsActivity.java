/*
 * Shows the app's about page in a WebView with a pull-to-refresh spinner, a link that opens an
 * external site and a back button. onCreate must call initViews before setupWebView, because the
 * web client's callback uses refreshLayout, which initViews assigns. The spinner is turned on by
 * hand before loading begins, then turned off and disabled once a page finishes, so the user
 * cannot pull to refresh later. Each link tapped inside the page reloads the same about address,
 * so the WebView never leaves that page.
 */
package ir.zalredor.lookobook.modules.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.zalredor.lookobook.R;

public class AboutUsActivity extends AppCompatActivity
        implements View.OnClickListener {

    private final String aboutUrl = "https://www.app.example/about/";
    private SwipeRefreshLayout refreshLayout;
    private WebView webView;

    private void initViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.about_us_srl);
        webView = (WebView) findViewById(R.id.webview_wv);

        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.black);
        // Turned on by hand so it acts as a loading indicator; no refresh listener is set
        // anywhere.
        refreshLayout.setRefreshing(true);

        findViewById(R.id.about_us_ll_zalredor).setOnClickListener(this);
        findViewById(R.id.about_us_txt_back).setOnClickListener(this);
    }

    private void setupWebView() {
        // JavaScript and automatic window opening are enabled for scripts on the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                refreshLayout.setRefreshing(false);
                // Disabled after the first load finishes, so a pull gesture cannot bring the
                // spinner back.
                refreshLayout.setEnabled(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading
                    (WebView view, WebResourceRequest request) {
                view.loadUrl(aboutUrl);
                return true;
            }

        });

        webView.loadUrl(aboutUrl);
    }

    @Override
    public void onClick(View view) {
        // The switch handles only the two ids that initViews registered; any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.about_us_ll_zalredor:
                // ACTION_VIEW with an http URI hands the address to whatever app on the device
                // opens web links.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://developer.example"));
                startActivity(intent);
                break;
            case R.id.about_us_txt_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        initViews();
        setupWebView();
    }
}
