package newest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.PlatformLicenseStore;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;
import com.samsung.klmsagent.core.EventListenerService;
import license.DeviceInfoRecord;
import license.KlmsDatabaseHelper;
import license.LicenseAgentUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** NEWEST jobs, each made as the platform makes it: a call() on the agent's provider or an event to its service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProviderJobsTest {
    private static final String X = "com.samsung.android.knox.intent.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The agent keeps its context, stores and bridges in statics, which outlive one test's application. */
    @Before
    public void freshProcess() {
        LicenseUtils.appContext = null;
        KlmsDataStore.instance = null;
        KlmsDataStore.engineInstance = null;
        KlmsDatabaseHelper.instance = null;
        LicenseAgentUtils.manager = null;
        LicenseBridge.instance = null;
        LicenseBridge.defaultInstance = null;
        LicenseBridge.elmInstance = null;
        PlatformLicenseStore.clear();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private Bundle call(String method, String arg, Bundle extras) {
        return app.getContentResolver().call(Uri.parse("content://com.samsung.klmsagent.provider"), method, arg, extras);
    }

    /** Runs each EventListenerService start as Android would, until its worker thread is idle; returns the last. */
    private EventListenerService runService() {
        EventListenerService service = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<EventListenerService> c = Robolectric.buildService(EventListenerService.class, started);
            service = c.create().startCommand(0, 1).get();
            shadowOf(service.workerLooper).idle();
        }
        return service;
    }

    private int storeActivation(String pkg) {
        call("dumpStarted", null, null);
        DeviceInfoRecord row = new DeviceInfoRecord();
        row.packageName = pkg;
        row.trackerId = "T1";
        row.time = "0";
        row.licenseStatus = 1;
        row.nextValidation = "3600000";
        row.licenseKey = "KLM09-AAAAA-BBBBB";
        assertTrue(LicenseAgentUtils.getManager().saveData2(row));
        return 1; // the first row of a fresh database
    }

    private String dump() {
        StringWriter out = new StringWriter();
        Robolectric.setupContentProvider(com.samsung.klmsagent.common.LicenseAgentProvider.class)
                .dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    private Bundle klmExtras(String key) {
        Bundle b = new Bundle();
        b.putString(X + "LICENSE_DATA_UUID", "uuid-1");
        b.putString(X + "KNOX_LICENSE_DATA_PACKAGENAME", app.getPackageName());
        b.putString(X + "KNOX_LICENSE_DATA_REQUEST_PACKAGENAME", app.getPackageName());
        b.putString(X + "KNOX_LICENSE_KEY", key);
        return b;
    }

    @Test
    public void activationsAndEulaAnswerFromTheStore() {
        storeActivation("com.example.mdm");
        ArrayList<ActivationInfo> all = call("getAllActivations", null, null).getParcelableArrayList("result");
        assertEquals(1, all.size());
        assertEquals("com.example.mdm", ((ActivationInfo) call("getActivations", "com.example.mdm", null).getParcelable("result")).getPackageName());
        assertNull(call("getActivations", "com.example.other", null).getParcelable("result"));
        assertFalse(call("IsEulaAcceptedOnDevice", null, null).getBoolean("result"));
        KlmsDataStore.getInstance().addEulaAcceptedPackage(5, "com.example.mdm");
        assertTrue(call("IsEulaAcceptedOnDevice", null, null).getBoolean("result"));
    }

    @Test
    public void klmRegistrationWithoutEulaOpensPrivacyPolicy() {
        call("KLMRegistrationInternal", null, klmExtras("KLM09-AAAAA-BBBBB"));
        runService();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("KLM", screen.getStringExtra("TASK"));
    }

    @Test
    public void onPremiseKlmRegistrationWithoutNetworkIsReportedAsFailed() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call("KLMRegistrationInternal", null, klmExtras("KLM09-AAAAA-BBBBB#127.0.0.1:1"));
        runService();
        assertEquals("127.0.0.1:1", ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("on_premise_gslb", null));
        assertTrue(PlatformLicenseStore.getResults().toString(), PlatformLicenseStore.getResults().get(0).startsWith("KLM op=800"));
        assertTrue(PlatformLicenseStore.getResults().get(0).contains("status=fail"));
        assertTrue(dump().contains("Activation(800)"));
    }

    @Test
    public void klmDeactivationRefusesANonKlmKey() {
        call("KLMDeactivationInternal", null, klmExtras("ELM-KEY"));
        runService();
        assertTrue(PlatformLicenseStore.getResults().get(0).startsWith("KLM op=802"));
        assertTrue(dump().contains("Deactivation(802)"));
    }

    @Test
    public void validationInternalAndTheAlarmHandEachRowToKlmValidation() {
        int id = storeActivation("com.example.mdm");
        call("licenseValidationInternal", null, new Bundle());
        runService();
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM").setPackage(app.getPackageName()).putExtra("_id", id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(EventListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("_id", -1));
    }

    @Test
    public void timeChangeArmsTheValidationAlarm() {
        int id = storeActivation("com.example.mdm");
        app.startService(new Intent("com.samsung.android.knox.klmsagent.intent.action.DEVICE_TIME_CHANGED").setClass(app, EventListenerService.class));
        runService();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM", fired.getAction());
        assertEquals(id, fired.getIntExtra("_id", -1));
    }

    @Test
    public void dumpListsTheTables() {
        storeActivation("com.example.mdm");
        String out = dump();
        assertTrue(out.contains("Dump table deviceinfo"));
        assertTrue(out.contains("com.example.mdm"));
    }

    @Test
    public void serviceStopsItselfWhenIdle() {
        call("licenseValidationInternal", null, new Bundle());
        EventListenerService service = runService();
        service.idleServiceChecker.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
