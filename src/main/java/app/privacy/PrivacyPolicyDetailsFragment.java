/*
 * Shows the full policy text and sets the action bar title for it. The title and the body both
 * come from the stored eula_text when it is non-empty, with tags pulled out by PrivacyPolicyUtils.
 * Otherwise they are chosen by region: the multi-part text from getGdprText, the Korean text or
 * the two-part global text. Plain resource text has its newlines turned into break tags before it
 * is set as linked HTML, and its links open through LinkCallback type 2.
 */
package app.privacy;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.klmsagent.R;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;

import privacy.policy.util.PrivacyPolicyUtils;

import common.ConstantsUtil;

public class PrivacyPolicyDetailsFragment extends Fragment {
    // Statics
    public static final int DEFAULT_MODE = 0;

    /**
     * The platform uses this no-argument constructor to recreate the fragment when its state is
     * restored.
     */
    public PrivacyPolicyDetailsFragment() {
    }

    /**
     * Joins the sixteen comment strings in order, with a newline between each and none after the
     * last; onCreateView later turns those newlines into break tags.
     */
    public final String getGdprText() {
        String text = getResources().getString(R.string.eula_gdpr_comment_1);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_2);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_3);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_4);

        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_5);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_6);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_7);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_8);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_9);

        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_10);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_11);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_12);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_13);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_14);

        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_15);
        text = ConstantsUtil.concat(text, "\n") + getResources().getString(R.string.eula_gdpr_comment_16);
        return text;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing is changed when the activity has no action bar.
        ActionBar actionBar = this.getActivity().getActionBar();
        if (actionBar != null) {
            // PrivacyPolicyFragment hides the action bar in onResume, so it is shown again here.
            actionBar.show();
            final KlmsDataStore instance = KlmsDataStore.getInstance();
            String string = ((SharedPreferences) instance.storage).getString("eula_text", null);
            if (!TextUtils.isEmpty(string)) {
                // Uses the content of the title tag, with the default title passed as the fallback
                // argument.
                actionBar.setTitle(PrivacyPolicyUtils.extractTagContent(string, "title", this.getString(R.string.eula_title)));
            } else if (DeviceInfoCollector.requiresPrivacyPolicy()) {
                actionBar.setTitle(this.getString(R.string.eula_title));
            } else if (DeviceInfoCollector.isKorea()) {
                actionBar.setTitle(this.getString(R.string.eula_title_kr));
            } else {
                actionBar.setTitle(this.getString(R.string.eula_title));
            }
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.privacy_policy_details_fragment, container, false);
        TextView policyText = (TextView) rootView.findViewById(R.id.pp_text);
        String text = ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("eula_text", null);
        if (TextUtils.isEmpty(text)) {
            if (DeviceInfoCollector.requiresPrivacyPolicy()) {
                text = getGdprText();
            } else if (DeviceInfoCollector.isKorea()) {
                text = getString(R.string.eula_comment_kr);
            } else {
                text = this.getString(R.string.eula_comment_1) + "\n" + getString(R.string.eula_comment_2);
            }

            // Resource text is plain, so each newline becomes a break tag to keep its lines once
            // rendered as HTML; the global case, for example, renders comment_1, a break, then
            // comment_2.
            text = text.replace("\n", "<br />");
        } else {
            String fallbackText;
            if (DeviceInfoCollector.requiresPrivacyPolicy()) {
                fallbackText = getGdprText();
            } else {
                fallbackText = getString(R.string.eula_comment_1);
            }

            // Takes the body tag content of the stored text, with region-specific plain text
            // passed as the fallback.
            text = PrivacyPolicyUtils.extractTagContent(text, "body", fallbackText);
            // A result equal to the fallback is treated as plain text and gets break tags, whereas
            // newlines in extracted HTML are removed.
            if (text.equals(fallbackText)) {
                text = text.replace("\n", "<br />");
            } else {
                text = text.replace("\n", "");
            }
        }

        // Type 2 makes a link tap open its URL in a viewing app.
        PrivacyPolicyUtils.setLinkedHtmlText(policyText, text, new LinkCallback(this, 2));
        return rootView;
    }

    /**
     * The mode argument is not stored, so this builds the same fragment as the no-argument
     * constructor.
     */
    public PrivacyPolicyDetailsFragment(int mode) {
    }
}
