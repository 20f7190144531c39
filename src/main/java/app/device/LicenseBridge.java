/*
 * Connects the app's license flows to the enterprise license SDK managers, reads and writes
 * license settings in KlmsDataStore's SharedPreferences, and reports results back through the SDK.
 * An activation request goes from handleElmActivationRequest into checkEula. checkEula either
 * sends an activation message straight to KlmsDataStore or opens PrivacyPolicyActivity so the EULA
 * can be accepted first. Validation goes from handleAllLicenseValidation through
 * handleElmValidationRequest to a validation message. Failed activations go through
 * processLicenseActivationResponseForElm, which first calls recoverOnPremiseLicenseStatus to undo
 * on-premise settings. Most static helpers dereference the static licenseManager, which only
 * getInstance assigns, so getInstance must run before any of them.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.hdm.HdmManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.Error;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.LicenseResult;
import com.samsung.android.knox.license.RightsObject;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import common.ConstantsUtil;
import app.license.KlmsMessage;
import app.license.KlmUtils;
import app.profile.ProfileInstallerCallback;
import license.bean.ElmActivationBean;
import license.bean.ElmValidateBean;
import privacy.policy.util.PrivacyPolicyUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.GregorianCalendar;

/**
 * The ProfileInstallerCallback methods have empty bodies here, so a profile installer that calls
 * back into this class has no effect.
 */
public final class LicenseBridge implements ProfileInstallerCallback {
    public static LicenseBridge defaultInstance;
    public static LicenseBridge elmInstance;
    /**
     * Assigned only inside getInstance; every static delegate below that calls it throws
     * NullPointerException if getInstance has not run yet.
     */
    public static EnterpriseLicenseManager licenseManager;
    public static KnoxEnterpriseLicenseManager knoxLicenseManager;
    /**
     * Shared singleton created lazily by getInstance; the methods in this class reach it only
     * through getInstance.
     */
    public static LicenseBridge instance;

    /**
     * Thin delegate to the SDK manager; it requires that getInstance has already run.
     */
    public static void resetLicenseByAdmin(String pkgName) {
        Log.i("ENTM:MDMBridge", "resetLicenseByAdmin( pkgName: " + pkgName + " )");
        licenseManager.resetLicenseByAdmin(pkgName);
    }

    /**
     * Proceeds only when both pkgName and requesterPkgName are non-null; otherwise it just logs
     * the start and end markers. Any exception on the way is reported to the SDK as a failed
     * activation with error 3001 and permission "UNKNOWN".
     */
    public static void checkEula(
            final String processUuid, final String licenseKey, final String pkgName, final String licenseType, final String requesterPkgName) {
        Log.i("ENTM:ELMprocess", "checkEULA().START");
        try {
            if (pkgName != null) {
                if (requesterPkgName != null) {
                    // Once the EULA has been accepted for this license type and package pair,
                    // activation skips the UI and goes straight to the license engine.
                    if (KlmsDataStore.getLicenseEngine().checkEulaAcceptance(licenseType, pkgName, requesterPkgName)) {
                        Log.d("ENTM:ELMprocess", "checkEULA(): EULA won't be displayed.");
                        KlmsDataStore.getLicenseEngine();
                        ElmActivationBean bean = new ElmActivationBean();
                        bean.processUuid = processUuid;
                        bean.licenseKey = licenseKey;
                        bean.packageName = pkgName;
                        bean.requesterPackageName = requesterPkgName;
                        bean.licenseType = licenseType;

                        // Message type 1 carries the activation bean; processKlmsMessage does the
                        // actual activation, and its result comes back through the SDK reporting
                        // methods.
                        KlmsMessage klmsMessage = new KlmsMessage(1, bean);
                        Log.d("ENTM:ELMprocess", "activeLicenseWithoutEULA().msg = " + klmsMessage);
                        KlmsDataStore.getLicenseEngine();
                        KlmsDataStore.processKlmsMessage(klmsMessage);
                    } else {
                        Log.d("ENTM:ELMprocess", "checkEULA(): EULA will be displayed.");
                        // These extras carry the whole request into PrivacyPolicyActivity, which
                        // needs them to resume activation after acceptance; TASK marks it as an
                        // ELM flow.
                        Bundle bundle = new Bundle();
                        bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID", processUuid);
                        bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME", pkgName);
                        bundle.putString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY", licenseKey);
                        bundle.putString("LICENSE_TYPE", licenseType);
                        bundle.putString("com.samsung.android.knox.intent.extra.LICENSE_DATA_REQUEST_PACKAGENAME", requesterPkgName);
                        bundle.putString("TASK", "ELM");
                        Intent activityIntent = new Intent(LicenseUtils.getAppContext(), PrivacyPolicyActivity.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an Activity.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.putExtras(bundle);
                        LicenseUtils.getAppContext().startActivity(activityIntent);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ENTM:ELMprocess", "checkEULA() has Exception.");
            Error error = PrivacyPolicyUtils.mapElmError(3001);
            LicenseBridge bridge = getInstance();
            bridge.processLicenseActivationResponseForElm(processUuid, pkgName, "fail", null, null, error, "UNKNOWN", requesterPkgName);
            e.printStackTrace();
        } finally {
            Log.i("ENTM:ELMprocess", "checkEULA().END");
        }
    }

    public static void deleteLicenseByAdmin(String pkgName) {
        Log.i("ENTM:MDMBridge", "deleteLicenseByAdmin( pkgName: " + pkgName + " )");
        licenseManager.deleteLicenseByAdmin(pkgName);
    }

    public static LicenseInfo[] getAllLicenseInfo() {
        Log.i("ENTM:MDMBridge", "getAllLicenseInfo()");
        return licenseManager.getAllLicenseInfo();
    }

    /**
     * Returns an empty string unless the hypervisor device manager exists and reports a version
     * that isHdmVersionValid accepts. The version is read through reflection, so a manager that
     * lacks getHdmVersion is caught and treated as absent rather than failing at class load. A
     * failure while reading the Base64 id also leaves the result empty.
     */
    public static String getHdmDeviceId() {
        HdmManager hdmManager = null;
        String hdmInstanceId = "";

        try {
            HdmManager hdmManagerInstance = EnterpriseDeviceManager.
                    getInstance(LicenseUtils.getAppContext()).
                    getHypervisorDeviceManager();
            if (hdmManagerInstance != null) {
                String hdmVersion = (String) hdmManagerInstance.getClass().
                        getMethod("getHdmVersion").
                        invoke(hdmManagerInstance);
                if (isHdmVersionValid(hdmVersion)) {
                    hdmManager = hdmManagerInstance;
                }
            }
        } catch (NoSuchMethodException | SecurityException
                | IllegalAccessException | InvocationTargetException e) {
            Log.e("ENTM:MDMBridge", "getHdmManager has " + Log.getStackTraceString(e));
        }
        if (hdmManager != null) {
            try {
                hdmInstanceId = hdmManager.getHdmIdB64();
                Log.i("ENTM:MDMBridge", "deviceIdentifier from HDM: " + hdmInstanceId);
            } catch (Exception e2) {
                Log.e("ENTM:MDMBridge", "getDeviceIdentifierFromHdm has " + Log.getStackTraceString(e2));
            }
        }
        return hdmInstanceId;
    }

    /**
     * Synchronized so that concurrent first calls create only one bridge and set the two static
     * managers once; both managers are set before instance is published.
     */
    public static synchronized LicenseBridge getInstance() {
        if (instance == null) {
            LicenseBridge bridge = new LicenseBridge();
            licenseManager = EnterpriseLicenseManager.getInstance(LicenseUtils.getAppContext());
            knoxLicenseManager = KnoxEnterpriseLicenseManager.getInstance(LicenseUtils.getAppContext());
            instance = bridge;
        }
        return instance;
    }

    /**
     * Separate lazily created bridge that does not assign licenseManager or knoxLicenseManager, so
     * static delegates still depend on getInstance.
     */
    public static LicenseBridge getElmInstance() {
        if (elmInstance == null) {
            elmInstance = new LicenseBridge();
        }
        return elmInstance;
    }

    public static String getInstanceId(String pkgName) {
        Log.i("ENTM:MDMBridge", "getInstanceId( pkgName:" + pkgName + " )");
        return licenseManager.getInstanceId(pkgName);
    }

    /**
     * Loads the X.509 certificate from the assets file "certificates/" plus the name ConstantsUtil
     * gives for certificateType, and returns its public key. Any failure, including a missing
     * file, returns null.
     */
    public static PublicKey loadKlmDecryptPublicKey(int certificateType) {
        Log.i("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey().START");
        PublicKey publicKey = null;
        InputStream certificateInputStream = null;
        InputStream is = null;
        try {
            AssetManager am = LicenseUtils.getAppContext().getAssets();
            certificateInputStream = am.open("certificates/".concat(ConstantsUtil.getCertificateFileName(certificateType)));
            is = new BufferedInputStream(certificateInputStream);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate certificate = null;
            // Reads certificates until the stream is drained and keeps only the last one. For
            // example, a file with two concatenated certificates yields the second one's key, and
            // an empty file leaves certificate null.
            while (is.available() > 0) {
                certificate = cf.generateCertificate(is);
            }
            if (certificate != null) {
                publicKey = certificate.getPublicKey();
            }
        } catch (FileNotFoundException e) {
            Log.e("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey has FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey has IOException");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey has Exception");
            e.printStackTrace();
        } finally {
            if (certificateInputStream != null) {
                try {
                    certificateInputStream.close();
                } catch (IOException e) {
                    Log.e("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey has IOException");
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey has IOException");
                    e.printStackTrace();
                }
            }
            Log.i("ENTM:KLMSCertificateUtil", "getKlmKeyDecryptPublicKey().END");
        }
        return publicKey;
    }

    public static LicenseInfo getLicenseInfoFromSdk(String instanceId) {
        Log.i("ENTM:MDMBridge", "getLicenseInfoFromSDK( instanceId:" + instanceId + " )");
        return licenseManager.getLicenseInfo(instanceId);
    }

    public static LicenseInfo getLicenseInfoByAdmin(String pkgName) {
        Log.i("ENTM:MDMBridge", "getLicenseInfoByAdmin( pkgName :" + pkgName + " )");
        return licenseManager.getLicenseInfoByAdmin(pkgName);
    }

    /**
     * A null bundle, or a missing or empty key, throws InvalidKeyException.
     * handleElmActivationRequest maps that to error 3020, separate from other missing extras.
     */
    public static String getLicenseKey(Bundle extra) throws InvalidKeyException {
        String licenseKey = extra == null ? "" : extra.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
        if (!TextUtils.isEmpty(licenseKey)) {
            return licenseKey;
        }
        throw new InvalidKeyException("ENTM:ELMprocess - Invalid com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY");
    }

    /**
     * A null bundle or an empty value throws InvalidParameterException naming the key;
     * handleElmActivationRequest maps this to error 10002.
     */
    public static String getRequiredExtra(Bundle extra, String key) {
        String value;
        if (extra == null) {
            value = "";
        } else {
            value = extra.getString(key);
        }
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        throw new InvalidParameterException("ENTM:ELMprocess - Invalid ".concat(key));
    }

    public static RightsObject getRightsObject(String instanceId) {
        Log.i("ENTM:MDMBridge", "getRightsObject(  instanceId:" + instanceId + " )");
        return licenseManager.getRightsObject(instanceId);
    }

    public static RightsObject getRightsObjectByAdmin(String pkgName) {
        Log.i("ENTM:MDMBridge", "getRightsObject(  pkgName:" + pkgName + " )");
        return licenseManager.getRightsObjectByAdmin(pkgName);
    }

    /**
     * Calls getInstance first so getAllLicenseInfo has a manager. Entries with a null package or
     * instance id are skipped.
     */
    public static void handleAllLicenseValidation() {
        Log.i("ENTM:ELMprocess", "handleAllLicenseValidation().START");
        getInstance();
        LicenseInfo[] licenseInfo = getAllLicenseInfo();
        if (!(licenseInfo == null || licenseInfo.length <= 0)) {
            for (LicenseInfo license : licenseInfo) {
                String instanceId = license.getInstanceId();
                String packageName = license.getPackageName();
                Log.d("ENTM:ELMprocess", "instanceId: " + instanceId + " | pkgName: " + packageName);
                if (!(packageName == null || instanceId == null)) {
                    // Status 1 with type 3 from LicenseUtils is the combination logged as an
                    // active entitlement; it is not revalidated, and every other license gets a
                    // validation request.
                    if (LicenseUtils.getLicenseStatusByPkgName(packageName) == 1 && LicenseUtils.getLicenseTypeByPkgName(packageName) == 3) {
                        Log.d("ENTM:ELMprocess", "Entitlement LicenseStatus is Active.");
                    } else {
                        handleElmValidationRequest(instanceId);
                    }
                }
            }
        }
        Log.i("ENTM:ELMprocess", "handleAllLicenseValidation().END");
    }

    /**
     * Extras are read in order: UUID, package, requester, then key. A failure reports with
     * whatever was read before it. For example, a missing requester reports processUuid and
     * pkgName with a null requester. A null bundle fails before anything is read, with error
     * 10002.
     */
    public static void handleElmActivationRequest(Bundle extra) {
        String processUuid = null;
        String requesterPkgName = null;
        String pkgName = null;
        Log.i("ENTM:ELMprocess", "handleLicenseActivationRequest().START");
        KlmsDataStore dataStore = KlmsDataStore.getInstance();
        try {
            try {
                if (extra == null) {
                    throw new InvalidParameterException("ENTM:ELMprocess" + "extras is null");
                }
                processUuid = getRequiredExtra(extra, "com.samsung.android.knox.intent.extra.LICENSE_DATA_UUID");
                pkgName = getRequiredExtra(extra, "com.samsung.android.knox.intent.extra.LICENSE_DATA_PACKAGENAME");
                requesterPkgName = getRequiredExtra(extra, "com.samsung.android.knox.intent.extra.LICENSE_DATA_REQUEST_PACKAGENAME");
                String licenseKey = getLicenseKey(extra);
                Log.d("ENTM:ELMprocess", "requesterPkgName: " + requesterPkgName + ", targetPkgName: " + pkgName + ", licenseKey: ***");
                // On-premise keys are "=1" followed by Base64 of "<key>!<server url>"
                if (licenseKey.startsWith("=1")) {
                    Log.d("ENTM:ELMprocess", "OnPremise ELM License Pushed.");
                    // Strips the two-character prefix, Base64-decodes the rest as UTF-8, and
                    // splits on "!": the URL is everything after the last "!" and the key is
                    // everything before the first one. For example, decoded "k1!a!b" gives key
                    // "k1" and URL "b". With no "!" at all, the key substring throws and the
                    // generic handler reports 3001.
                    String decoded = new String(Base64.decode(licenseKey.substring(2), Base64.NO_WRAP), StandardCharsets.UTF_8);
                    String onElmUrl = decoded.substring(decoded.lastIndexOf("!") + 1);
                    String enckey = decoded.substring(0, decoded.indexOf("!"));
                    if (onElmUrl == null || enckey == null) {
                        throw new InvalidKeyException("ENTM:ELMprocessDecoded URL/Key is null");
                    }
                    // The current server URL is kept under S_ROLLBACK_ELM_URL before S_ELM_URL is
                    // replaced with the on-premise URL; the decoded key is then activated as
                    // license type "ON1".
                    String serverUrl = ((SharedPreferences) dataStore.storage).getString("S_ELM_URL", null);
                    ((SharedPreferences) dataStore.storage).edit().putString("S_ROLLBACK_ELM_URL", serverUrl).apply();
                    ((SharedPreferences) dataStore.storage).edit().putString("S_ELM_URL", onElmUrl).apply();
                    checkEula(processUuid, enckey, pkgName, "ON1", requesterPkgName);
                } else {
                    String sOnpremiseUrl = "";
                    Log.d("ENTM:ELMprocess", "Normal ELM License Pushed.");
                    // A normal key is refused with OnPremiseActivatedException only when both
                    // checks report on-premise activation, the second one for this target package.
                    if (KlmUtils.isOnPremiseLicenseActive(sOnpremiseUrl)) {
                        Log.d("ENTM:ELMprocess", "Activating normal ELM with OnPremise already active.");
                        if (KlmUtils.isOnPremiseLicenseActive(pkgName)) {
                            Log.e("ENTM:ELMprocess", "Package already has onprem KLM/ELM active.");
                            throw new OnPremiseActivatedException();
                        }
                    }
                    // Normal keys keep the original key string and use license type "PRD".
                    checkEula(processUuid, licenseKey, pkgName, "PRD", requesterPkgName);
                }
            } catch (InvalidParameterException e) {
                Log.e("ENTM:ELMprocess", "handleLicenseActivationRequest() has InvalidParameterException.");
                Error error = PrivacyPolicyUtils.mapElmError(10002);
                getInstance().processLicenseActivationResponseForElm(processUuid, pkgName, "fail", null, null, error, "UNKNOWN", requesterPkgName);
                e.printStackTrace();
            } catch (InvalidKeyException e2) {
                Log.e("ENTM:ELMprocess", "handleLicenseActivationRequest() has InvalidKeyException.");
                Error error2 = PrivacyPolicyUtils.mapElmError(3020);
                getInstance().processLicenseActivationResponseForElm(processUuid, pkgName, "fail", null, null, error2, "UNKNOWN", requesterPkgName);
                e2.printStackTrace();
            } catch (OnPremiseActivatedException e3) {
                Log.e("ENTM:ELMprocess", "On premise license is already activated.");
                Error error3 = PrivacyPolicyUtils.mapElmError(3020);
                getInstance().processLicenseActivationResponseForElm(processUuid, pkgName, "fail", null, null, error3, "UNKNOWN", requesterPkgName);
            } catch (Exception e4) {
                Log.e("ENTM:ELMprocess", "handleLicenseActivationRequest() has Exception.");
                Error error4 = PrivacyPolicyUtils.mapElmError(3001);
                getInstance().processLicenseActivationResponseForElm(processUuid, pkgName, "fail", null, null, error4, "UNKNOWN", requesterPkgName);
                e4.printStackTrace();
            }
        } finally {
            Log.i("ENTM:ELMprocess", "handleLicenseActivationRequest().END");
        }
    }

    /**
     * A null id or "-1" (case-insensitive) stops at once with no report. Otherwise it fetches the
     * rights object and license info, and reports failure 3001 with a null package if the instance
     * id, package name, package version or license type is missing.
     */
    public static void handleElmValidationRequest(String instanceId) {
        Log.i("ENTM:ELMprocess", "handleLicenseValidationRequest().START");
        if (instanceId == null || instanceId.equalsIgnoreCase("-1")) {
            Log.d("ENTM:ELMprocess", "ELM is not activate. Stop process.");
        } else {
            try {
                getInstance();
                RightsObject rightsObject = getRightsObject(instanceId);
                String licenseType = null;
                if (rightsObject != null && rightsObject.getLicenseType() != null) {
                    licenseType = rightsObject.getLicenseType();
                }
                getInstance();
                LicenseInfo licenseInfo = getLicenseInfoFromSdk(instanceId);
                String timeZone = new GregorianCalendar().getTimeZone().getID();
                if (!(licenseInfo == null || licenseInfo.getInstanceId() == null)) {
                    if (licenseInfo.getPackageName() != null
                            && licenseInfo.getPackageVersion() != null
                            && licenseType != null) {
                        Log.d("ENTM:ELMprocess", "handleLicenseValidationRequest(): " + licenseInfo.getInstanceId() + "," + licenseType);
                        String old_Ver = licenseInfo.getPackageVersion();
                        // The installed package version is only logged next to the stored version;
                        // "0.0" is shown when the package is not found.
                        PackageInfo packageInfo = PackageInfoCollector.getPackageInfoForAllUsers(0, licenseInfo.getPackageName());
                        Log.d("ENTM:ELMprocess", "handleLicenseValidationRequest():old_Ver: " + old_Ver + " |new_Ver: " + (packageInfo != null ? packageInfo.versionName : "0.0"));
                        ElmValidateBean bean = new ElmValidateBean();
                        bean.instanceId = licenseInfo.getInstanceId();
                        bean.packageName = licenseInfo.getPackageName();
                        bean.timeZone = timeZone;
                        bean.licenseType = licenseType;

                        // Message type 6 is sent unless the bean reports active and S_ELM_VALIDATE
                        // is false; the preference defaults to true, so validation runs when it
                        // was never written.
                        KlmsMessage msg = new KlmsMessage(6, bean);
                        if (!bean.isActive() || ((SharedPreferences) KlmsDataStore.getInstance().storage).getBoolean("S_ELM_VALIDATE", true)) {
                            KlmsDataStore.getLicenseEngine();
                            KlmsDataStore.processKlmsMessage(msg);
                        } else {
                            Log.d("ENTM:ELMprocess", "handleLicenseValidationRequest(): Validation disabled for ELM key");
                        }
                        return;
                    }
                }
                Error error = PrivacyPolicyUtils.mapElmError(3001);
                getInstance();
                processLicenseValidationResultForElm("fail", null, error, "UNKNOWN", null);
            } catch (NullPointerException e) {
                Log.e("ENTM:ELMprocess", "handleLicenseValidationRequest() has NullPointException.");
                e.printStackTrace();
            } catch (Exception e2) {
                Log.e("ENTM:ELMprocess", "handleLicenseValidationRequest() has Exception.");
                e2.printStackTrace();
            } finally {
                Log.i("ENTM:ELMprocess", "handleLicenseValidationRequest().END");
            }
        }
    }

    /**
     * Any non-null version, including an empty string, counts as valid.
     */
    public static boolean isHdmVersionValid(String version) {
        Log.i("ENTM:MDMBridge", "Hdm version: " + version);
        return version != null;
    }

    // Callback not used by this bridge.
    @Override
    public void onReady() {
    }

    // Callback not used by this bridge.
    @Override
    public void onResult(int klmResumeStatus, Serializable resumeData) {
    }

    /**
     * Forwards the result to the SDK's observers for that package; it requires that getInstance
     * has already run.
     */
    public static void notifyKlmDeactivation(String pkgName, LicenseResult licenseResult) {
        Log.i("ENTM:MDMBridge", "notifyKlmDeactivation( pkgName: " + pkgName + ", licenseResult: " + licenseResult + " )");
        licenseManager.notifyKlmObservers(pkgName, licenseResult);
    }

    /**
     * With sKeyUsed false, this only logs. With true, it removes the stored server URL and server
     * address, re-enables validation, sets S_ELM_SPD, marks the license not activated, and writes
     * the two system settings to 0 and 2. It then reschedules the validation alarm through
     * LicenseUtils. Each preference edit is applied on its own.
     */
    public synchronized void recoverSKeyStatus(KlmsDataStore klmsInstance, boolean sKeyUsed) {
        Log.i("ENTM:MDMBridge", "RecoverySKeyStatus().START");
        if (sKeyUsed) {
            ((SharedPreferences) klmsInstance.storage).edit().remove("S_ELM_URL").apply();
            ((SharedPreferences) klmsInstance.storage).edit().putBoolean("S_ELM_VALIDATE", true).apply();
            ((SharedPreferences) klmsInstance.storage).edit().putBoolean("S_ELM_SPD", true).apply();
            ((SharedPreferences) klmsInstance.storage).edit().putBoolean("S_ELM_ACTIVATED", false).apply();
            ((SharedPreferences) klmsInstance.storage).edit().remove("ELM_SERVER_ADDR").apply();
            try {
                ContentResolver instance = LicenseUtils.getAppContext().getContentResolver();
                // Writing to Settings.System can throw, for example without write permission; such
                // errors are logged, and the preference changes made above stay in place.
                Settings.System.putInt(instance, "elm_skey_activation", 0);
                Settings.System.putInt(instance, "elm_skey_activation_state", 2);
                Log.d("ENTM:MDMBridge", "RecoverySKeyStatus : Get elm_skey_activation_state = " + Settings.System.getInt(instance, "elm_skey_activation_state"));
                Log.d("ENTM:MDMBridge", "RecoverySKeyStatus : Get elm_skey_activation = " + Settings.System.getInt(instance, "elm_skey_activation"));
                LicenseUtils.modifyElmValidationAlarm();
            } catch (Settings.SettingNotFoundException e) {
                Log.e("ENTM:MDMBridge", "RecoverySKeyStatus : SettingNotFoundException.");
                e.printStackTrace();
            } catch (Exception e2) {
                Log.e("ENTM:MDMBridge", "RecoverySKeyStatus : Exception.");
                e2.printStackTrace();
            }
            Log.d("ENTM:MDMBridge", "RecoverySKeyStatus : ELM S key doesn't be activated.");
        }
        Log.i("ENTM:MDMBridge", "RecoverySKeyStatus().END");
    }

    /**
     * A status code of 3050 builds its own error: code 206 with the package's signature hashes
     * joined by commas. Every other code is mapped by mapKlmError. The result is forwarded only
     * when at least one package name is non-null, and the version and signatures come from
     * packageName.
     */
    public static void sendResultToMdm(int httpStatusCode, int statusCode, int operation, String subResult, String processUuid, String packageName, String requesterPkgName, RightsObject rightsObject, String failReason) {
        Log.i("ENTM:MDMBridge", "sendResultToMDM(  httpResponseCode:" + httpStatusCode + ", applicationResponseCode:" + statusCode + ", result_type:" + operation + ", msg:" + subResult + ", pkgName:" + packageName + ", requesterPkgName:" + requesterPkgName + ", processUuid:" + processUuid + " )");
        if (rightsObject != null) {
            Log.d("ENTM:MDMBridge", "sendResultToMDM( RO:" + rightsObject);
        }
        PackageInfoCollector packageInfoCollector;
        Error error = statusCode != 3050 ? PrivacyPolicyUtils.mapKlmError( httpStatusCode, statusCode  ) : new Error(httpStatusCode, 206, "Package signature mismatch (" + String.join(",", new PackageInfoCollector(packageName).getSignatureHashes()) + ")");
        if (packageName != null || requesterPkgName != null) {
            packageInfoCollector = new PackageInfoCollector(packageName);
            KnoxEnterpriseLicenseManager knoxInstance = KnoxEnterpriseLicenseManager.getInstance(LicenseUtils.getAppContext());
            // The log entry is saved before the SDK call, so it is recorded even if
            // processLicenseResponse throws.
            LicenseUtils.saveLogData(LicenseUtils.buildKlmLog(packageName, requesterPkgName, failReason, operation, statusCode, error.getErrorDescription()));
            Log.d("ENTM:MDMBridge", "processLicenseResponseForKLM(): " + knoxInstance.processLicenseResponse(processUuid, packageName, packageInfoCollector.getVersionName(), packageInfoCollector.getSignatureHashes(), subResult, error, operation, requesterPkgName, rightsObject));
            return;
        }
        Log.d("ENTM:MDMBridge", "PackageName is NULL. Cannot Notify to MDM.");
    }

    /**
     * Relies on the static licenseManager, so callers reach it through getInstance(). A "fail"
     * status (any case) first rolls back on-premise settings, so the stored URL state is restored
     * before the SDK is told.
     */
    public void processLicenseActivationResponseForElm(String processUuid, String pkgName, String status, String instanceId, RightsObject rightsObject, Error error, String permission, String requesterPkgName) {
        Log.i("ENTM:MDMBridge", "processLicenseActivationResponseForELM( pkgName:" + pkgName + ", status:" + status + ", instanceId:" + instanceId + ", permGroup:" + permission + ", requesterPkgName:" + requesterPkgName + ", processUuid:" + processUuid + " )");
        if (status != null && status.equalsIgnoreCase("fail")) {
            recoverOnPremiseLicenseStatus();
        }
        PackageInfoCollector packageInfoCollector = new PackageInfoCollector(pkgName);
        Log.d("ENTM:MDMBridge", "processLicenseActivationResponse(): " + licenseManager.processLicenseActivationResponse(processUuid, pkgName, packageInfoCollector.getVersionName(), packageInfoCollector.getSignatureHashes(), status, instanceId, rightsObject, error, permission, requesterPkgName));
        LicenseUtils.saveLogData(LicenseUtils.buildElmLog(pkgName, requesterPkgName, "Activation", error));
    }

    /**
     * Same reporting as activation but without on-premise recovery, and the log entry is built
     * with a null requester and labeled "Validation".
     */
    public static void processLicenseValidationResultForElm(String status, RightsObject rightsObject, Error error, String permGroup, String pkgName) {
        Log.i("ENTM:MDMBridge", "processLicenseValidationResultForELM( pkgName:" + pkgName + ", status:" + status + ", permGroup:" + permGroup + " )");
        PackageInfoCollector packageInfoCollector = new PackageInfoCollector(pkgName);
        Log.d("ENTM:MDMBridge", "processLicenseValidationResult(): " + licenseManager.processLicenseValidationResult(status, rightsObject, error, permGroup, pkgName, packageInfoCollector.getVersionName(), packageInfoCollector.getSignatureHashes()));
        LicenseUtils.saveLogData(LicenseUtils.buildElmLog(pkgName, null, "Validation", error));
    }

    /**
     * If S_ELM_ACTIVATED is false, any remaining S_ELM_URL alone triggers a reset. If it is true,
     * a reset happens only when no license's rights object has a type starting with "ON".
     * Exceptions are logged and leave the settings as they were.
     */
    public synchronized void recoverOnPremiseLicenseStatus() {
        Log.i("ENTM:MDMBridge", "recoveryOnpremiseLicenseStatusProcessing().START");
        try {
            KlmsDataStore klmsInstance = KlmsDataStore.getInstance();
            if (klmsInstance != null) {
                if (((SharedPreferences) klmsInstance.storage).getBoolean("S_ELM_ACTIVATED", false)) {
                    LicenseInfo[] getLicenseInfo = getAllLicenseInfo();
                    // An empty or null license list counts as no on-premise license, so the reset
                    // runs.
                    boolean sKeyUsed = getLicenseInfo == null || getLicenseInfo.length <= 0;
                    if (!sKeyUsed) {
                        // sKeyUsed ends true only if no entry matches "ON". For example, types
                        // [PRD, ON1] set true on the first entry, then false and break on the
                        // second, so nothing is reset.
                        for (int i = 0; i < getLicenseInfo.length; i++) {
                            RightsObject rightsObject = getRightsObjectByAdmin(getLicenseInfo[i].getPackageName());
                            if (rightsObject != null && rightsObject.getLicenseType().startsWith("ON")) {
                                sKeyUsed = false;
                                Log.d("ENTM:MDMBridge", "recoveryOnpremiseLicenseStatusProcessing(). ONS Exist.");
                                break;
                            }
                            sKeyUsed = true;
                        }
                    }
                    if (sKeyUsed) {
                        recoverSKeyStatus(klmsInstance, sKeyUsed);
                    }
                } else if (((SharedPreferences) klmsInstance.storage).getString("S_ELM_URL", null) != null) {
                    recoverSKeyStatus(klmsInstance, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i("ENTM:MDMBridge", "recoveryOnpremiseLicenseStatusProcessing().END");
        }
    }
}
