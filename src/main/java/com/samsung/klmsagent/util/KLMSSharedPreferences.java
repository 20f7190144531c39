/*
 * Wraps one private SharedPreferences file, "klmsagent.preferences", behind a lazily created,
 * process-wide singleton. It exposes typed getters and setters for server addresses, on-premise
 * settings, EULA flags, session data and per-package lists. Every write goes through commit(),
 * which persists synchronously. Getters mostly return null or false for an absent key, but a few
 * return true or a fixed string. Two package lists are stored as single semicolon-joined strings:
 * the notification list is deduplicated on add and filtered against installed packages on read,
 * while the B2B list is only appended to and tested by substring. clear and clearOnPremData reset
 * the same four server and on-premise keys, and clear also cancels a notification.
 */
package com.samsung.klmsagent.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.KLMConstant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KLMSSharedPreferences {

    /**
     * Created once by getInstance and then shared by every caller in the process.
     */
    private static KLMSSharedPreferences klmsSharedPref = null;
    private SharedPreferences mSharedPreferences;
    private static final String TAG = "KLMSSharedPreferences(): ";

    /**
     * Private, so instances come only from getInstance.
     */
    private KLMSSharedPreferences(Context context) {
        mSharedPreferences = context.getSharedPreferences(
                "klmsagent.preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances. The first call needs
     * KLMSContextManager.getContext() to supply a usable Context, because the constructor opens
     * the preferences file from it.
     */
    public static synchronized KLMSSharedPreferences getInstance() {
        if (klmsSharedPref == null) {
            klmsSharedPref = new KLMSSharedPreferences(KLMSContextManager.getContext());
        }
        return klmsSharedPref;
    }

    /**
     * Prepends the package, so the stored string becomes "pkg;" followed by the previous content.
     * For example, adding b to "a;" gives "b;a;".
     */
    public void addNotificationAppList(String pkgName) {
        KLMSLogger.i(TAG + "addNotificationAppList().pkgName: " + pkgName);
        // The duplicate check runs against the installed-only list from getNotificationAppList,
        // not against the raw stored string.
        List<String> notilist = getNotificationAppList();
        String result = mSharedPreferences.getString(
                "NOTIFICATION_APP_LIST", "");
        if (notilist != null && !notilist.isEmpty()) {
            for (int i = 0; i < notilist.size(); i++) {
                String packageName = notilist.get(i);
                // The comparison ignores case, so "Com.A" counts as already present when "com.a"
                // is listed.
                if (pkgName.equalsIgnoreCase(packageName)) {
                    return; // package is already exist
                }
            }
            mSharedPreferences.edit()
                    .putString("NOTIFICATION_APP_LIST",
                            pkgName + ";" + result).commit();
        } else {
            mSharedPreferences.edit()
                    .putString("NOTIFICATION_APP_LIST",
                            pkgName + ";" + result).commit();
        }
    }

    /**
     * Returns null, not an empty list, when nothing is stored. Otherwise it returns a new list in
     * stored order, holding only the entries that KLMSUtility.IsPackageExistInDevice accepts.
     */
    public List<String> getNotificationAppList() {
        List<String> activationList = null;
        String actstr = mSharedPreferences.getString(
                "NOTIFICATION_APP_LIST", "");
        if (actstr.length() != 0) {
            activationList = new ArrayList<String>();
            // split drops the trailing empty piece, so "b;a;" yields [b, a].
            String[] actList = actstr.split(";");
            for (int i = 0; i < actList.length; i++) {
                if (KLMSUtility.IsPackageExistInDevice(actList[i])) {
                    activationList.add(actList[i]);
                }
            }
        }
        KLMSLogger.i(TAG + "getNotificationAppList(): " + activationList);
        return activationList;
    }

    public void deleteNotificationAppList(String pkgName) {
        KLMSLogger.d(TAG + "deleteNotificationAppList().pkgName: " + pkgName);
        String result = mSharedPreferences.getString(
                "NOTIFICATION_APP_LIST", "");
        // This is a substring test on the raw string, done before the list is rebuilt.
        if (result.indexOf(pkgName) != -1) {
            List<String> actlist = getNotificationAppList();
            // If the filtered list is null or empty, nothing is written and the stored string
            // stays as it was.
            if (actlist != null && !actlist.isEmpty()) {
                // List.remove matches case-sensitively and removes only the first equal entry.
                actlist.remove(pkgName);
                // The rewritten string holds only the filtered entries. Any stored package that is
                // no longer installed is therefore dropped from storage as a side effect.
                String str = "";
                for (int i = 0; i < actlist.size(); i++) {
                    String name = actlist.get(i);
                    str = str + name + ";";
                }
                if (str.equals(";"))
                    str = "";
                mSharedPreferences.edit()
                        .putString("NOTIFICATION_APP_LIST", str)
                        .commit();
            }
        }
    }

    /**
     * Appends ";pkg" without a duplicate check, so the stored string starts with a separator. For
     * example, "" becomes ";a", and then ";a;b".
     */
    public void addB2BNotificationAppList(String pkgName) {
        KLMSLogger.d(TAG + "addB2BNotificationAppList().pkgName: " + pkgName);
        String result = mSharedPreferences.getString(
                "B2B_SELL_OUT_STATUS", "");
        mSharedPreferences
                .edit()
                .putString("B2B_SELL_OUT_STATUS",
                        result + ";" + pkgName).commit();
    }

    /**
     * Presence is a substring test on the whole stored string; the string is not split by
     * separator first.
     */
    public boolean isB2BNotificationAppList(String pkgName) {
        boolean isExist = false;
        String result = mSharedPreferences.getString(
                "B2B_SELL_OUT_STATUS", "");
        if (result == null || result.isEmpty()) {
            KLMSLogger.d(TAG + "isB2BNotificationAppList() is null.");
        } else {
            if (result.indexOf(pkgName) != -1) {
                KLMSLogger.d(TAG + "isB2BNotificationAppList().pkgName: "
                        + pkgName + " is exist.");
                isExist = true;
            } else {
                KLMSLogger.d(TAG + "isB2BNotificationAppList().pkgName: "
                        + pkgName + " is not exist.");
            }
        }
        return isExist;
    }

    public void setKLMSServerAddr(String value) {
        KLMSLogger.d(TAG + "setKLMSServerAddr(): " + value);
        mSharedPreferences.edit().putString("KLMS_SERVER_ADDR", value)
                .commit();
    }

    /**
     * Returns null until setKLMSServerAddr stores a value. clear and clearOnPremData write null,
     * which the SharedPreferences editor treats as removing the key.
     */
    public String getKLMSServerAddr() {
        return mSharedPreferences.getString("KLMS_SERVER_ADDR", null);
    }

    public void setB2CKLMSServerAddr(String value) {
        KLMSLogger.d(TAG + "setB2CKLMSServerAddr(): " + value);
        mSharedPreferences.edit().putString("KLMS_B2C_SERVER_ADDR", value)
                .commit();
    }

    public String getB2CKLMSServerAddr() {
        return mSharedPreferences.getString("KLMS_B2C_SERVER_ADDR", null);
    }

    public void removeKLMOnPremServerAddr(){
        mSharedPreferences.edit().remove("ON_PREM_KLMS_SERVER_ADDR").commit();
    }

    public String getKLMOnPremServerAddr(){
        return mSharedPreferences.getString("ON_PREM_KLMS_SERVER_ADDR", null);
    }

    public void setOnPremServerAddr(String value) {
        mSharedPreferences.edit().putString("ON_PREM_KLMS_SERVER_ADDR", value).commit();
    }

    public String getKLMOnPremiseGSLBUrl() {
        return mSharedPreferences.getString("on_premise_gslb", null);
    }

    /**
     * Returns the same "on_premise_gslb" value as getKLMOnPremiseGSLBUrl.
     */
    public String getOnPremiseGSLBUrl() {
        return getKLMOnPremiseGSLBUrl();
    }

    public void setKLMOnPremiseGSLBUrl(String hostname) {
        mSharedPreferences.edit().putString(
                "on_premise_gslb", hostname).commit();
    }


    public void removeELMOnPremiseGSLBUrl() {
        mSharedPreferences.edit().remove("S_ELM_URL").commit();
    }

    public void setELMOnPremiseGSLBUrl(String value) {
        mSharedPreferences.edit().putString("S_ELM_URL", value)
                .commit();
    }

    public String getELMOnPremiseGSLBUrl() {
        return mSharedPreferences.getString("S_ELM_URL", null);
    }

    /**
     * A null argument removes the stored policy. getOnPremisePolicy then falls back to its default
     * if a GSLB URL is still set.
     */
    public void setOnPremisePolicy(JSONObject value) {
        if (value == null) {
            mSharedPreferences.edit()
                    .putString("klms_policy_key", null)
                    .commit();
        } else {
            mSharedPreferences
                    .edit()
                    .putString("klms_policy_key",
                            value.toString()).commit();
        }
    }

    /**
     * Returns the stored JSON text when present. With nothing stored, it returns the all-off
     * default only when an on-premise GSLB URL is set, and null otherwise.
     */
    public String getOnPremisePolicy() {
        String policy = mSharedPreferences.getString(
                "klms_policy_key", null);

        if (policy == null && getKLMOnPremiseGSLBUrl() != null) {
            // Default policy when an on-premise GSLB URL is set but no
            // policy has been stored
            policy = "{\"validateTrackKey\": \"off\"," +
                    "\"enrollDevice\": \"off\"," +
                    "\"uninstallLicense\": \"off\"," +
                    "\"enrollContainer\": \"off\"," +
                    "\"uninstallContainer\": \"off\"," +
                    "\"notifyTrackKey\": \"off\"}";
        }

        return policy;
    }

    public void setOnPremiseKADUrlForCA(String url) {
        mSharedPreferences.edit().putString("kad", url)
                .commit();
    }

    public String getOnPremiseKADUrlForCA() {
        return mSharedPreferences.getString("kad", null);
    }

    /**
     * Returns a boxed Boolean, which is false until setEula(true) has been committed.
     */
    public Boolean isEulaAccepted() {
        return mSharedPreferences.getBoolean("KLMS_EULA", false);
    }

    public void setEula(boolean value) {
        mSharedPreferences.edit().putBoolean("KLMS_EULA", value)
                .commit();
    }

    public Boolean isEulaBackButtonPress() {
        return mSharedPreferences.getBoolean("KLMS_EULA_BACK_BUTTON", false);
    }

    public void setEulaBackButtonPress(boolean value) {
        mSharedPreferences.edit().putBoolean("KLMS_EULA_BACK_BUTTON", value)
                .commit();
    }

    public Boolean isEulaCancelButtonPress() {
        return mSharedPreferences.getBoolean("KLMS_EULA_CANCEL_BUTTON", false);
    }

    public void setEulaCancelButtonPress(boolean value) {
        mSharedPreferences.edit().putBoolean("KLMS_EULA_CANCEL_BUTTON", value)
                .commit();
    }

    /**
     * The argument must be non-null, because putBoolean takes a primitive and unboxing null throws
     * NullPointerException. The same holds for the other Boolean-taking setters here.
     */
    public void setWaitForGslbResponse(Boolean waitForGslbResponse) {
        mSharedPreferences.edit()
                .putBoolean("KLMS_WAIT_FOR_GSLB_RESPONSE",
                        waitForGslbResponse).commit();
    }

    public Boolean getWaitForGslbResponse() {
        return mSharedPreferences.getBoolean(
                "KLMS_WAIT_FOR_GSLB_RESPONSE", false);
    }

    /**
     * Resets the same four keys as clearOnPremData, then cancels the notification with id
     * KLMConstant.NOTIFICATION_STACK_ID. EULA flags, ELM and B2C addresses, session data and the
     * package lists are left untouched.
     */
    public void clear() {
        KLMSLogger.d(TAG + "Clearing the shared preference");
        getInstance().setKLMSServerAddr(null);
        getInstance().setOnPremisePolicy(null);
        getInstance().setKLMOnPremiseGSLBUrl(null);
        getInstance().setOnPremiseKADUrlForCA(null);

        KLMSUtility.getNotificationManager().cancel(
                KLMConstant.NOTIFICATION_STACK_ID);

    }

    /**
     * Unlike clear, this does not touch notifications.
     */
    public void clearOnPremData() {
        getInstance().setOnPremisePolicy(null);
        getInstance().setKLMOnPremiseGSLBUrl(null);
        getInstance().setOnPremiseKADUrlForCA(null);
        getInstance().setKLMSServerAddr(null);
    }

    public void setKnoxStatusFromKLAT(Boolean knoxStatus) {

        mSharedPreferences.edit().putBoolean("KLAT_STATUS", knoxStatus).
                commit();
    }

    // Knox status is read from the shared preference
    public Boolean getKnoxStatusFromKLAT() {
        return mSharedPreferences.getBoolean("KLAT_STATUS", false);
    }


    public void setWaitForGslbResponseForDeviceReg(Boolean waitForGslbResponse) {
        mSharedPreferences.edit()
                .putBoolean("KLMS_WAIT_FOR_GSLB_RESPONSE_FOR_DEVICE_REG",
                        waitForGslbResponse).commit();
    }

    public Boolean getWaitForGslbResponseForDeviceReg() {
        return mSharedPreferences.getBoolean(
                "KLMS_WAIT_FOR_GSLB_RESPONSE_FOR_DEVICE_REG",
                false);
    }

    public void setELMMigrationstate(boolean state) {
        mSharedPreferences.edit()
                .putBoolean("ELM_MIGRATION_STATE", state).commit();
    }

    public boolean getELMMigrationstate() {
        return mSharedPreferences.getBoolean("ELM_MIGRATION_STATE", false);
    }

    public void setKLMSStatus(boolean value) {
        mSharedPreferences.edit()
                .putBoolean("KLMS_STATUS", value).commit();
    }

    public boolean getKLMSStatus() {
        return mSharedPreferences.getBoolean("KLMS_STATUS", false);
    }

    public void setDevInstanceID(int dev_instance_ID) {
        mSharedPreferences.edit().putInt("DEV_INSTANCE_ID",
                dev_instance_ID).commit();
    }

    /**
     * Each call decrements the stored counter, saves it and returns the new value as text. From an
     * empty store, successive calls return "-1", "-2" and so on, so this getter changes state.
     */
    public String getDevInstanceID() {
        int instnceId = mSharedPreferences.getInt(
                "DEV_INSTANCE_ID", 0);
        instnceId = instnceId - 1;
        setDevInstanceID(instnceId);
        return String.valueOf(instnceId);
    }

    /**
     * Both branches store the argument, and a null value removes the key. After that,
     * getAgentVersion returns null and the logger tag reads "KLMS-null: ".
     */
    public void setAgentVersion(String value) {
        if (value == null) {
            mSharedPreferences.edit()
                    .putString("AGENT_VERSION", null).commit();
        } else {
            mSharedPreferences.edit()
                    .putString("AGENT_VERSION", value).commit();
        }
    }

    public String getAgentVersion() {
        return mSharedPreferences.getString(
                "AGENT_VERSION", null);
    }

    /**
     * Writing null removes the session seed, so getSessionSEED returns null until setSessionSEED
     * is called again.
     */
    public void InitSessionSEED() {
        mSharedPreferences.edit().putString("SESSION_SEED", null).commit();
    }

    public String getSessionSEED() {
        return mSharedPreferences.getString("SESSION_SEED", null);
    }

    public void setSessionSEED(String encodedResult) {
        mSharedPreferences.edit().putString("SESSION_SEED", encodedResult).commit();
    }


    public void removeELMServerAddr() {
        mSharedPreferences.edit()
                .remove("ELM_SERVER_ADDR").commit();
    }

    public void setElmServerAddr(String value) {
        KLMSLogger.d(TAG + "setElmServerAddr(): " + value);
        mSharedPreferences.edit()
                .putString("ELM_SERVER_ADDR", value).commit();
    }

    public String getElmServerAddr() {
        return mSharedPreferences.getString(
                "ELM_SERVER_ADDR", null);
    }

    public void setELMValidateOption(boolean value) {
        mSharedPreferences.edit()
                .putBoolean("S_ELM_VALIDATE", value).commit();
    }

    /**
     * Defaults to true when never set, unlike most boolean flags in this class.
     */
    public boolean getELMValidateOption() {
        return mSharedPreferences.getBoolean(
                "S_ELM_VALIDATE", true);
    }

    public void setSPDOption(boolean value) {
        mSharedPreferences.edit()
                .putBoolean("S_ELM_SPD", value).commit();
    }

    /**
     * Also defaults to true when never set.
     */
    public boolean getSPDOption() {
        return mSharedPreferences.getBoolean(
                "S_ELM_SPD", true);
    }

    public void setSELMActivated(boolean value) {
        mSharedPreferences.edit()
                .putBoolean("S_ELM_ACTIVATED", value).commit();
    }

    public boolean getSELMActivated() {
        return mSharedPreferences.getBoolean(
                "S_ELM_ACTIVATED", false);
    }

    public void setMDMforUMCState(boolean value) {
        mSharedPreferences.edit().putBoolean("KLMS_MDMforUMC_STATE", value).commit();
    }

    public boolean getMDMforUMCState() {
        return mSharedPreferences.getBoolean("KLMS_MDMforUMC_STATE", false);
    }

    public void setMDMPUSHFrom(String value) {
        mSharedPreferences.edit().putString("KLMS_MDM_PUSH_FROM", value).commit();
    }

    public String getMDMPUSHFrom() {
        // Returns "FROM_NORMAL" when no source has been stored.
        return mSharedPreferences.getString("KLMS_MDM_PUSH_FROM", "FROM_NORMAL");
    }

    public void setB2CTrackerId(String value) {
        mSharedPreferences.edit().putString("KLMS_B2C_TRACKER_ID", value).commit();
    }

    public String getB2CTrackerId() {
        return mSharedPreferences.getString("KLMS_B2C_TRACKER_ID", null);
    }

    /**
     * Written under "KLMS_B2C_CONTAINER_ID", a key that no getter in this class reads.
     */
    public void setB2ContainerId(String value) {
        mSharedPreferences.edit().putString("KLMS_B2C_CONTAINER_ID", value).commit();
    }
}
