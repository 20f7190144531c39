/*
 * Handles taps on links set through PrivacyPolicyUtils.setLinkedHtmlText, with type choosing what
 * the tap opens and which fragment class is expected. Type 0 opens the default policy text of a
 * ChinesePrivacyPolicyFragment. Type 1 shows the app info HTML of a ThirdPartyFragment in a
 * WebViewRemoteFragment. Any other type hands the tapped URL to an app that can view it. The
 * fragment passed in must match the type, or the cast throws ClassCastException.
 */
package app.privacy;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.license.UrlCallback;

public final class LinkCallback implements UrlCallback {
    public final Fragment fragment;
    public final int type;

    public LinkCallback(Fragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onUrlSelected(String url) {
        Fragment fragment = this.fragment;
        switch (this.type) {
            case 0:
                ((ChinesePrivacyPolicyFragment) fragment).showPolicyFragment("knoxpp");
                break;
            case 1: {
                ThirdPartyFragment thirdPartyFragment = (ThirdPartyFragment) fragment;
                Log.d("ENTM:ChineseThirdPartyFragment", "clicked in link xborder");
                Log.d("ENTM:ChineseThirdPartyFragment", "showThirdPartyDetails()");
                Bundle bundle = new Bundle();
                // Reads the activity field that ThirdPartyFragment sets in onCreateView.
                bundle.putString("content_text", (String) thirdPartyFragment.activity.parsedFields.appinfoHtml);
                thirdPartyFragment.activity.showFragment(new WebViewRemoteFragment(), "ENTM:WebViewRemoteFragment", bundle);
                break;
            }
            default: {
                Fragment detailsFragment = (PrivacyPolicyDetailsFragment) fragment;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                detailsFragment.startActivity(intent);
                break;
            }
        }
    }
}
