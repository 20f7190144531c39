/*
 * Handles the confirm button of ThirdPartyFragment. Type 0, used when the activity is in
 * re-agreement mode, broadcasts acceptance with stored policy data to one fixed package and then
 * finishes the task. Any other type calls onAgree on the activity. It reads the fragment's
 * activity field, so the fragment's onCreateView must have run first.
 */
package app.privacy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import app.device.KlmsDataStore;

public final class ReAgreeClickListener implements View.OnClickListener {
    public final ThirdPartyFragment fragment;
    public final int type;

    public ReAgreeClickListener(ThirdPartyFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                PrivacyPolicyActivity activity = this.fragment.activity;
                Log.d("ENTM:PrivacyPolicyActivity", "onReAgree");
                Log.d("ENTM:PPUtils", "sendKnoxPPReAgreementBroadcast() start");
                Intent intent = new Intent("com.samsung.android.ppclient.PP_REAGREEMENT_ACCEPTED");
                // Setting the package limits delivery to that one app, and the permission given to
                // sendBroadcast further limits it to receivers that hold that permission.
                intent.setPackage("com.samsung.android.mdm");
                intent.putExtra("pp_accepted", true);
                KlmsDataStore dataStore = KlmsDataStore.getInstance();
                boolean defaultUpdateType = true;
                // A missing ppupdate_type counts as true, and a missing subversion is sent as -1.
                intent.putExtra("ppupdate_type", ((SharedPreferences) dataStore.storage).getBoolean("ppupdate_type", defaultUpdateType));
                KlmsDataStore versionStore = KlmsDataStore.getInstance();
                // The stored version string must parse as a decimal int; null or other text throws
                // NumberFormatException before the broadcast is sent.
                intent.putExtra("pp_version", Integer.parseInt(((SharedPreferences) versionStore.storage).getString("version", null)));
                intent.putExtra("pp_subversion", ((SharedPreferences) KlmsDataStore.getInstance().storage).getInt("subversion", -1));
                activity.sendBroadcast(intent, "com.samsung.android.knox.ppclient.permission.KNOX_PRIVACY_POLICY");
                Log.d("ENTM:PPUtils", "sendKnoxPPReAgreementBroadcast() broadcast sent to knox pp");
                activity.finishAndRemoveTask();
                break;
            default:
                this.fragment.activity.onAgree();
                break;
        }
    }
}
