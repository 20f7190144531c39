/*
 * Shows a license agreement screen and turns the user's choice into the outcome of a pending
 * license activation. The launching intent's extras carry a TASK value, KLM or ELM, plus the
 * package names that decide which bean and which reporting path are used. Agreeing stores the EULA
 * flag as true, looks up the license key that LicenseEngine holds for the package, and posts a
 * GSLB_CALL message carrying an activation bean. Disagreeing, pressing back, or leaving to the
 * home screen stores the flag as false and reports a failed activation through MDMBridge. The
 * isEulaChecked field drives the checkbox and confirm button and survives recreation through the
 * saved instance bundle.
 */
package com.samsung.klmsagent.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.elm.ELMActivationBean;
import com.samsung.klmsagent.bean.klm.KLMActivationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.deviceinfo.SystemProperties;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.Iterator;
import java.util.List;

public class ConfirmDialog extends Activity {

	private static final String TAG = "ConfirmDialog(): ";
	private static final String EULA_CHECKED = "eulaChecked";

	/**
	 * Records whether the user ticked the agreement; handlers copy it onto the checkbox, and the
	 * confirm button state is then derived from the checkbox.
	 */
	private boolean isEulaChecked = false;
	
	private TextView tv_agreeView = null;
	private TextView eula_title = null;
	private ScrollView mScrollView = null;
	private CheckBox eulaCheckbox = null;
	private LinearLayout eulaCheckButton = null;
	private LinearLayout cancelButton = null;
	private LinearLayout confirmButton = null;
	/**
	 * Extras of the launching intent, set in initEula; the agree path and disagree() read it to
	 * pick the TASK branch and the package names.
	 */
	private Bundle extras = null;
	/**
	 * Set when the user clicks agree or cancel, so onStop no longer treats leaving the screen as a
	 * refusal.
	 */
	private boolean IsUserSeleteButton = false;
	/**
	 * Handler message obtained from LicenseEngine for the GSLB_CALL state; its obj carries the
	 * activation bean.
	 */
	private Message msg = null;
	
	private String pkgName = null;
	private String pkgVersion = null;
	private String licenseKey = null;
	private String requestPkgName = null;

	/**
	 * Scroll offsets read from the restored bundle, kept as fields so the posted Runnable can
	 * reach them.
	 */
	private int sViewX;
	private int sViewY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KLMSLogger.i(TAG + "onCreate()");
		setContentView(R.layout.userconfirmpopup);
		KLMSContextManager.setContext(getApplicationContext());
		// Restore the tick before initEula, which uses it for the confirm button's initial state;
		// the key is written in onSaveInstanceState.
		if (savedInstanceState != null) {
			isEulaChecked = savedInstanceState.getBoolean(EULA_CHECKED, false);
		}
		initEula();
	}

	@Override
	protected void onResume() {
		KLMSLogger.i(TAG + "onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		KLMSLogger.i(TAG + "onPause()");
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		KLMSLogger.i(TAG + "onSaveInstanceState()");
		// Scroll position is saved so a recreated screen, for example after rotation, returns to
		// the same place in the agreement text.
		outState.putInt("sViewX", mScrollView.getScrollX());
		outState.putInt("sViewY", mScrollView.getScrollY());
		super.onSaveInstanceState(outState);
		outState.putBoolean(EULA_CHECKED, isEulaChecked);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);		
		KLMSLogger.i(TAG + "onRestoreInstanceState()");
		// isEulaChecked was already restored in onCreate; reapplying it after super keeps the
		// checkbox and the button in line with the field.
		eulaCheckbox.setChecked(isEulaChecked);
		confirmButton.setEnabled(isEulaChecked);
		enableConfirmButtonIfPossible();
		sViewX = savedInstanceState
				.getInt("sViewX");
		sViewY = savedInstanceState
				.getInt("sViewY");
		// Scrolling is posted to the view's queue so it runs after the pending layout pass, when
		// the text has been measured.
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.scrollTo(sViewX, sViewY);
			}
		});
		
	}

    @Override
    public void onBackPressed() {
        // Back counts as refusing: disagree() reports the failure and closes the screen.
        disagree();
		finish();
	

    }
    @Override
	protected void onStop() {
		// Only when no button was chosen: if the screen stopped because the home app came to the
		// front, treat it as a refusal; stopping for any other reason leaves the request pending.
		if ( IsUserSeleteButton == false) {

			ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            PackageManager pm = this.getPackageManager();

            /**
            * Get current app package
            */
            List<ActivityManager.RunningTaskInfo> runningList = am.getRunningTasks(1);

            // getRunningTasks(1) returns at most the front task, so TopActivity ends as its base
            // activity's package name, or stays empty if the list is empty.
            String TopActivity = "";
            Iterator<ActivityManager.RunningTaskInfo> iter = runningList.iterator();
            while(iter.hasNext()){
                ActivityManager.RunningTaskInfo runningInfo = iter.next();
                TopActivity = runningInfo.baseActivity.getPackageName();
            }

            /**
            *Get home app package
            */
            Intent intentHome = new Intent(Intent.ACTION_MAIN);
            intentHome.addCategory(Intent.CATEGORY_HOME);
            // Every activity answering the home intent is checked, so a device with several
            // launchers is still matched.
            List<ResolveInfo> resultInfoHome = pm.queryIntentActivities(intentHome, PackageManager.GET_ACTIVITIES);

            for(int i = 0 ; i < resultInfoHome.size(); i++) {
                ResolveInfo resolveInfo = resultInfoHome.get(i);
                if ( TopActivity.equals(resolveInfo.activityInfo.packageName) ) {
                    // Leaving to the home screen counts as disagreeing
					disagree();
					finish();
                    break;
                }
            }
		}
		super.onStop();
	}
	

	/**
	 * Binds views and listeners once per creation; it must run after setContentView and before any
	 * listener fires, since the listeners use extras and the view fields set here.
	 */
	private void initEula() {
		mScrollView = (ScrollView) findViewById(R.id.scrollView1);

		extras = getIntent().getExtras();

		tv_agreeView = (TextView) findViewById(R.id.textview_agree1);
		eula_title = (TextView)findViewById(R.id.eula_title);
		// A country code equal to Korea in any case selects the Korean title and text; null or any
		// other value uses the default strings.
		String mCountry = SystemProperties.get(getApplicationContext(), "ro.csc.country_code");

		if (mCountry != null && mCountry.equalsIgnoreCase("Korea")) {
			eula_title.setText(com.samsung.klmsagent.R.string.eula_title_kr);
			tv_agreeView.setText(com.samsung.klmsagent.R.string.eula_comment_kr);
		} else {
			eula_title.setText(com.samsung.klmsagent.R.string.eula_title);
			tv_agreeView.setText(com.samsung.klmsagent.R.string.eula_comment);
		}

		// Makes links inside the agreement text clickable.
		tv_agreeView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The bottom row and the checkbox share one listener, so a tap on either toggles the same
		// flag.
		eulaCheckButton = (LinearLayout) findViewById(R.id.eula_bottom_check);
		eulaCheckButton.setOnClickListener(mCheckBoxListener);

		
		eulaCheckbox = (CheckBox) findViewById(R.id.checkBox1);
		eulaCheckbox.setOnClickListener(mCheckBoxListener);

		cancelButton = (LinearLayout) findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(mDisagreeBtnListener);
		
		confirmButton = (LinearLayout) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(mAgreeBtnListener);
		// The initial state comes from isEulaChecked, which is false on a fresh start and the
		// saved value after recreation.
		confirmButton.setEnabled(isEulaChecked);
		enableConfirmButtonIfPossible();

	}

	private View.OnClickListener mCheckBoxListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			KLMSLogger.i(TAG + "CheckBox.onClick(): " + isEulaChecked);
			// Toggle the field and force the checkbox to match it; a tap on the checkbox has
			// already flipped its own state, and setChecked overwrites that with the field value
			// so both stay in step.
			isEulaChecked = !isEulaChecked;
			eulaCheckbox.setChecked(isEulaChecked);
			confirmButton.setEnabled(isEulaChecked);
			enableConfirmButtonIfPossible();
		}
	};

	/**
	 * Takes the enabled state from the checkbox, not from the field, and pushes it to each direct
	 * child as well, because enabling a ViewGroup does not change its children's state.
	 */
	private void enableConfirmButtonIfPossible() {
		KLMSLogger.i(TAG + "enableConfirmButtonIfPossible");
		
		if (eulaCheckbox.isChecked()) {
			confirmButton.setEnabled(true);
			for (int i = 0; i < confirmButton.getChildCount(); i++) {
				View child = confirmButton.getChildAt(i);
				child.setEnabled(true);
			}
		} else {
			confirmButton.setEnabled(false);
			for (int i = 0; i < confirmButton.getChildCount(); i++) {
				View child = confirmButton.getChildAt(i);
				child.setEnabled(false);
			}
		}
	}
	
	private View.OnClickListener mDisagreeBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			KLMSLogger.i(TAG + "Disagree.onClick()");
			// Mark that a choice was made before disagree() finishes the activity, so the onStop
			// that follows skips the home check.
			IsUserSeleteButton = true;
			disagree();
		}
	};

	private View.OnClickListener mAgreeBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			KLMSLogger.i(TAG + "Agree.onClick()");
			IsUserSeleteButton = true;
			// The agreement is stored as accepted even when the activation request below cannot be
			// built.
			KLMSSharedPreferences.getInstance().setEula(true);

			// TASK selects the request format; any other value only logs and closes.
			if ("KLM".equalsIgnoreCase(extras.getString("TASK"))) {
				KLMSLogger.d(TAG + "Agree.onClick() for KLM");

				try {
					pkgName = extras
							.getString("edm.intent.extra.knox_license.data.pkgname");
					// The license key comes from LicenseEngine's map keyed by package name; a null
					// key, package or request package is turned into an exception so the catch
					// block reports the failure.
					licenseKey = LicenseEngine.getInstance().getLicenseMap(
							pkgName);
					requestPkgName = extras
							.getString("edm.intent.extra.knox_license.data.request_pkgname");
					
					if(licenseKey == null || pkgName == null ||requestPkgName == null)
						throw new Exception();
					
					// The message is tagged with the GSLB_CALL state ordinal and handed to
					// LicenseEngine's handler with the bean in obj.
					msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.GSLB_CALL.ordinal());
	
					KLMActivationBean klmActivationBean = new KLMActivationBean();
					klmActivationBean.setRequestPackageName(requestPkgName);
					klmActivationBean.getActivationRequestBean().setLicenseKey(licenseKey);
					klmActivationBean.getActivationRequestBean().setPackageName(pkgName);
					// LICENSE_TYPE is copied as it is, null included.
					klmActivationBean.getActivationRequestBean().setLicenseKeyType(extras.getString("LICENSE_TYPE"));
					msg.obj = klmActivationBean;
					LicenseEngine.getInstance().SendMessageHandler(msg);
					
				} catch (Exception e) {
					KLMSLogger.e(TAG + "agree.setOnClickListener() has Exception.");
					e.printStackTrace();
					// Report a failed KLM activation to the requester with fixed codes, then
					// close.
					MDMBridge.sendResultToMDM(200,3103,900,800,"fail",pkgName,requestPkgName);
					finish();
				}
				
			} else if ("ELM".equalsIgnoreCase(extras.getString("TASK"))) {
				KLMSLogger.d(TAG + "Agree.onClick() for ELM");

				try {
					pkgName = extras.getString("edm.intent.extra.license.data.pkgname");
					pkgVersion = extras.getString("edm.intent.extra.license.data.pkgversion");
					// Unlike the other values, the license type is optional and is set on the
					// request only when present.
					String licenseType = extras.getString("LICENSE_TYPE", null);
					licenseKey = LicenseEngine.getInstance().getLicenseMap(pkgName);
					requestPkgName = extras.getString("edm.intent.extra.license.data.request_pkgname");

					if(licenseKey == null || pkgName == null ||pkgVersion == null ||requestPkgName == null)
						throw new Exception();

					LicenseEngine.getInstance();
					msg = LicenseEngine.getInstance().getObtainMessage(ProcessStates.GSLB_CALL.ordinal());
					ELMActivationBean elmActivationBean = new ELMActivationBean();
					elmActivationBean.setRequestPackageName(requestPkgName);
					elmActivationBean.getRegisterRequestContainer().setLicenseKey(licenseKey);
					elmActivationBean.getRegisterRequestContainer().setPakcageName(pkgName);
					elmActivationBean.getRegisterRequestContainer().setPakcageVer(pkgVersion);
					if(licenseType != null)
						elmActivationBean.getRegisterRequestContainer().setLicenseKeyType(licenseType);
					msg.obj = elmActivationBean;
					LicenseEngine.getInstance().SendMessageHandler(msg);

				} catch (Exception e) {
					KLMSLogger.e("ConfirmDialog.agree.setOnClickListener() has Exception.");
					e.printStackTrace();
					// An ELM failure maps error code 3001 to a description, drops the stored
					// license key for the package and reports the failed activation.
					android.app.enterprise.license.Error mError = ErrorMapper.getELMErrorDescription(3001);
					LicenseEngine.getInstance().RemoveLicenseMap(pkgName);
					MDMBridge.setActivationResult(pkgName,pkgVersion,"fail",null,null,mError,EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString(),pkgName);
				}
				
			} else {
				KLMSLogger.e(TAG + "task is not matched. Error.");
			}
			// Reached on every agree path, so the screen closes whatever the outcome.
			finish();
		}
	};

	/**
	 * Shared refusal path for cancel, back and leaving to home: stores the EULA flag as false,
	 * reports a failure for the TASK in extras, and closes the screen; when TASK is neither KLM
	 * nor ELM it only stores the flag and closes.
	 */
	private void disagree() {
		KLMSLogger.i(TAG + "disagree()");
		KLMSSharedPreferences.getInstance().setEula(false);
		
		if ("KLM".equalsIgnoreCase(extras.getString("TASK"))) {
			KLMSLogger.d(TAG + "Disagree.onClick() for KLM");
			pkgName = extras.getString("edm.intent.extra.knox_license.data.pkgname");
			requestPkgName = extras.getString("edm.intent.extra.knox_license.data.request_pkgname");
			MDMBridge.sendResultToMDM(500,7777,900,800,"fail",pkgName, requestPkgName);
		} else if ("ELM".equalsIgnoreCase(extras.getString("TASK"))) {
			KLMSLogger.d(TAG + "Disagree.onClick() for ELM");
			pkgName = extras.getString("edm.intent.extra.license.data.pkgname");
			pkgVersion = extras.getString("edm.intent.extra.license.data.pkgversion");
			requestPkgName = extras.getString("edm.intent.extra.license.data.request_pkgname");
			// An ELM refusal uses error code 601 and, like the agree failure, removes the license
			// key kept for the package.
			android.app.enterprise.license.Error mError = ErrorMapper.getELMErrorDescription(601);
			LicenseEngine.getInstance().RemoveLicenseMap(pkgName);
			MDMBridge.setActivationResult(pkgName,pkgVersion,"fail",null,null,mError,EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString(),requestPkgName);
		}
		finish();
	}

}
