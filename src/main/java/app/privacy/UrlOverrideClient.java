/*
 * Keeps navigation inside the web view: for either type, every URL is loaded into the same
 * WebView, and returning true tells the platform the load was handled here.
 */
package app.privacy;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {
    public final int type;

    public UrlOverrideClient(int type) {
        this.type = type;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        switch (this.type) {
            case 0:
                webView.loadUrl(url);
                return true;
            default:
                webView.loadUrl(url);
                return true;
        }
    }
}
