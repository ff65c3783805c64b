/*
 * Routes link taps inside a WebView. mailto links go to an email send intent, tel links go to the
 * dialer, links containing "lookobook.com" load in the same WebView, and all other links go to an
 * ACTION_VIEW intent. When a page finishes loading, a hosting WebViewActivity is asked to refresh
 * its title.
 */
package ir.zalredor.lookobook.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.zalredor.lookobook.modules.web_view.WebViewActivity;

public class UrlWebViewClient extends WebViewClient {

    private Activity activity;

    public UrlWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The match is by simple class name, not instanceof, so a subclass of WebViewActivity does
        // not get applyTitle.
        if(activity.getClass().getSimpleName().equals(WebViewActivity.class.getSimpleName()))
            ((WebViewActivity) activity).applyTitle();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try{
            if (url.startsWith("mailto:")) {
                MailTo mt= MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                view.getContext().startActivity(i);
                // The page is reloaded after the email app has been launched.
                view.reload();
                return true;
            } else if(url.startsWith("tel:")){
                view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                return true;
            } else if (url.contains("lookobook.com")) {
                view.loadUrl(url);
                return true;
            } else {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            // Every path returns true, so the WebView never loads a link on its own; pages on the
            // site load only through the explicit loadUrl.
            return true;
        }catch (Exception e){
            return true;
        }
    }
}
