/*
 * Shows a privacy policy passed in the launching intent inside a web view fragment. onCreate reads
 * the intent extras and stops early without them. Otherwise it registers a back callback and sets
 * the shared layout. Only on a China device launched with the settings privacy policy action does
 * it go further: it stores the policy text in KlmsDataStore, titles the action bar from that text,
 * parses the policy fields against the package names of all activations and hands the parsed text
 * to WebViewRemoteFragment. Any other launch ends after the layout is set, with no fragment shown.
 */
package com.samsung.klmsagent.activities;

import app.privacy.UrlOverrideClient;
import app.privacy.WebViewRemoteFragment;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import com.samsung.klmsagent.R;

import model.PolicyFields;
import view.LayoutConstants;
import view.ViewUtils;

import app.ui.BackPressCallback;
import app.ui.BaseActivity;
import app.ui.DefaultCallback;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseUtils;

import app.license.KlmUtils;

import privacy.policy.util.PrivacyPolicyUtils;

public class KnoxPPDetailsActivity extends BaseActivity {
    /**
     * Intent extras, left null when the activity is started without any.
     */
    public Bundle extras = null;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ENTM:KnoxPPDetailsActivity", "onCreate()");

        LicenseUtils.appContext = getApplicationContext();

        extras = getIntent().getExtras();
        // Without extras the method returns before the back callback or layout are set up, so only
        // the base activity setup has run.
        if (extras == null) {
            Log.e("ENTM:KnoxPPDetailsActivity", "Extra is null. Stop processing.");
            return;
        }

        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackPressCallback(this, 0));
        setContentView(R.layout.privacy_policy_activity);
        // The value itself is not used.
        int defaultValue = LayoutConstants.DEFAULT_VALUE;
        ViewUtils.setCallback(findViewById(R.id.root), new DefaultCallback());

        // The action is null-checked before equals, so an intent with no action falls through
        // instead of throwing.
        if (DeviceInfoCollector.isChina() && getIntent().getAction() != null &&
                getIntent().getAction().equals("com.samsung.klmsagent.SettingsPrivacyPolicyAction")) {
            Log.d("ENTM:KnoxPPDetailsActivity", "openTermsWebView()");
            String ppText = extras.getString("pp_text", "");
            KlmsDataStore.getInstance().setEulaText(ppText);

            String title = PrivacyPolicyUtils.extractTagContent(
                    ppText, "title", getString(R.string.eula_title));
            ActionBar actionBar = getActionBar();
            // If the theme provides no action bar, the title setup is skipped but the fragment is
            // still shown.
            if (actionBar != null) {
                actionBar.show();
                actionBar.setTitle(title);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            PolicyFields fields = PrivacyPolicyUtils.parseChinesePpResponse(
                    extras.getString("pp_fields", ""),
                    KlmUtils.getPackageNamesFromAllActivations());
            Bundle bundle = new Bundle();
            // The fragment receives the parsed eulaText under content_text, not the raw pp_text
            // stored above.
            bundle.putString("content_text", (String) fields.eulaText);

            WebView webView = new WebView(this);
            webView.setWebViewClient(new UrlOverrideClient(1));
            showFragment(new WebViewRemoteFragment(), "ENTM:WebViewRemoteFragment", bundle);
        }
    }
}
