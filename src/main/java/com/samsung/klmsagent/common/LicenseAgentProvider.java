/*
 * Serves license requests from other apps through call() and writes a diagnostic text report
 * through dump(), while the standard table operations return null or 0. call() acts only on method
 * names listed in handledActions. It answers the query methods from KlmUtils activations or the
 * KlmsDataStore EULA list, and passes the rest to LicenseAgentUtils.sendEvent with action strings
 * that EventListenerService.onStartCommand recognises. dump() prints activations, then three
 * SQLite tables read under a lock on the shared KlmsDataStore manager, then the masked hashed
 * device id and each license holder's permissions from LicenseBridge. onCreate sets
 * AppContext.context and initialises the manager, and the platform runs it when the provider is
 * created.
 */
package com.samsung.klmsagent.common;

import app.license.KlmUtils;
import app.license.PackageInfoDumper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.LicenseInfo;
import com.samsung.android.knox.license.RightsObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import device.AppContext;
import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.device.LicenseBridge;

import license.LicenseAgentUtils;
import license.KlmsDatabaseHelper;

/**
 * This class is for exposing the interface for license management
 */
public class LicenseAgentProvider extends ContentProvider {

    private static final String TAG = "ENTM:LicenseAgentProvider";

    /**
     * Allow-list of method names that call() acts on; any other name returns an empty Bundle
     * without logging an error. Each entry has a case in the switch in call(), and list order has
     * no effect.
     */
    public final List handledActions = Arrays.asList("getActivations",
                                                      "getAllActivations",
                                                      "KLMRegistrationInternal",
                                                      "ELMRegistrationInternal",
                                                      "KLMDeactivationInternal",
                                                      "licenseValidationInternal",
                                                      "ProfileOwnerRemoved",
                                                      "DeviceOwnerRemoved",
                                                      "packageRemovedInternal",
                                                      "IsEulaAcceptedOnDevice",
                                                      "dumpStarted");

    @Override
    public boolean onCreate()
    {
        Log.d(TAG, "onCreate()");
        // Assigned before initManager runs; reordering these two lines would leave
        // AppContext.context unset during that call.
        AppContext.context = getContext();
        LicenseAgentUtils.initManager();
        return true;
    }

    /**
     * The provider exposes no rows: query, getType and insert return null, and delete and update
     * report 0 rows changed, so data leaves only through call() and dump().
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        Context context = getContext();
        String tag = PackageInfoDumper.TAG;
        writer.println("Dump KLMSAgent");
        PrintWriter writer2 = writer;
        // Passing null is the same argument call() uses for getAllActivations; each activation is
        // printed through PackageInfoDumper, and an empty list prints "no data found" instead.
        ArrayList arrayList = KlmUtils.getActivations(null);
        writer2.println("====================================================");
        writer.println("Selective permissions tag:\n");
        if (arrayList.isEmpty()) {
            writer.println("no data found");
        } else {
            // The cast is needed because arrayList is a raw ArrayList, so forEach would otherwise
            // take an untyped Consumer.
            arrayList.forEach((Consumer<ActivationInfo>) info -> PackageInfoDumper.printPackageInfo(context, writer, info));
        }

        Log.d("ENTM:DataBaseUtils", "dumpDataSource");
        KlmsDataStore dataStore = LicenseAgentUtils.getManager();
        String deviceInfoDump;
        // Each table is read while holding the monitor of the KlmsDataStore returned by
        // getManager. The text is collected into a String, so the writer is used only after the
        // lock is released.
        synchronized (dataStore) {
            // Only these five columns are read from deviceinfo and handed to formatLicenseTable;
            // the klmlog and eulalog queries pass a null projection, which returns every column.
            String[] columns = {"_id", "PACKAGE_NAME", "LICENSE_STATUS", "ONPREM_INFO", "LICENSE_KEY"};
            StringBuilder builder = new StringBuilder("====================================================\nDump table deviceinfo\n\n");
            SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) dataStore.storage).getReadableDatabase();
            Cursor cursor = readableDatabase.query("deviceinfo", columns, null, null, null, null, null);
            try {
                // A null cursor and zero rows both give "no data found"; the finally block closes
                // the cursor and the database even if formatting throws.
                if (cursor != null && cursor.getCount() > 0) {
                    builder.append(KlmsDataStore.formatLicenseTable(cursor));
                } else {
                    builder.append("no data found");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                readableDatabase.close();
            }
            deviceInfoDump = builder.toString();
        }
        writer.println(deviceInfoDump);
        String klmLogDump;
        // Same pattern for klmlog, with a new readable database handle because the previous one
        // was closed in the finally block above.
        synchronized (dataStore) {
            StringBuilder builder = new StringBuilder("====================================================\nDump table klmlog\n\n");
            SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) dataStore.storage).getReadableDatabase();
            Cursor cursor = readableDatabase.query("klmlog", null, null, null, null, null, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    builder.append(KlmsDataStore.formatKlmLog(cursor));
                } else {
                    builder.append("no data found");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                readableDatabase.close();
            }
            klmLogDump = builder.toString();
        }
        writer.println(klmLogDump);
        String eulaLogDump;
        // Third locked read, for eulalog, formatted by formatEulaLog.
        synchronized (dataStore) {
            StringBuilder builder = new StringBuilder("====================================================\nDump table eulalog\n\n");
            SQLiteDatabase readableDatabase = ((KlmsDatabaseHelper) dataStore.storage).getReadableDatabase();
            Cursor cursor = readableDatabase.query("eulalog", null, null, null, null, null, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    builder.append(KlmsDataStore.formatEulaLog(cursor));
                } else {
                    builder.append("no data found");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                readableDatabase.close();
            }
            eulaLogDump = builder.toString();
        }
        writer.println(eulaLogDump);
        // Runs only after all three locked reads have finished, and outside any synchronized
        // block.
        dataStore.close();
        LicenseBridge instance = LicenseBridge.getInstance();
        LicenseInfo[] allLicenseInfo2 = instance.getAllLicenseInfo();
        writer.println("====================================================");
        writer.println("DeviceId");
        writer.println();
        // The hashed device id is passed through KlmUtils.maskMiddle with an asterisk mask string
        // and 9 before printing.
        writer.println(KlmUtils.maskMiddle(DeviceInfoCollector.getHashedDeviceId(), "**************************", 9));
        writer.println("====================================================");
        writer.println("Package permission list from enterprise.db");
        writer.println();
        // A null license array ends the dump right after this message; an empty array prints only
        // the header lines.
        if (allLicenseInfo2 == null) {
            writer.println("Dump table empty enterprise.db");
            return;
        }
        for (LicenseInfo licenseInfo : allLicenseInfo2) {
            writer.println("PackageName : " + licenseInfo.getPackageName());
            // Rights are looked up again by package name for each license; when no rights object
            // comes back, only the package name and a blank line are written.
            RightsObject rightsObjectByAdmin = LicenseBridge.getInstance().getRightsObjectByAdmin(licenseInfo.getPackageName());
            if (rightsObjectByAdmin != null) {
                for (String str : rightsObjectByAdmin.getPermissions()) {
                    writer.println(str);
                }
            }
            writer.println();
        }
    }

    /**
     * Returns the first activation KlmUtils reports for the package and ignores any later entries.
     * It returns null with a warning when the list is empty, and it relies on the list being
     * non-null because isEmpty is called on it directly.
     */
    public static ActivationInfo getActivationInfo(String packageName) {
        ArrayList activations2 = KlmUtils.getActivations(packageName);
        if (activations2.isEmpty()) {
            Log.w(TAG, "getActivationInfo() could not find any activations for package " + packageName);
            return null;
        }

        return (ActivationInfo) activations2.get(0);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Log.d(TAG, "call() start");
        // Every path returns this Bundle. Only the three query methods put a "result" key, so
        // forwarded events, dumpStarted and unlisted names give an empty Bundle.
        Bundle result = new Bundle();
        if (!handledActions.contains(method)) {
            return result;
        }

        try {
            switch (method) {
                case "IsEulaAcceptedOnDevice":
                {
                    // True when the EULA-accepted package list has at least one entry; for example
                    // two packages give size 2 and true, and none gives false.
                    boolean entertainmentAccepted = KlmsDataStore.getInstance().getEulaAcceptedPackages().size() >= 1;
                    result.putBoolean("result", entertainmentAccepted);
                    break;
                }
                case "getAllActivations": {
                    ArrayList<ActivationInfo> list = KlmUtils.getActivations(null);
                    result.putParcelableArrayList("result", list);
                    break;
                }
                case "getActivations": {
                    // arg carries the package name; with no activation the "result" key is still
                    // set, holding null.
                    ActivationInfo activationInfo = getActivationInfo(arg);
                    result.putParcelable("result", activationInfo);
                    break;
                }
                case "KLMRegistrationInternal": {
                    Log.d(TAG, "KLMRegistrationInternal");
                    // Forwards the caller's extras with an action string that
                    // EventListenerService.onStartCommand maps to a message code, here
                    // KLM_ACTIVATION to code 0.
                    LicenseAgentUtils.sendEvent(getContext(), "com.samsung.android.knox.klmsagent.intent.action.KLM_ACTIVATION", extras);
                    break;
                }
                case "ELMRegistrationInternal": {
                    Log.d(TAG, "ELMRegistrationInternal");
                    // onStartCommand maps this action to code 0 + 3 = 3.
                    LicenseAgentUtils.sendEvent(getContext(), "com.samsung.android.knox.klmsagent.intent.action.ELM_ACTIVATION", extras);
                    break;
                }
                case "KLMDeactivationInternal": {
                    Log.d(TAG, "KLMDeactivationInternal");
                    // onStartCommand maps this action to code 0 + 1 = 1.
                    LicenseAgentUtils.sendEvent(getContext(), "com.samsung.android.knox.klmsagent.intent.action.KLM_DEACTIVATION", extras);
                    break;
                }
                case "licenseValidationInternal": {
                    Log.i(TAG, "licenseValidationInternal");
                    // onStartCommand maps this action to code 0 + 5 = 5.
                    LicenseAgentUtils.sendEvent(getContext(), "com.samsung.android.knox.klmsagent.intent.action.LICENSE_VALIDATION_INTERNAL", extras);
                    break;
                }
                case "ProfileOwnerRemoved":
                case "DeviceOwnerRemoved": {
                    Log.i(TAG, method);
                    // Both owner-removal names share one action, mapped to code 9, and pass null
                    // extras, so the caller's Bundle is dropped; onStartCommand uses an empty
                    // Bundle when an intent has no extras.
                    LicenseAgentUtils.sendEvent(getContext(), "com.samsung.android.knox.klmsagent.intent.action.DEVICE_OR_PROFILE_OWNER_REMOVED", null);
                    break;
                }
                case "packageRemovedInternal": {
                    Log.i(TAG, "packageRemovedInternal");
                    // onStartCommand maps this action to code 8.
                    LicenseAgentUtils.sendEvent(getContext(), "com.samsung.android.knox.klmsagent.intent.action.PACKAGE_REMOVED", extras);
                    break;
                }
                case "dumpStarted": {
                    // Listed so that the allow-list accepts it; it only logs and returns an empty
                    // Bundle.
                    Log.i(TAG, "dumpStarted");
                    // Do nothing
                    break;
                }
                default: {
                    // Reached only for a name in handledActions with no case; the exception is
                    // caught below, logged, and the empty result returned.
                    throw new IllegalStateException("Unexpected value: " + method);
                }
            }
        } catch (IllegalStateException | SQLiteException e) {
            // Every put comes last in its case, so after either exception result holds no "result"
            // key. Other exception types propagate to the caller.
            Log.e(TAG, "Exception while accessing db for license status", e);
        }
        return result;
    }
}
