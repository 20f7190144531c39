/*
 * Builds the consent screen, with three consent boxes (age, collection, crossborder), an "all" box
 * and a continue button, and opens policy text in a web view fragment. onCreateView stores the
 * boxes in checkBoxes keyed by name and tags each box with its key. It then restores checks from
 * the saved state and wires the listeners: CheckChangeListener keeps the all box and the continue
 * button in step, PolicyClickListener handles clicks, and the link callbacks call
 * showPolicyFragment. onSaveInstanceState writes each box's state under the same key. The fields
 * are public because those listener classes read them directly.
 */
package app.privacy;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import privacy.policy.util.PrivacyPolicyUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class ChinesePrivacyPolicyFragment extends Fragment {
    // Statics
    public static final int DEFAULT_MODE = 0;

    // Fields
    public CheckBox allCheckBox = null;
    public Button continueButton = null;
    /**
     * Maps each consent key to its box; onCreateView replaces the map each time the view is built,
     * so it only holds boxes of the current view.
     */
    public HashMap<String, CheckBox> checkBoxes = new HashMap<>();

    // Shows the policy text of the given details type in a web view fragment
    public final void showPolicyFragment(String type) {
        // A null or empty type falls back to the default key, which selects the EULA text below.
        if (TextUtils.isEmpty(type)) {
            type = "knoxpp";
        }
        Log.d("ENTM:ChinesePrivacyPolicyFragment", "showPolicyFragment() - " + type);
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new UrlOverrideClient(0));
        PrivacyPolicyActivity activity = (PrivacyPolicyActivity) getActivity();
        WebViewRemoteFragment webViewRemoteFragment = new WebViewRemoteFragment();
        Bundle bundle = new Bundle();
        bundle.putString("details_type", type);
        char c;
        // The hashCode switch narrows the candidates and each equals check confirms the match; a
        // mismatch or unknown type gets the sentinel value, which reaches the default branch.
        // Example: "crossborder" gives 1 and the cross-border HTML, while the default key or any
        // unknown tag gives the EULA text.
        switch (type.hashCode()) {
            case -1741312354:
                if (type.equals("collection")) {
                    c = 0;
                    break;
                }
                c = '\uffff';
                break;
            case -1126635124:
                if (type.equals("knoxpp")) {
                    c = 2;
                    break;
                }
                c = '\uffff';
                break;
            case -1041114004:
                if (type.equals("crossborder")) {
                    c = 1;
                    break;
                }
                c = '\uffff';
                break;
            default:
                c = '\uffff';
                break;
        }
        switch (c) {
            case 0:
                bundle.putString("content_text", (String) ((PrivacyPolicyActivity) getActivity()).parsedFields.collectionHtml);
                break;
            case 1:
                bundle.putString("content_text", (String) ((PrivacyPolicyActivity) getActivity()).parsedFields.crossborderHtml);
                break;
            default:
                bundle.putString("content_text", (String) ((PrivacyPolicyActivity) getActivity()).parsedFields.eulaText);
                break;
        }
        // The content travels in the bundle under content_text, which WebViewRemoteFragment reads
        // in onCreateView.
        activity.showFragment(webViewRemoteFragment, "ENTM:WebViewRemoteFragment", bundle);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chinese_privacy_policy_fragment, container, false);
        this.checkBoxes = new HashMap<>();
        this.continueButton = (Button) rootView.findViewById(R.id.btn_continue);
        this.allCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_all);
        CheckBox crossBorderCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_crossborder);
        CheckBox collectionCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_collection);
        CheckBox ageCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_age);
        crossBorderCheckBox.setText(this.getString(R.string.consent_crossborder) + " " + this.getString(R.string.suffix_agreement_china));
        collectionCheckBox.setText(this.getString(R.string.consent_collection) + " " + this.getString(R.string.suffix_agreement_china));
        // Continue starts disabled; the change listener on the all box enables it once that box is
        // checked.
        this.continueButton.setEnabled(false);
        this.continueButton.setOnClickListener(new PolicyClickListener(this, 0));
        TextView agreementText = (TextView) rootView.findViewById(R.id.textview_agreement);
        // The disclaimer string takes the opening and closing anchor tags as format arguments, so
        // the resource text decides which words are linked; tapping them opens the default policy
        // text through LinkCallback type 0.
        PrivacyPolicyUtils.setLinkedHtmlText(agreementText, this.getString(R.string.eula_disclaimer, "<a href=\"#\">", "</a>"), new LinkCallback(this, 0));
        this.checkBoxes.put("age", ageCheckBox);
        this.checkBoxes.put("collection", collectionCheckBox);
        this.checkBoxes.put("crossborder", crossBorderCheckBox);
        Iterator<Map.Entry<String, CheckBox>> entries = this.checkBoxes.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<String, CheckBox> entry = entries.next();
            CheckBox checkBox = entry.getValue();
            // The key is kept as the tag so LinkTextCallback can pass it to showPolicyFragment and
            // the loop below can skip the age box.
            checkBox.setTag(entry.getKey());
            if (savedInstanceState != null) {
                // A key missing from the saved state reads as unchecked.
                checkBox.setChecked(savedInstanceState.getBoolean(entry.getKey(), false));
            }
        }

        Iterator<CheckBox> boxes = this.checkBoxes.values().iterator();

        while (boxes.hasNext()) {
            CheckBox checkBox = boxes.next();
            // Every consent box gets type 0, which recomputes the all box after each change.
            checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, 0));
            // The age box gets no details link; the other two get their label plus a details
            // anchor.
            if (!checkBox.getTag().equals("age")) {
                String label = checkBox.getText().toString();
                String details = this.getString(R.string.details);
                StringBuilder builder = new StringBuilder();
                // Zero is the left-to-right layout direction; right-to-left locales put the link
                // before the label instead of after it.
                if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 0) {
                    builder.append(label);
                    builder.append(" <a href=\"#\">");
                    builder.append(details);
                    builder.append("</a>");
                } else {
                    builder.append("<a href=\"#\">");
                    builder.append(details);
                    builder.append("</a> ");
                    builder.append(label);
                }

                // LinkTextCallback keeps the box itself so it can read the box's tag when the link
                // is tapped.
                PrivacyPolicyUtils.setLinkedHtmlText(checkBox, builder.toString(), new LinkTextCallback(this, checkBox, 0));
            }
        }

        // Both listeners are needed: the click listener (type 1) pushes the all box state to every
        // consent box, while the change listener (type 1) only toggles continue, because
        // setChecked calls from CheckChangeListener fire change listeners but not click listeners.
        this.allCheckBox.setOnClickListener(new PolicyClickListener(this, 1));
        this.allCheckBox.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
        return rootView;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Log.i("ENTM:ChinesePrivacyPolicyFragment", "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        Iterator<Map.Entry<String, CheckBox>> entries = this.checkBoxes.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<String, CheckBox> entry = entries.next();
            // Keys match those read in onCreateView, so each box's state round-trips through the
            // bundle.
            outState.putBoolean(entry.getKey(), entry.getValue().isChecked());
        }

    }
}
