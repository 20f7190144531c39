/*
 * Shows the short policy notice, with a confirm button and a disclaimer whose link opens the full
 * text. When DeviceInfoCollector.requiresPrivacyPolicy() holds, the button reads continue and the
 * message depends on the country. Otherwise the button reads agree and the global message is
 * shown. The button reports agreement through PolicyClickListener type 2, and the link swaps in
 * the cached detailsFragment through LinkTextCallback type 1.
 */
package app.privacy;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.klmsagent.R;

import app.device.DeviceInfoCollector;

import privacy.policy.util.PrivacyPolicyUtils;

public class PrivacyPolicyFragment extends Fragment {
    // Statics
    public static final int DEFAULT_MODE = 0;

    // Fields
    public PrivacyPolicyDetailsFragment detailsFragment;

    public PrivacyPolicyFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.privacy_policy_fragment, viewGroup, false);
        Button button = (Button) inflate.findViewById(R.id.btn_confirm);
        TextView textView = (TextView) inflate.findViewById(R.id.eula_disclaimer);
        if (DeviceInfoCollector.requiresPrivacyPolicy()) {
            Log.d("ENTM:PrivacyPolicyFragment", "GDPR/KVKK/LGPD - continue");
            button.setText(getString(R.string.text_continue));
        } else {
            Log.d("ENTM:PrivacyPolicyFragment", "Global - agree");
            button.setText(getString(R.string.agree));
        }
        int i;
        button.setOnClickListener(new PolicyClickListener(this, 2));
        if (DeviceInfoCollector.requiresPrivacyPolicy()) {
            String countryIso = DeviceInfoCollector.getCountryIso();
            // The country value is compared case-insensitively with both the code and the name, so
            // TR, tr or Turkey all select the disclaimer text.
            if ("TR".equalsIgnoreCase(countryIso) || "Turkey".equalsIgnoreCase(countryIso)) {
                i = R.string.eula_disclaimer;
            } else {
                i = R.string.eula_privacy_policy_gdpr_msg;
            }
        } else {
            i = R.string.eula_privacy_policy_global_msg;
        }
        // The anchor tags fill the format arguments, so the resource decides which words form the
        // link.
        String string = getString(i, "<a href=\"#\">", "</a>");
        PrivacyPolicyUtils.setLinkedHtmlText(textView, string, new LinkTextCallback(this, textView, 1));
        return inflate;
    }

    @Override
    public final void onResume() {
        if (getActivity().getActionBar() != null) {
            // The bar is hidden on each resume, including the return from the details fragment,
            // which shows it.
            getActivity().getActionBar().hide();
        }
        super.onResume();
    }

    public PrivacyPolicyFragment(int mode) {
    }
}
