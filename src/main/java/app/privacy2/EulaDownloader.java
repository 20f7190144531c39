/*
 * Downloads EULA text off the main thread from the given URLs. On the main thread it stores any
 * text it got in the shared data store and asks the held activity to show the policy, unless that
 * activity is gone, destroyed or finishing.
 */
package app.privacy2;

import android.os.AsyncTask;
import android.util.Log;

import app.device.KlmsDataStore;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;
import privacy.policy.util.PrivacyPolicyUtils;

import java.lang.ref.WeakReference;

public final class EulaDownloader extends AsyncTask<String, Void, String> {
    /**
     * Must be assigned before execute, because onPostExecute dereferences it; it is weak so a
     * pending download does not keep the activity alive.
     */
    public WeakReference<PrivacyPolicyActivity> activityRef;

    @Override
    public final String doInBackground(String[] urls) {
        return PrivacyPolicyUtils.allawEulaFromURL(urls);
    }

    @Override
    public final void onPostExecute(String eulaText) {
        super.onPostExecute(eulaText);
        PrivacyPolicyActivity privacyPolicyActivity = this.activityRef.get();
        if (privacyPolicyActivity == null || privacyPolicyActivity.isDestroyed() || privacyPolicyActivity.isFinishing()) {
            Log.e("ENTM:EulaDownloader", "activity is invalid");
            return;
        }
        // A null download leaves the previously stored text in place, but the policy is still
        // shown.
        if (eulaText != null) {
            KlmsDataStore.getInstance().setEulaText(eulaText);
        }
        privacyPolicyActivity.showPrivacyPolicy();
    }
}
