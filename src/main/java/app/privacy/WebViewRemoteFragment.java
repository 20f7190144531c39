/*
 * Shows HTML passed in the content_text argument in a WebView. onCreateView reads the argument and
 * sets up the view with JavaScript, pinch zoom without on-screen controls, and dark rendering that
 * follows night mode. It then loads the HTML as base64 data. WebViewBackKeyListener uses the
 * webView field to move back through the history before leaving the fragment.
 */
package app.privacy;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.samsung.klmsagent.R;

import java.nio.charset.StandardCharsets;

public class WebViewRemoteFragment extends Fragment {
    // Statics
    public static final int DEFAULT_MODE = 0;

    // Fields
    public String contentText = "";
    /**
     * Set in onCreateView; the back key listener reads it, so it stays null until the view exists.
     */
    public WebView webView;
    public View rootView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.e("ENTM:WebViewRemoteFragment", "onCreate() - getActivity() may be null.");
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ENTM:WebViewRemoteFragment", "onCreateView (" + this.toString() + ") (activity=" + this.getActivity() + ")");
        this.rootView = inflater.inflate(R.layout.pp_webview, container, false);
        ((ViewGroup) this.rootView.findViewById(R.id.webview_progressbar_layout)).setVisibility(View.GONE);
        this.webView = (WebView) this.rootView.findViewById(R.id.webview_container);
        this.webView.setOnKeyListener(new WebViewBackKeyListener(this));
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            // A missing key gives an empty string, which loads a blank page.
            this.contentText = arguments.getString("content_text", "");
        } else {
            Log.e("ENTM:WebViewRemoteFragment", "missing bundle - webview closed");
            this.getActivity().onBackPressed();
        }

        WebSettings settings = this.webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        boolean nightMode;
        // 48 masks the night bits of uiMode and 32 means night mode is on, so dark rendering
        // follows the system theme.
        if ((this.getResources().getConfiguration().uiMode & 48) == 32) {
            nightMode = true;
        } else {
            nightMode = false;
        }

        settings.setAlgorithmicDarkeningAllowed(nightMode);
        // Base64 encoding keeps characters such as '#' and '%' in the HTML from being misread by
        // loadData.
        this.webView.loadData(Base64.encodeToString(this.contentText.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        return this.rootView;
    }
}
