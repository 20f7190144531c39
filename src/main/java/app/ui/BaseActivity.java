/*
 * Base activity that shows fragments in the R.id.root container and routes back navigation.
 * showFragment reuses a fragment already found under the tag; otherwise it replaces the container
 * and pushes the change onto the back stack under that tag. navigateBack pops one entry, or ends
 * the task when at most one entry remains. Both the back key and the home item go through it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.samsung.klmsagent.R;

/**
 * Base class for application activities.<br>
 */
public abstract class BaseActivity extends Activity {



	
	/** Contains the progress state */
	public ProgressDialog progressDialog;

	
	
	/**
	 * Hide the wait progress
	 */
	public final void dismissProgress() {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Cleared even when the dialog was not showing, so later calls find no dialog.
		progressDialog = null;
	}

	
	
	/**
	 * Navigate back to previous fragment / activity
	 */
	public final void navigateBack() {
		FragmentManager fragmentManager = getFragmentManager();

		// A count of 0 or 1 finishes the whole task, so the first fragment shown is never popped
		// alone.
		if (fragmentManager.getBackStackEntryCount() <= 1) {
			Log.d("ENTM:BaseActivity", "getBackStackEntryCount <= 1");
			finishAndRemoveTask();
		} else {
			Log.d("ENTM:BaseActivity", "popBackStack");
			fragmentManager.popBackStack();
		}
	}

	
	
	/**
	 * Shows a new fragment
	 *
	 * @param fragment
	 *            Fragment instance to add / show
	 * @param tag
	 *            Fragment tag
	 * @param args
	 *            Fragment arguments
	 */
	public final void showFragment(Fragment fragment, final String tag, Bundle args) {
		Fragment foundFragment = getFragmentManager().findFragmentByTag(tag);

		if (foundFragment != null) {
			if (args != null) {
				foundFragment.setArguments(args);
			}

			// A found fragment is only shown, so it adds no back stack entry.
			getFragmentManager().beginTransaction().show(foundFragment).commit();
		} else {
			if (args != null) {
				fragment.setArguments(args);
			}
			// The state-loss commit still applies the change after the activity state was saved,
			// though the change may be lost on restore.
			getFragmentManager().beginTransaction().replace(R.id.root, fragment, tag)
					.addToBackStack(tag).commitAllowingStateLoss();
		}
	}

	
	
	/** {@inheritDoc} */
	@Override
	public final void onBackPressed() {
		navigateBack();
	}

	
	
	/** {@inheritDoc} */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		Log.d("ENTM:BaseActivity", "onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.d("ENTM:BaseActivity", "android.R.id.home");
			navigateBack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
