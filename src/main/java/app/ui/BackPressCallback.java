package app.ui;

import android.window.OnBackInvokedCallback;

import com.samsung.klmsagent.activities.KnoxPPDetailsActivity;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

/**
 * See {@link OnBackInvokedCallback} for details
 */
public final class BackPressCallback implements OnBackInvokedCallback {
	public final int activityType;


	public final BaseActivity activity;

	/**
	 * @param activity
	 *            the activity that handles the back navigation
	 * @param i
	 *            0 for {@link KnoxPPDetailsActivity}, otherwise {@link PrivacyPolicyActivity}
	 */
	public BackPressCallback(final BaseActivity activity, final int i) {
		this.activityType = i;
		this.activity = activity;
	}

	/**
	 * Navigates back in the owning activity.
	 */
	@Override
	public void onBackInvoked() {
		// Type 0 expects the details activity and every other value the privacy policy activity. A
		// mismatched activity fails here with ClassCastException.
		switch (activityType) {
			case 0:
				((KnoxPPDetailsActivity) activity).navigateBack();
				break;
			default:
				((PrivacyPolicyActivity) activity).navigateBack();
		}
	}
}
