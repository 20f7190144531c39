/*
 * Runs the consent step for a license activation request whose TASK extra is KLM or ELM. onCreate
 * copies the license identifiers out of the extras, shows a non-cancelable progress dialog, and
 * then chooses a path. On a China device with the re-agreement action it stores the policy values
 * and shows the Chinese fragment directly. Otherwise it starts PrivacyPolicyRetriever, and
 * showPrivacyPolicy later swaps in PrivacyPolicyFragment and hides the progress. onAgree forwards
 * the license data as an event or reports a failure, records acceptance and finishes. onDestroy
 * treats any other exit as a refusal, and the agreed and reAgreement flags keep that from firing
 * after agreement or re-agreement.
 */
package com.samsung.klmsagent.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.window.OnBackInvokedDispatcher;

import model.PolicyFields;

import com.samsung.klmsagent.R;

import view.LayoutConstants;
import view.ViewUtils;

import app.privacy.ChinesePrivacyPolicyFragment;
import app.privacy.PrivacyPolicyFragment;
import app.privacy2.PrivacyPolicyRetriever;

import java.util.ArrayList;

import app.ui.BackPressCallback;
import app.ui.BaseActivity;
import app.ui.DefaultCallback;
import app.ui.PrivacyPolicyCallback;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;

import app.license.KlmUtils;

import license.LicenseAgentUtils;

import privacy.policy.util.PrivacyPolicyUtils;

public class PrivacyPolicyActivity extends BaseActivity implements PrivacyPolicyCallback {
    /**
     * Set only in the China re-agreement path, just before the Chinese fragment is shown.
     */
    public PolicyFields parsedFields;
    public Bundle extras = null;
    /**
     * This and the license fields below are filled in onCreate from TASK-specific keys; they stay
     * null when TASK is neither KLM nor ELM.
     */
    public String licenseUuid = null;
    public String packageName = null;
    public String requestPackageName = null;
    public String licenseKey = null;
    public String licenseType = null;
    /**
     * Set at the very start of onAgree, so the onDestroy that follows finishAndRemoveTask does not
     * also report a refusal.
     */
    public boolean agreed = false;
    /**
     * True only in the re-agreement flow, where leaving the screen must not be reported as a
     * refusal.
     */
    public boolean reAgreement = false;

    /**
     * The comparison ignores case, so "klm" also selects the KNOX_ key; ELM, an unmatched TASK and
     * a missing TASK all read the plain key. Needs non-null extras, which onCreate has checked
     * before calling it.
     */
    public final String resolveLicensePackage() {
        if ("KLM".equalsIgnoreCase(extras.getString("TASK"))) {
            return extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME");
        }
        return extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME");
    }

    /**
     * Every TASK branch, including the failure paths, still reaches the acceptance record, the
     * true broadcast and finishAndRemoveTask at the end.
     */
    public final void onAgree() {
        agreed = true;
        com.samsung.android.knox.license.Error error;
        if ("KLM".equalsIgnoreCase(extras.getString("TASK"))) {
            Log.d("ENTM:PrivacyPolicyActivity", "Agree.onClick(): TASK - KLM");
            try {
                // All license fields must be present before the request is sent.
                String[] fields = {licenseUuid, licenseKey, packageName, requestPackageName};
                boolean valid = true;
                for (String field : fields) {
                    if (TextUtils.isEmpty(field)) { valid = false; break; }
                }
                // Throwing here sends an incomplete request into the same catch as a failed send.
                // For example, an empty licenseKey stops the loop and reports "fail" to the MDM
                // instead of sending the event.
                if (!valid) throw new Exception();
                Bundle bundle = new Bundle();
                bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID", licenseUuid);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME", packageName);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_REQUEST_PACKAGENAME",
                        requestPackageName);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY", licenseKey);
                // For KLM, LICENSE_TYPE is put even when it is null; the ELM branch leaves it out
                // in that case.
                bundle.putString("LICENSE_TYPE", licenseType);
                LicenseAgentUtils.sendEvent(getApplicationContext(),
                        "com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_KLM", bundle);
            } catch (Exception e) {
                Log.e("ENTM:PrivacyPolicyActivity", "agree.setOnClickListener() has Exception.");
                e.printStackTrace();
                // The numeric arguments are passed as they stand, together with whatever
                // identifiers were read, some of which may be null.
                LicenseBridge.getInstance().sendResultToMdm(
                        0, 3103, 800,
                        "fail", licenseUuid, packageName, requestPackageName, null, licenseKey);
            }
        } else if ("ELM".equalsIgnoreCase(extras.getString("TASK"))) {
            Log.d("ENTM:PrivacyPolicyActivity", "Agree.onClick(): TASK - ELM");
            try {
                // All license fields must be present before the request is sent.
                String[] fields = {licenseUuid, licenseKey, packageName, requestPackageName};
                boolean valid = true;
                for (String field : fields) {
                    if (TextUtils.isEmpty(field)) { valid = false; break; }
                }
                if (!valid) throw new Exception();
                Bundle bundle = new Bundle();
                bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID", licenseUuid);
                bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME", packageName);
                bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_REQUEST_PACKAGENAME",
                        requestPackageName);
                bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY", licenseKey);
                if (licenseType != null) {
                    bundle.putString("LICENSE_TYPE", licenseType);
                }
                LicenseAgentUtils.sendEvent(getApplicationContext(),
                        "com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_ELM", bundle);
            } catch (Exception e) {
                Log.e("ENTM:PrivacyPolicyActivity",
                        "PrivacyPolicyActivity.agree.setOnClickListener() has Exception.");
                e.printStackTrace();
                // ELM failures are reported through a mapped Error object rather than the raw
                // codes used for KLM.
                error = PrivacyPolicyUtils.mapElmError(3001);
                LicenseBridge.getInstance().processLicenseActivationResponseForElm(
                        licenseUuid, packageName, "fail", null, null, error, "UNKNOWN", requestPackageName);
            }
        } else {
            // No event or failure is sent for an unmatched TASK, but the lines below still run.
            Log.d("ENTM:PrivacyPolicyActivity", "Agree.onClick(): TASK - Not matched.");
        }
        // The numeric argument 1 here contrasts with the 2 passed to saveEulaLog on refusal in
        // onDestroy.
        KlmsDataStore.getInstance().addEulaAcceptedPackage(1, packageName);
        PrivacyPolicyUtils.sendAgreementBroadcast(this, packageName, true);
        finishAndRemoveTask();
    }

    /**
     * Replaces whatever is in the root view and adds the change to the back stack.
     * commitAllowingStateLoss avoids the exception a plain commit throws if the activity state has
     * already been saved.
     */
    public final void showPrivacyPolicy() {
        Log.d("ENTM:PrivacyPolicyActivity", "onPPReady()");
        getFragmentManager().beginTransaction()
                .replace(R.id.root, new PrivacyPolicyFragment(0))
                .addToBackStack(null).commitAllowingStateLoss();
        // The progress dialog stays up until the policy fragment has been committed.
        dismissProgress();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ENTM:PrivacyPolicyActivity", "onCreate()");
        getActionBar().hide();
        LicenseUtils.appContext = getApplicationContext();

        extras = getIntent().getExtras();
        // Returning here leaves extras null, which onDestroy checks, so no refusal is reported for
        // such a launch.
        if (extras == null) {
            Log.e("ENTM:PrivacyPolicyActivity", "Extra is null. Stop processing.");
            return;
        }

        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackPressCallback(this, 1));
        setContentView(R.layout.privacy_policy_activity);
        // The value itself is not used.
        int defaultValue = LayoutConstants.DEFAULT_VALUE;
        ViewUtils.setCallback(findViewById(R.id.root), new DefaultCallback());

        // An existing progressDialog is reused. setCancelable(false) means only dismissProgress
        // can remove it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.KnoxTheme);
        }
        progressDialog.show();
        progressDialog.setContentView(R.layout.progress_dialog);
        progressDialog.setCancelable(false);

        // Both tasks read the UUID, key and type from the same keys; only the package-name keys
        // differ, with the KNOX_ prefix for KLM.
        if ("KLM".equalsIgnoreCase(extras.getString("TASK"))) {
            licenseUuid = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
            packageName = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_PACKAGENAME");
            licenseKey = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
            licenseType = extras.getString("LICENSE_TYPE", null);
            requestPackageName = extras.getString(
                    "com.samsung.android.knox.intent.extra.KNOX_LICENSE_DATA_REQUEST_PACKAGENAME");
        } else if ("ELM".equalsIgnoreCase(extras.getString("TASK"))) {
            licenseUuid = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
            packageName = extras.getString("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME");
            licenseKey = extras.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
            licenseType = extras.getString("LICENSE_TYPE", null);
            requestPackageName = extras.getString(
                    "com.samsung.android.knox.intent.extra.LICENSE_DATA_REQUEST_PACKAGENAME");
        }

        if (DeviceInfoCollector.isChina()) {
            Log.d("ENTM:PrivacyPolicyActivity", "handleChineseAgreement()");
            ArrayList<String> packages = KlmUtils.getPackageNamesFromAllActivations();
            // In the re-agreement flow every policy value comes from the extras, so nothing is
            // fetched. Missing values fall back to true for show_button, -1 for subversion, "0"
            // for the version and "" for the region.
            if (getIntent() != null && "com.samsung.klmsagent.PrivacyPolicyAction".equals(getIntent().getAction())) {
                Log.d("ENTM:PrivacyPolicyActivity", "ReAgreement Flow");
                reAgreement = true;
                KlmsDataStore storage = KlmsDataStore.getInstance();
                boolean value = extras.getBoolean("show_button", true);
                ((SharedPreferences) storage.storage).edit().putBoolean("ppupdate_type", value).apply();
                storage = KlmsDataStore.getInstance();
                int value2 = extras.getInt("pp_subversion", -1);
                ((SharedPreferences) storage.storage).edit().putInt("subversion", value2).apply();
                KlmsDataStore.getInstance().setVersion(
                        String.valueOf(extras.getInt("pp_version", 0)));
                storage = KlmsDataStore.getInstance();
                String regionValue = extras.getString("pp_region", "");
                ((SharedPreferences) storage.storage).edit().putString("region", regionValue).apply();
                KlmsDataStore.getInstance().setEulaText(extras.getString("pp_text", ""));
                PolicyFields fields = PrivacyPolicyUtils.parseChinesePpResponse(
                        extras.getString("pp_fields", ""), packages);
                Log.d("ENTM:PrivacyPolicyActivity", "onChinesePPReady()");
                // The parsed fields are stored on the activity before the fragment is created.
                parsedFields = fields;
                showFragment(new ChinesePrivacyPolicyFragment(), "ENTM:ChinesePrivacyPolicyFragment", null);
                // The progress is dismissed here because this path starts no retrieval and never
                // reaches showPrivacyPolicy.
                dismissProgress();
            } else {
                Log.d("ENTM:PrivacyPolicyActivity", "Agreement Flow");
                // The requested license package is appended to the activated ones; for example,
                // activations [a, b] and a request for c give the retriever [a, b, c].
                packages.add(resolveLicensePackage());
                new PrivacyPolicyRetriever(this, packages).execute(new Void[0]);
            }
        } else {
            // Outside China the retriever gets an empty package list.
            new PrivacyPolicyRetriever(this, new ArrayList<>()).execute(new Void[0]);
        }
    }

    @Override
    public final void onDestroy() {
        com.samsung.android.knox.license.Error error;
        dismissProgress();
        // A refusal is reported only on a real destroy, not a configuration change, and only when
        // the user neither agreed nor was in re-agreement and extras existed.
        if (!isChangingConfigurations() && !agreed && !reAgreement && extras != null) {
            Log.d("ENTM:PrivacyPolicyActivity", "calling disagree because activity is being destroyed");
            Log.i("ENTM:PrivacyPolicyActivity", "disagree()");
            if ("KLM".equalsIgnoreCase(extras.getString("TASK"))) {
                Log.d("ENTM:PrivacyPolicyActivity", "Disagree.onClick(): TASK - KLM");
                // KLM passes 601 as a raw code, while ELM maps the same 601 into an Error first.
                LicenseBridge.getInstance().sendResultToMdm(
                        0, 601, 800,
                        "fail", licenseUuid, packageName, requestPackageName, null, licenseKey);
            } else if ("ELM".equalsIgnoreCase(extras.getString("TASK"))) {
                Log.d("ENTM:PrivacyPolicyActivity", "Disagree.onClick(): TASK - ELM");
                error = PrivacyPolicyUtils.mapElmError(601);
                LicenseBridge.getInstance().processLicenseActivationResponseForElm(
                        licenseUuid, packageName, "fail", null, null, error, "UNKNOWN", requestPackageName);
            } else {
                Log.d("ENTM:PrivacyPolicyActivity", "Disagree.onClick(): TASK - Not matched.");
            }
            // The refusal is logged and broadcast with false for every TASK value, including an
            // unmatched one.
            LicenseUtils.saveEulaLog(2, packageName);
            PrivacyPolicyUtils.sendAgreementBroadcast(this, packageName, false);
            finishAndRemoveTask();
        }
        // The base onDestroy runs last on every path, after the progress dialog has been
        // dismissed.
        super.onDestroy();
    }
}
