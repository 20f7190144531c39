/*
 * Keeps one untyped storage object that acts as a preference store, a SQLite helper, an app
 * context or a profile install receiver, depending on which constructor or factory built the
 * instance. Each method casts storage to the type it needs, so calling a method on an instance
 * built for another role throws a ClassCastException. getInstance builds the preference-backed
 * singleton that holds server settings, EULA acceptances and device identifiers, and
 * getLicenseEngine builds the context-backed one that checkEulaAcceptance uses for system
 * services. Database-backed instances open and close a database on each call while holding the
 * instance lock, reading and writing the deviceinfo table. Static helpers route license messages
 * to their handlers by state, and turn license, EULA log and KLM log cursors into pipe-separated
 * text.
 */
package app.device;

import android.os.Build;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.samsung.klmsagent.common.KLMSApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import app.license.KlmsMessage;
import app.license.KlmUtils;
import app.license2.LicenseActivationHandler;
import app.license2.LicenseProcessor;
import common.ProfileInstallerCallback;
import common.StateMapper;
import license.DeviceInfoRecord;
import license.KlmsDatabaseHelper;
import license.TableRecord;
import license.bean.ElmActivationBean;
import license.bean.ElmValidateBean;
import license.bean.KlmActivationBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;
import license.bean.LicenseBean;
import common.ConstantsUtil;

/**
 * The profile installer callbacks work only on an instance built with the ProfileInstallReceiver
 * constructor, because onInstallResult casts storage to that receiver.
 */
public final class KlmsDataStore implements ProfileInstallerCallback {
    /**
     * Preference-backed singleton, created lazily by getInstance and shared by every static
     * preference helper.
     */
    public static KlmsDataStore instance;
    /**
     * Context-backed singleton, created lazily by getLicenseEngine; its storage is the Context
     * that checkEulaAcceptance casts to reach DevicePolicyManager.
     */
    public static KlmsDataStore engineInstance;

    // Shared preferences, database helper, context or install receiver, depending on how this was built
    public Object storage;

    /**
     * onInstallResult passes its result code back to this receiver.
     */
    public KlmsDataStore(ProfileInstallReceiver receiver) {
        this.storage = receiver;
    }

    /**
     * Wraps the process-wide database helper, which is created once under the helper class lock so
     * that concurrent constructors share one helper.
     */
    public KlmsDataStore(Context context) {
        KlmsDatabaseHelper helper;
        synchronized (KlmsDatabaseHelper.class) {
            if (KlmsDatabaseHelper.instance == null) {
                // Before Android R the helper uses the normal app context. From R on it uses
                // device-protected storage, so the database stays reachable before the user first
                // unlocks the device.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    KlmsDatabaseHelper.instance = new KlmsDatabaseHelper(context.getApplicationContext());
                } else {
                    KlmsDatabaseHelper.instance = new KlmsDatabaseHelper(context.getApplicationContext().createDeviceProtectedStorageContext());
                }
            }
            helper = KlmsDatabaseHelper.instance;
        }
        this.storage = helper;
    }

    /**
     * Leaves storage null; the factory methods fill it in right after construction.
     */
    public KlmsDataStore() {
    }


    /**
     * Always works on the preference singleton, whichever instance or thread calls it. Writing
     * null through the SharedPreferences editor removes the key, so both the policy key and the
     * on-premise GSLB entry end up absent. The two edits are applied asynchronously, one after the
     * other.
     */
    public static void clearServerSettings() {
        KlmsDataStore dataStore = getInstance();
        // setPolicyKey(null) takes its null branch, which clears klms_policy_key.
        dataStore.setPolicyKey(null);
        ((SharedPreferences) dataStore.storage).edit()
                .remove("ON_PREM_KLMS_SERVER_ADDR")
                .apply();
        ((SharedPreferences) dataStore.storage).edit()
                .putString("on_premise_gslb", null)
                .apply();
    }

    /**
     * Clears the on-premise settings and the policy key first, then the main server address. EULA
     * acceptances, agent version and device identifier are left as they are.
     */
    public static void clearPreferences() {
        Log.d("ENTM:KLMSharedPreferences", "Clearing the shared preference");
        clearServerSettings();
        KlmsDataStore dataStore = getInstance();
        dataStore.setKlmsServerAddr(null);
    }

    /**
     * Synchronized, so concurrent first callers still create only one preference singleton. The
     * preference file comes from the ordinary app context before R and from device-protected
     * storage on R and later, so the two API ranges read different files.
     */
    public static synchronized KlmsDataStore getInstance() {
        if (instance == null) {
            Context context;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Log.d("ENTM:KLMSApplication", "getAppContext");
                context = KLMSApplication.instance.getApplicationContext();
            } else {
                Log.d("ENTM:KLMSApplication", "getDeviceProtectedStorageApplication");
                context = KLMSApplication.instance.createDeviceProtectedStorageContext();
            }

            KlmsDataStore dataStore = new KlmsDataStore();
            dataStore.storage = context.getSharedPreferences("klmsagent.preferences", Context.MODE_PRIVATE);
            instance = dataStore;
        }

        return instance;
    }

    /**
     * Returns the Context-backed instance. checkEulaAcceptance must be called on this instance,
     * not on the preference singleton, because it casts storage to Context.
     */
    public static KlmsDataStore getLicenseEngine() {
        if (engineInstance == null) {
            Context context = LicenseUtils.getAppContext();
            KlmsDataStore engine = new KlmsDataStore();
            Log.i("ENTM:LicenseEngine", "LicenseEngine( context ).");
            engine.storage = context;
            engineInstance = engine;
        }
        return engineInstance;
    }

    public void setEulaText(String eulaText) {
        ((SharedPreferences) this.storage).edit()
                .putString("eula_text", eulaText)
                .apply();
    }

    /**
     * Copies the stored set into a new HashSet, so callers can add to it without touching the
     * instance SharedPreferences returns, which must not be modified. If nothing is stored yet,
     * the result is an empty set.
     */
    public HashSet getEulaAcceptedPackages() {
        return new HashSet(((SharedPreferences) this.storage).getStringSet("KLMS_EULA_AGREEMENTS", new HashSet<String>()));
    }

    /**
     * Overwrites the whole stored set. The raw HashSet must hold only strings, since putStringSet
     * stores a Set of String.
     */
    public void saveEulaAcceptedPackages(HashSet packages) {
        Log.d("ENTM:KLMSharedPreferences", "will save eula accepted packages: " + packages);
        ((SharedPreferences) this.storage).edit()
                .putStringSet("KLMS_EULA_AGREEMENTS", packages)
                .apply();
    }

    /**
     * Acceptance is checked in a fixed order, from cheapest to costliest: type shortcut, passlist,
     * stored acceptances, then device or profile owner state. Only the owner-based paths add the
     * package to the stored set (log codes 4 and 5). Passlist (3), already-accepted (7) and bypass
     * (6) only write a log entry. Both pkgName and requesterPkgName must be non-null, because isInEulaPasslist
     * calls equals on requesterPkgName and switches on pkgName.
     */
    public boolean checkEulaAcceptance(String licenseType, String pkgName, String requesterPkgName) {
        // Becomes true only on the China path, when the profile owner check passes.
        boolean profileOwnerLicensed = false;
        // License types are compared ignoring case, so "on1" also returns true at once, with no
        // log entry and no system lookup.
        if ("ON1".equalsIgnoreCase(licenseType) || "KNOX_ONS".equalsIgnoreCase(licenseType)) {
            return true;
        } else if (isInEulaPasslist(pkgName, requesterPkgName)) {
            StringBuilder sb = new StringBuilder();
            if (requesterPkgName.equalsIgnoreCase(pkgName)) {
                sb.append(pkgName);
            } else {
                sb.append(requesterPkgName);
                sb.append("(");
                sb.append(pkgName);
                sb.append(")");
            }
            LicenseUtils.saveEulaLog(3, sb.toString());
            return true;
        } else {
            // Stored acceptances are always read from the preference singleton, because this
            // instance's storage is a Context here.
            KlmsDataStore dataStore = getInstance();
            if (dataStore.getEulaAcceptedPackages().contains(pkgName)) {
                LicenseUtils.saveEulaLog(7, pkgName);
                return true;
            }
            // The region decides which ownership check runs. China devices need an owner whose
            // package holds an active license, while other devices only need to be managed or to
            // have the app inside a profile owner.
            boolean china = DeviceInfoCollector.isChina();
            Context context = (Context) this.storage;
            if (china) {
                boolean deviceOwnerLicensed;
                ComponentName deviceOwnerComponent = null;
                boolean componentFetched = false;
                Log.i("ENTM:KLMUtils", "isDeviceOwnerWithLicense().START");
                Log.i("ENTM:KLMUtils", "getPoPackgetDOComponentageName().START");
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (devicePolicyManager != null) {
                    try {
                        // The method is called by reflection. If the call throws, the exception is
                        // caught and logged, and the component stays null, which counts as not
                        // licensed below.
                        deviceOwnerComponent = (ComponentName) LicenseUtils.invokeMethodReflectively(devicePolicyManager, "getDeviceOwnerComponentOnAnyUser");
                        componentFetched = true;
                    } catch (Exception e) {
                        Log.e("ENTM:KLMUtils", "isDeviceManaged() has Exception.");
                        e.printStackTrace();
                    }
                }
                // Only logged when the device owner component could not be fetched
                if (!componentFetched) {
                    Log.i("ENTM:KLMUtils", "getDOComponent().END");
                }
                // With no device owner component the device owner check fails and the profile
                // owner check runs next.
                if (deviceOwnerComponent != null) {
                    deviceOwnerLicensed = KlmUtils.isKnoxLicenseActive(deviceOwnerComponent.getPackageName());
                } else {
                    deviceOwnerLicensed = false;
                }
                Log.i("ENTM:KLMUtils", "isDeviceOwnerWithLicense().END:" + deviceOwnerLicensed);
                if (!deviceOwnerLicensed) {
                    Log.i("ENTM:KLMUtils", "isProfileOwnerOrAppInProfileOwnerWithLicense().START");
                    // The profile owner is only consulted when the device owner check failed, so profileOwnerLicensed
                    // stays false whenever deviceOwnerLicensed is true.
                    KlmsMessage klmsMessage = KlmUtils.getProfileOwnerComponent(context, -1);
                    // The checks short-circuit left to right, so the payload is cast to
                    // ComponentName only when a profile owner message exists. The app must also
                    // sit inside that profile owner for the check to pass.
                    if (klmsMessage != null
                            && KlmUtils.isKnoxLicenseActive(((ComponentName) klmsMessage.payload).getPackageName())
                            && KlmUtils.isAppInProfileOwner(context, pkgName, klmsMessage)) {
                        profileOwnerLicensed = true;
                    }
                    Log.i("ENTM:KLMUtils", "isProfileOwnerOrAppInProfileOwnerWithLicense().END:" + profileOwnerLicensed);
                }
                // Either owner path stores the package with log code 4, so later calls return at
                // the stored-acceptance check and skip these system lookups.
                if (deviceOwnerLicensed || profileOwnerLicensed) {
                    dataStore.addEulaAcceptedPackage(4, pkgName);
                    return true;
                }
            } else {
                Log.i("ENTM:KLMUtils", "isDeviceManaged().START");
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                boolean deviceManaged = false;
                try {
                    // If the reflective call throws, or returns null so that unboxing throws, the
                    // exception is caught and the device is treated as unmanaged.
                    if ((Boolean) LicenseUtils.invokeMethodReflectively(devicePolicyManager, "isDeviceManaged")) {
                        Log.d("ENTM:KLMUtils", "isDeviceManaged(True) ");
                        deviceManaged = true;
                    }
                } catch (Exception e) {
                    Log.e("ENTM:KLMUtils", "isDeviceManaged() has Exception.");
                    e.printStackTrace();
                }
                if (!deviceManaged) {
                    Log.i("ENTM:KLMUtils", "isDeviceManaged().END");
                    // Passing a null message leaves isAppInProfileOwner to find the profile owner
                    // on its own.
                    if (!KlmUtils.isAppInProfileOwner(context, pkgName, null)) {
                        // The returned bridge is not used; licenseManager is then read as a static
                        // field.
                        LicenseBridge.getInstance();
                        Log.i("ENTM:MDMBridge", "isEulaBypassAllowed( pkgName :" + pkgName + " )");
                        // A bypass is logged with code 6 but not stored, so it is checked again on
                        // every later call.
                        if (LicenseBridge.licenseManager.isEulaBypassAllowed(pkgName)) {
                            LicenseUtils.saveEulaLog(6, pkgName);
                            return true;
                        }
                        return false;
                    }
                }
                // Reached when the device is managed or the app is inside a profile owner. The
                // package is stored with code 5.
                dataStore.addEulaAcceptedPackage(5, pkgName);
                return true;
            }
            // Reached only on the China path when neither owner is licensed; nothing is logged or
            // stored.
            return false;
        }
    }

    /**
     * Reads, extends and rewrites the set on this instance, so it must be called on the preference
     * singleton, as checkEulaAcceptance does. A package already in the set causes no write and no
     * log entry, so each package is logged at most once until the set is cleared.
     */
    public void addEulaAcceptedPackage(int logCode, String pkgName) {
        HashSet eulaAcceptedPackages = getEulaAcceptedPackages();
        if (!eulaAcceptedPackages.contains(pkgName)) {
            eulaAcceptedPackages.add(pkgName);
            saveEulaAcceptedPackages(eulaAcceptedPackages);
            LicenseUtils.saveEulaLog(logCode, pkgName);
            Log.d("ENTM:KLMSharedPreferences", "addEulaAcceptedPackage: " + pkgName);
        }
    }

    @Override
    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Turns profile installer result codes into readable names for logging. Code 9 and any code
     * not listed leave the name empty, and every code is still passed on to the receiver.
     */
    @Override
    public void onInstallResult(int resultCode, Serializable payload) {

        String resultName = "";
        switch (resultCode) {
            case 1:
                resultName = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                resultName = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                resultName = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                resultName = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                resultName = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                resultName = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                resultName = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                resultName = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }

        // Codes 6, 7 and 8 are logged as errors with the payload cast to Throwable, so for these
        // codes the payload must be a Throwable or null.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultName, (Throwable) payload);
        } else {
            Log.d("ProfileInstaller", resultName);
        }

        ((ProfileInstallReceiver) this.storage).setResultCode(resultCode);

    }

    /**
     * The message state indexes the array from StateMapper.getStateValues(15), and the ordinal of
     * the value found there picks the handler. Validation and deactivation requests run on a new
     * LicenseProcessor, while the matching responses and all activation messages go to static
     * methods. Ordinals 3 and 8 and any unlisted ordinal only reach the default log. Any
     * exception, such as a state outside the array or a payload of the wrong bean class, is caught
     * and logged, so callers never see a failure.
     */
    public static void processKlmsMessage(KlmsMessage klmsMessage) {
        Log.i("ENTM:LicenseEngine", "processKLMSMessage().START");
        int[] stateValues = StateMapper.getStateValues(15);
        try {
            // A negative or too-large state throws ArrayIndexOutOfBoundsException, which the catch
            // below handles.
            switch (StateMapper.getStateOrdinal(stateValues[klmsMessage.state])) {
                case 0:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( UNKNOWN_STATE ). ");
                    break;
                case 1:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage.( GSLB_CALL ). ");
                    // The payload's isActive flag chooses which server configuration sends the
                    // GSLB request.
                    LicenseUtils.getServerConfig(((LicenseBean) klmsMessage.payload).isActive()).processRequest((LicenseBean) klmsMessage.payload);
                    break;
                case 2:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage.( GSLB_POLICY_CALL ). ");
                    LicenseUtils.getServerConfig(((LicenseBean) klmsMessage.payload).isActive()).processOnPremisePolicyRequest((LicenseBean) klmsMessage.payload);
                    break;
                case 4:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( ELM_ACTIVATE_REQUEST ). ");
                    LicenseActivationHandler.processRegisterRequest((ElmActivationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 5:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( ELM_ACTIVATE_RESPONSE ). ");
                    LicenseActivationHandler.processRegisterResponse((ElmActivationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 6:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( ELM_VALIDATE_REQUEST ). ");
                    new LicenseProcessor().processValidateRequest((ElmValidateBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 7:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( ELM_VALIDATE_RESPONSE ). ");
                    LicenseProcessor.processValidateResponse((ElmValidateBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 9:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( KLM_ACTIVATE_REQUEST ). ");
                    LicenseActivationHandler.processActivationRequest((KlmActivationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 10:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( KLM_ACTIVATE_RESPONSE ). ");
                    LicenseActivationHandler.processActivationResponse((KlmActivationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 11:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( KLM_VALIDATION_REQUEST ). ");
                    new LicenseProcessor().processValidationRequest((KlmValidationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 12:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( KLM_VALIDATION_RESPONSE ). ");
                    LicenseProcessor.processValidationResponse((KlmValidationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 13:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( KLM_DEACTIVATION_REQUEST ). ");
                    new LicenseProcessor().processDeactivationRequest((KlmDeactivationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                case 14:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( KLM_DEACTIVATION_RESPONSE ). ");
                    LicenseProcessor.processDeactivationResponse((KlmDeactivationBean) ((LicenseBean) klmsMessage.payload));
                    break;
                default:
                    Log.d("ENTM:LicenseEngine", "processKLMSMessage( DEFAULT ).");
                    break;
            }
        } catch (Exception e) {
            Log.i("ENTM:LicenseEngine", "processKLMSMessage() has Exception.");
            e.printStackTrace();
        } finally {
            Log.i("ENTM:LicenseEngine", "processKLMSMessage().END");
        }
    }


    /**
     * The requester is checked first, so the listed requester passes for any package. The
     * requester comparison is exact and case-sensitive, unlike the case-insensitive comparison
     * checkEulaAcceptance uses for its log text. Switching on a null pkgName throws a
     * NullPointerException.
     */
    public static boolean isInEulaPasslist(String pkgName, String requesterPkgName) {
        if (requesterPkgName.equals("com.sec.knox.kccagent")) {
            return true;
        }
        switch (pkgName) {
            case "com.samsung.android.knox.kpu":
            case "com.sec.enterprise.knox.cloudmdm.smdms.agent.myknox":
            case "com.samsung.android.knox.kpu.poc":
            case "com.samsung.android.knox.kpu.beta":
            case "com.samsung.android.knox.kpu.demo":
            case "com.sec.knox.kccagent":
            case "com.sec.android.app.shealth":
            case "com.samsung.android.app.smartscan":
            case "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox":
                Log.d("ENTM:LicenseEngine", "isInEulaPasslist(true).pkgName: " + pkgName);
                return true;
            default:
                Log.d("ENTM:LicenseEngine", "isInEulaPasslist(false).pkgName: " + pkgName);
                return false;
        }
    }


    /**
     * Only ever sets the flag to true; nothing in this class clears it.
     */
    public void setActivatedAfterReset() {
        ((SharedPreferences) this.storage).edit()
                .putBoolean("HAS_ACTIVATED_AFTER_RESET", true).apply();
    }

    /**
     * Both branches write the value; a null version removes AGENT_VERSION, as the editor treats a
     * null string as a removal.
     */
    public void setAgentVersion(String version) {
        if (version == null) {
            ((SharedPreferences) this.storage).edit()
                    .putString("AGENT_VERSION", null).apply();
        } else {
            ((SharedPreferences) this.storage).edit()
                    .putString("AGENT_VERSION", version).apply();
        }
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        ((SharedPreferences) this.storage).edit()
                .putString("DEVICE_IDENTIFIER_HDM", deviceIdentifier).apply();
    }

    /**
     * Returns null when no identifier has been set, or after clearDeviceIdentifier.
     */
    public String getDeviceIdentifier() {
        return ((SharedPreferences) this.storage).getString("DEVICE_IDENTIFIER_HDM", null);
    }

    public void clearDeviceIdentifier() {
        ((SharedPreferences) this.storage).edit()
                .remove("DEVICE_IDENTIFIER_HDM").apply();
    }

    public void setKlmsServerAddr(String serverAddr) {
        Log.d("ENTM:KLMSharedPreferences", "setKLMSServerAddr(): " + serverAddr);
        ((SharedPreferences) this.storage).edit()
                .putString("KLMS_SERVER_ADDR", serverAddr).apply();
    }

    /**
     * Stores the JSON as text via toString. A null key removes the entry, which is how
     * clearServerSettings resets it.
     */
    public void setPolicyKey(JSONObject policyKey) {
        if (policyKey == null) {
            ((SharedPreferences) this.storage).edit()
                    .putString("klms_policy_key", null).apply();
        } else {
            ((SharedPreferences) this.storage).edit()
                    .putString("klms_policy_key", policyKey.toString()).apply();
        }
    }

    public void setVersion(String version) {
        ((SharedPreferences) this.storage).edit()
                .putString("version", version).apply();
    }

    /**
     * Updates the deviceinfo row whose _id equals the record's row id and returns the number of
     * rows changed, which is 0 when no such row exists. The database is closed in finally, and an
     * exception from update still reaches the caller.
     */
    public synchronized int updateData(DeviceInfoRecord deviceInfoRecord) {
        SQLiteDatabase writableDatabase = ((KlmsDatabaseHelper) this.storage).getWritableDatabase();
        try {
            int update = writableDatabase.update("deviceinfo", deviceInfoRecord.toContentValues(), "_id=?", new String[]{deviceInfoRecord.getRowIdString()});
            Log.d("ENTM:DataSource", "updateData() - " + update);
            return update;
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Closes the shared helper itself, which all database-backed instances use, not just this
     * one's last database handle.
     */
    public synchronized void close() {
        ((KlmsDatabaseHelper) this.storage).close();
    }


    /**
     * Follows SQLiteDatabase.delete, so a null whereClause deletes every row of the table. The
     * deleted count is only logged, not returned.
     */
    public synchronized void deleteData(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase writableDatabase = ((KlmsDatabaseHelper) this.storage).getWritableDatabase();
        try {
            int delete = writableDatabase.delete(table, whereClause, whereArgs);
            Log.d("ENTM:DataSource", "deleteTables() - " + delete);
        } finally {
            writableDatabase.close();
        }
    }

    /**
     * Copies one cursor column into the record by column name, using Android's cursor type codes:
     * 1 integer, 2 float, 3 string, 4 blob and 0 null. Null and blob columns leave the field
     * unset. A float column is read with getFloat, so a double value loses precision; for example
     * 0.1 stored as a double comes back as about 0.10000000149.
     */
    public synchronized void extractValue(Cursor cursor, DeviceInfoRecord deviceInfoRecord, int columnIndex) {
        int type = cursor.getType(columnIndex);
        if (type != 0) {
            switch (type) {
                case 1:
                    deviceInfoRecord.setField(cursor.getColumnName(columnIndex), cursor.getInt(columnIndex));
                    return;
                case 2:
                    deviceInfoRecord.setField(cursor.getColumnName(columnIndex), cursor.getFloat(columnIndex));
                    return;
                case 3:
                    deviceInfoRecord.setField(cursor.getColumnName(columnIndex), cursor.getString(columnIndex));
                    return;
                case 4:
                    Log.d("ENTM:DataSource", "Cursor.FIELD_TYPE_BLOB : Do not use this.");
                    return;
                default:
                    Log.e("ENTM:DataSource", "extractValue(): Not matched.");
                    return;
            }
        }
        cursor.getColumnName(columnIndex);
    }

    /**
     * selection is a WHERE clause with a single placeholder, which is bound to the record's row id. When
     * it is null, every row of deviceinfo is returned. On any exception the rows read so far are
     * still returned.
     */
    public synchronized ArrayList fetchData(String selection, DeviceInfoRecord deviceInfoRecord) {
        SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) this.storage).getReadableDatabase();
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = selection == null
                    ? readableDatabase.query("deviceinfo", deviceInfoRecord.getColumnNames(), null, null, null, null, null)
                    : readableDatabase.query("deviceinfo", deviceInfoRecord.getColumnNames(), selection, new String[]{deviceInfoRecord.getRowIdString()}, null, null, null);

            while (cursor.moveToNext()) {
                DeviceInfoRecord record = new DeviceInfoRecord();
                // Reads the first 13 columns by position, so getColumnNames must list at least 13.
                // Otherwise the exception is caught and the rows built so far are returned.
                for (int i = 0; i < 13; i++) {
                    extractValue(cursor, record, i);
                }
                arrayList.add(record);
            }
            Log.d("ENTM:DataSource", "Fetched Data from data base count : " + arrayList.size());
        } catch (Exception e) {
            Log.e("ENTM:DataSource", "fetchData(String query, T obj) has Exception.");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The database is closed after every call and reopened by the next one, even when the
            // query throws.
            readableDatabase.close();
        }
        return arrayList;
    }

    /**
     * Unlike fetchData, the placeholders are bound to the caller's strings rather than to the
     * record's row id. The number of selectionArgs must match the number of placeholders in selection.
     */
    public synchronized ArrayList fetchDataWithArgs(String selection, DeviceInfoRecord deviceInfoRecord, String... selectionArgs) {
        // A null selection returns every row and ignores selectionArgs.
        SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) this.storage).getReadableDatabase();
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = selection == null
                    ? readableDatabase.query("deviceinfo", deviceInfoRecord.getColumnNames(), null, null, null, null, null)
                    : readableDatabase.query("deviceinfo", deviceInfoRecord.getColumnNames(), selection, selectionArgs, null, null, null);

            while (cursor.moveToNext()) {
                DeviceInfoRecord record = new DeviceInfoRecord();
                for (int i = 0; i < 13; i++) {
                    extractValue(cursor, record, i);
                }
                arrayList.add(record);
            }
            Log.d("ENTM:DataSource", "Fetched Data from data base count : " + arrayList.size());
        } catch (Exception e) {
            Log.e("ENTM:DataSource", "fetchData(String query, T obj, String... selectionArgs) has Exception.");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readableDatabase.close();
        }
        return arrayList;
    }

    /**
     * Unlike the two fetch methods, selection and selectionArgs go straight to the query. A null
     * selection therefore returns every row, and an exception gives back a partial list.
     */
    public synchronized ArrayList queryDeviceInfo(String selection, DeviceInfoRecord deviceInfoRecord, String... selectionArgs) {
        SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) this.storage).getReadableDatabase();
        ArrayList arrayList = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = readableDatabase.query("deviceinfo", deviceInfoRecord.getColumnNames(), selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                DeviceInfoRecord record = new DeviceInfoRecord();
                for (int i = 0; i < 13; i++) {
                    extractValue(cursor, record, i);
                }
                arrayList.add(record);
            }
            Log.d("ENTM:DataSource", "Fetched Data from data base count : " + arrayList.size());
        } catch (Exception e) {
            Log.e("ENTM:DataSource", "fetchData(String query, T obj, String sort, String... selectionArgs) has Exception.");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            readableDatabase.close();
        }
        return arrayList;
    }


    /**
     * Locks on the instance, the same lock the synchronized methods use, so an insert never
     * overlaps another database call on this instance. SQLiteDatabase.insert returns -1 on
     * failure, which becomes false; any other row id gives true.
     */
    public boolean saveData(TableRecord tableRecord) {
        synchronized (this) {
            SQLiteDatabase writableDatabase = ((KlmsDatabaseHelper) this.storage).getWritableDatabase();
            try {
                long insert = writableDatabase.insert(tableRecord.getTableName(), null, tableRecord.toContentValues());
                Log.d("ENTM:DataSource", "saveData() - " + insert);
                if (insert == -1) {
                    return false;
                }
            } finally {
                writableDatabase.close();
            }
        }
        return true;
    }


    /**
     * Writes a space-separated header and then one pipe-separated line per row. An empty cursor
     * produces an empty string with no header.
     */
    public static String formatLicenseTable(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        if (cursor.moveToFirst()) {
            sb.append("_id     PACKAGE_NAME     LICENSE_STATUS     LICENSE_TYPE     LICENSE_KEY\n");
            do {
                StringBuilder row = new StringBuilder();
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String packageName = cursor.getString(cursor.getColumnIndexOrThrow("PACKAGE_NAME"));
                int statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("LICENSE_STATUS"));
                // Unknown status codes fall back to NOT_MATCHED
                int mappedState = 15;
                if (statusCode > 0 && statusCode < 5) {
                    int[] statusValues = StateMapper.getStateValues(15);
                    int length = statusValues.length;
                    int index = 0;
                    while (true) {
                        if (index >= length) {
                            break;
                        }
                        int state = statusValues[index];
                        // The first state in the array whose status code equals the stored code
                        // wins, so if two states share a code, the earlier one is used.
                        if (statusCode == ConstantsUtil.getStatusCode(state)) {
                            mappedState = state;
                            break;
                        }
                        index++;
                    }
                }
                String status;
                switch (mappedState) {
                    case 1:
                        status = "ACTIVE";
                        break;
                    case 2:
                        status = "DEACTIVE";
                        break;
                    case 3:
                        status = "EXPIRED";
                        break;
                    case 4:
                        status = "TERMINATED";
                        break;
                    case 5:
                        status = "INVALID";
                        break;
                    case 6:
                        status = "QUANTITY_OVER";
                        break;
                    case 7:
                        status = "INTERNAl_SERVER_ERROR";
                        break;
                    case 8:
                        status = "EULA_NOT_AGRRED";
                        break;
                    case 9:
                        status = "SMS_FORMAT_ERROR";
                        break;
                    case 10:
                        status = "UI_FORMAT_ERROR";
                        break;
                    case 11:
                        status = "NO_NETWORK";
                        break;
                    case 12:
                        status = "HTTP_ERROR";
                        break;
                    case 13:
                        status = "DATE_ERROR";
                        break;
                    case 14:
                        status = "EXHAUSTED_ASH";
                        break;
                    case 15:
                        status = "NOT_MATCHED";
                        break;
                    default:
                        throw null;
                }

                // Example: ONPREM_INFO 1 prints "On-Premise", 2 prints "Per Device", and any other
                // value, 0 included, prints "Per License".
                int onpremInfo = cursor.getInt(cursor.getColumnIndexOrThrow("ONPREM_INFO"));
                String licenseKind = "On-Premise";
                if (onpremInfo != 1) {
                    licenseKind = onpremInfo == 2 ? "Per Device" : "Per License";
                }
                String licenseKey = cursor.getString(cursor.getColumnIndexOrThrow("LICENSE_KEY"));
                // Example row: "3 | com.example | ACTIVE | Per Device | KEY | " followed by a
                // newline. Each row ends with a trailing separator that the header lacks.
                sb.append(row.append(id).append(" | ").append(packageName).append(" | ").append(status).append(" | ").append(licenseKind).append(" | ").append(licenseKey).append(" | \n").toString());
            } while (cursor.moveToNext());
        }
        return sb.toString();
    }

    /**
     * Uses the same layout as formatLicenseTable, with EULA_ACTION and the timestamp read as
     * strings. An empty cursor returns an empty string.
     */
    public static String formatEulaLog(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        if (cursor.moveToFirst()) {
            sb.append("_id     EULA_ACTION     EULA_PKG     LOG_TIMESTAMP\n");
            do {
                sb.append(cursor.getInt(cursor.getColumnIndexOrThrow("_id")) + " | " + cursor.getString(cursor.getColumnIndexOrThrow("EULA_ACTION")) + " | " + cursor.getString(cursor.getColumnIndexOrThrow("EULA_PKG")) + " | " + cursor.getString(cursor.getColumnIndexOrThrow("LOG_TIMESTAMP")) + " | \n");
            } while (cursor.moveToNext());
        }
        return sb.toString();
    }

    /**
     * Uses the same layout again, with three columns per row; an empty cursor returns an empty
     * string.
     */
    public static String formatKlmLog(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        if (cursor.moveToFirst()) {
            sb.append("_id     KLM_LOG_DATA     LOG_TIMESTAMP\n");
            do {
                sb.append(cursor.getInt(cursor.getColumnIndexOrThrow("_id")) + " | " + cursor.getString(cursor.getColumnIndexOrThrow("KLM_LOG_DATA")) + " | " + cursor.getString(cursor.getColumnIndexOrThrow("LOG_TIMESTAMP")) + " | \n");
            } while (cursor.moveToNext());
        }
        return sb.toString();
    }
}
