/*
 * Handles the back key for the web view of WebViewRemoteFragment. On release it steps back through
 * the page history, and once no history is left it passes Back to the activity.
 */
package app.privacy;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public final class WebViewBackKeyListener implements View.OnKeyListener {
    public final WebViewRemoteFragment fragment;

    public WebViewBackKeyListener(WebViewRemoteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        WebViewRemoteFragment fragment = this.fragment;
        boolean handled;
        // Key code 4 is the back key; true is returned for both its down and up events so neither
        // reaches other handlers, while every other key returns false.
        if (keyCode == 4) {
            handled = true;
        } else {
            handled = false;
        }

        // Action 1 is key up, so the step happens once per press; a finishing or destroyed
        // activity only logs.
        if (handled && event.getAction() == 1) {
            Log.d("ENTM:WebViewRemoteFragment", "webview - on back key");
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (fragment.webView.canGoBack()) {
                    fragment.webView.goBack();
                } else {
                    fragment.getActivity().onBackPressed();
                }
            } else {
                Log.w("ENTM:WebViewRemoteFragment", "doBackAction() - getActivity() is finishing");
            }
        }

        return handled;
    }
}
