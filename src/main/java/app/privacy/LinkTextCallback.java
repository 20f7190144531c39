/*
 * Handles link taps inside a text view or check box, with type choosing the target. Type 0 belongs
 * to a consent box of ChinesePrivacyPolicyFragment and shows the policy text named by the box's
 * tag. Any other type belongs to PrivacyPolicyFragment and swaps in its details fragment. The
 * fragment and view passed in must match the type, or the casts throw ClassCastException.
 */
package app.privacy;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.license.UrlCallback;

import com.samsung.klmsagent.R;

public final class LinkTextCallback implements UrlCallback {
    public final Fragment fragment;
    public final TextView textView;
    public final int type;

    public LinkTextCallback(Fragment fragment, TextView view, int type) {
        this.type = type;
        this.fragment = fragment;
        this.textView = view;
    }

    @Override
    public final void onUrlSelected(String url) {
        int type = this.type;
        View textView = this.textView;
        Fragment fragment = this.fragment;
        switch (type) {
            case 0: {
                ChinesePrivacyPolicyFragment policyFragment = (ChinesePrivacyPolicyFragment) fragment;
                View checkBox = (CheckBox) textView;
                // Cancels the click pending on the box, so tapping the link does not also toggle
                // the box.
                checkBox.cancelPendingInputEvents();
                Log.d("ENTM:ChinesePrivacyPolicyFragment", "clicked in details link xborder");
                // A view without a tag opens nothing.
                if (checkBox.getTag() != null) {
                    policyFragment.showPolicyFragment(checkBox.getTag().toString());
                }
                break;
            }
            default: {
                PrivacyPolicyFragment policyFragment = (PrivacyPolicyFragment) fragment;
                textView.cancelPendingInputEvents();
                Log.d("ENTM:PrivacyPolicyFragment", "clicked in link xborder");
                FragmentTransaction transaction = policyFragment.getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The details fragment is created on the first tap and reused on later ones.
                if (policyFragment.detailsFragment == null) {
                    policyFragment.detailsFragment = new PrivacyPolicyDetailsFragment(0);
                }
                // Added to the back stack so Back returns to the policy screen, whose onResume
                // hides the action bar again.
                transaction.replace(R.id.root, policyFragment.detailsFragment).addToBackStack(null).commit();
                break;
            }
        }
    }
}
