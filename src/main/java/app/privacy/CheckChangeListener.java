/*
 * Reacts to check changes on the consent screen of ChinesePrivacyPolicyFragment, with the int type
 * picking the behaviour. Type 0 sits on each consent box and sets the "all" box to whether every
 * box in checkBoxes is checked. Any other type sits on the "all" box and copies its state onto the
 * continue button. Together they make checking the last consent box enable continue, and
 * unchecking any box disable it.
 */
package app.privacy;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Iterator;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final ChinesePrivacyPolicyFragment policyFragment;

    public CheckChangeListener(ChinesePrivacyPolicyFragment policyFragment, int type) {
        this.type = type;
        this.policyFragment = policyFragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ChinesePrivacyPolicyFragment fragment = this.policyFragment;
        switch (this.type) {
            case 0: {
                compoundButton.setChecked(isChecked);
                CompoundButton allCheckBox = fragment.allCheckBox;
                // The "all" box follows whether every consent box is checked
                Iterator<CheckBox> iterator = fragment.checkBoxes.values().iterator();
                // An empty map leaves allChecked true, since the loop ends on the first hasNext
                // check.
                boolean allChecked;
                while (true) {
                    if (!iterator.hasNext()) {
                        allChecked = true;
                        break;
                    }
                    if (!iterator.next().isChecked()) {
                        allChecked = false;
                        break;
                    }
                }
                allCheckBox.setChecked(allChecked);
                break;
            }
            default:
                fragment.continueButton.setEnabled(isChecked);
                break;
        }
    }
}
