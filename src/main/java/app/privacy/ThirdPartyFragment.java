/*
 * Shows a list of package names, a link to app info text and a confirm button. onCreateView
 * collects the package names from every activation, adds the license package when one resolves,
 * and appends each name as a bulleted line. It also stores the host activity in the activity
 * field, which ReAgreeClickListener and LinkCallback type 1 read later. The activity's reAgreement
 * flag chooses between the broadcast path and the plain agree path.
 */
package app.privacy;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import app.license.KlmUtils;

import privacy.policy.util.PrivacyPolicyUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ThirdPartyFragment extends Fragment {
    // Statics
    public static final int DEFAULT_MODE = 0;

    // Fields
    public PrivacyPolicyActivity activity;

    public ThirdPartyFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = inflater.inflate(R.layout.chinese_third_party_fragment, viewGroup, false);
        ArrayList packageNamesFromAllActivations = KlmUtils.getPackageNamesFromAllActivations();
        this.activity = (PrivacyPolicyActivity) getActivity();
        String resolveLicensePackage = this.activity.resolveLicensePackage();
        if (!TextUtils.isEmpty(resolveLicensePackage)) {
            // A null or empty license package is skipped, so only a real name is listed.
            packageNamesFromAllActivations.add(resolveLicensePackage);
        }
        Button button = (Button) inflate.findViewById(R.id.btn_confirm);
        if (this.activity.reAgreement) {
            button.setOnClickListener(new ReAgreeClickListener(this, 0));
        } else {
            button.setOnClickListener(new ReAgreeClickListener(this, 1));
        }
        TextView textView = (TextView) inflate.findViewById(R.id.pkg_list);
        TextView textView2 = (TextView) inflate.findViewById(R.id.third_party_text);
        String string = getString(R.string.permission_thirdparty_link, "<a href=\"#\">", "</a>");
        PrivacyPolicyUtils.setLinkedHtmlText(textView2, string, new LinkCallback(this, 1));
        Iterator it = packageNamesFromAllActivations.iterator();
        while (it.hasNext()) {
            // Each name gets a bullet prefix and the platform line separator from %n, so the names
            // stack one per line.
            textView.append(String.format("\u25cf %1$s%n", new Object[]{(String) it.next()}));
        }
        return inflate;
    }

    public ThirdPartyFragment(int mode) {
    }
}
