/*
 * Dispatches button clicks on the policy screens by type. Type 0 is the continue button of
 * ChinesePrivacyPolicyFragment and opens ThirdPartyFragment, and type 1 is that fragment's "all"
 * box. Any other type is the confirm button of PrivacyPolicyFragment, which reports agreement to
 * the activity. The fragment must be of the class its type expects, and its activity must be a
 * PrivacyPolicyActivity.
 */
package app.privacy;

import android.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

public final class PolicyClickListener implements View.OnClickListener {
    public final Fragment fragment;
    public final int type;

    public PolicyClickListener(Fragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int type = this.type;
        Fragment fragment = this.fragment;
        switch (type) {
            case 0: {
                ChinesePrivacyPolicyFragment policyFragment = (ChinesePrivacyPolicyFragment) fragment;
                Log.d("ENTM:ChinesePrivacyPolicyFragment", "showThirdPartyFragment()");
                ((PrivacyPolicyActivity) policyFragment.getActivity())
                        .showFragment(new ThirdPartyFragment(0), "ENTM:ChineseThirdPartyFragment", null);
                break;
            }
            case 1: {
                ChinesePrivacyPolicyFragment policyFragment = (ChinesePrivacyPolicyFragment) fragment;
                // The "all" box was clicked: apply its state to every consent box
                CompoundButton button = (CompoundButton) view;
                // The state is read once, before the loop, because each setChecked fires
                // CheckChangeListener type 0, which rewrites the all box during the loop. For
                // example, checking all three boxes sets the all box false after the first and
                // second boxes and true after the third, which then enables continue.
                boolean checked = button.isChecked();
                button.setChecked(checked);
                for (CheckBox box : policyFragment.checkBoxes.values()) {
                    box.setChecked(checked);
                }
                break;
            }
            default:
                ((PrivacyPolicyActivity) ((PrivacyPolicyFragment) fragment).getActivity()).onAgree();
                break;
        }
    }
}
