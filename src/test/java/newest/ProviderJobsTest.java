/*
 * Drives the licence agent end to end under Robolectric, entering it only the way the platform
 * does: through ContentResolver.call() on the provider's authority, or by starting
 * EventListenerService with an intent and then running every service start it queues until the
 * worker looper is idle. Before each test, the agent's static singletons are cleared and the
 * provider is created again, so no database, preference store or bridge carries over between
 * tests. Offline tests rely on the missing network. Online tests start StandInServers and give the
 * active network internet capability. Results are read from PlatformLicenseStore reports, the
 * provider's dump text, started activities and services, scheduled alarms and stored rows.
 */
package newest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import app.device.KlmsDataStore;
import app.device.LicenseBridge;
import app.device.LicenseUtils;
import com.samsung.android.knox.license.ActivationInfo;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.license.RightsObject;
import com.samsung.android.knox.license.PlatformLicenseStore;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;
import com.samsung.klmsagent.common.LicenseAgentProvider;
import com.samsung.klmsagent.core.EventListenerService;
import license.DeviceInfoRecord;
import license.KlmsDatabaseHelper;
import license.LicenseAgentUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.server.StandInServers;

/** NEWEST jobs, each made as the platform makes it: a call() on the agent's provider or an event to its service. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProviderJobsTest {
    /**
     * Shared prefix of the extra keys the agent reads. klmExtras and elmExtras append the field
     * name, for example X + "KNOX_LICENSE_KEY".
     */
    private static final String X = "com.samsung.android.knox.intent.extra.";
    private static final String MDM = "com.example.mdm";
    /**
     * Robolectric gives each test a new Application, which is why freshProcess must drop statics
     * still bound to the previous one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LicenseAgentProvider provider;

    /** The agent keeps its context, stores and bridges in statics, which outlive one test's application. */
    @Before
    public void freshProcess() {
        // Clearing every static before the provider exists means each getInstance or getManager in
        // this test starts from null, not from an object tied to an earlier test's application.
        LicenseUtils.appContext = null;
        KlmsDataStore.instance = null;
        KlmsDataStore.engineInstance = null;
        KlmsDatabaseHelper.instance = null;
        LicenseAgentUtils.manager = null;
        LicenseBridge.instance = null;
        LicenseBridge.defaultInstance = null;
        LicenseBridge.elmInstance = null;
        // Empties the reported results, so get(0) in a test always reads that test's first report.
        PlatformLicenseStore.clear();
        // Android creates the provider when the process starts, after the application object
        provider = Robolectric.setupContentProvider(LicenseAgentProvider.class, "com.samsung.klmsagent.provider");
    }

    @After
    public void stopServers() {
        // Runs after every test, including offline ones that never called online(), so servers
        // started by one test do not answer the next.
        StandInServers.stop();
    }

    /** The device is online; the lookup, licence and EULA servers are the stand-ins on this machine. */
    private void online() throws Exception {
        StandInServers.start();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Robolectric builds capabilities with no flags, so INTERNET must be added explicitly
        // before they are attached to the current active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The management app that asks for licences, installed and signed as on a device. */
    private void installMdm() {
        PackageInfo info = new PackageInfo();
        info.packageName = MDM;
        info.versionName = "1.0";
        info.signingInfo = new SigningInfo();
        // Gives the package a signer, so its PackageInfo carries signing data as a real install
        // does.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("01")});
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Bundle call(String method, String arg, Bundle extras) {
        // Same authority that freshProcess registered the provider under, so the resolver routes
        // the call to that instance. A null arg or null extras is passed through unchanged.
        return app.getContentResolver().call(Uri.parse("content://com.samsung.klmsagent.provider"), method, arg, extras);
    }

    /** Runs one EventListenerService start as Android would, until its worker thread is idle. */
    private EventListenerService start(Intent intent) {
        // Follows the Android lifecycle: create, then startCommand with flags 0 and startId 1. The
        // service does its work on workerLooper, and idle() drains that looper so callers see
        // finished work. Tasks that wait on real time need the polling loops used further down.
        EventListenerService service = Robolectric.buildService(EventListenerService.class, intent).create().startCommand(0, 1).get();
        shadowOf(service.workerLooper).idle();
        return service;
    }

    /** Runs every EventListenerService start the agent made; returns the last service. */
    private EventListenerService runService() {
        EventListenerService service = null;
        Intent started;
        // getNextStartedService removes each intent as it returns it, so starts queued by a
        // running service are picked up on the next pass. The loop ends when the queue is empty,
        // and the result is null if nothing was started.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service = start(started);
        }
        return service;
    }

    private int storeActivation(String pkg) {
        DeviceInfoRecord row = new DeviceInfoRecord();
        row.packageName = pkg;
        row.trackerId = "T1";
        row.time = "0";
        row.licenseStatus = 1;
        // One hour in milliseconds. The container test expects this to become 86400000 (24 ×
        // 3600000) after a failed validation, and the deactivation test expects status 1 to appear
        // as ACTIVE in the dump.
        row.nextValidation = "3600000";
        row.licenseKey = "KLM09-AAAAA-BBBBB";
        assertTrue(LicenseAgentUtils.getManager().saveData(row));
        return 1; // the first row of a fresh database
    }

    private String dump() {
        StringWriter out = new StringWriter();
        // A null descriptor and no arguments. The agent writes its tables and history lines, such
        // as "KLM | Activation | 501 | Network disconnected", into the StringWriter for the tests
        // to search.
        provider.dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    private Bundle klmExtras(String key) {
        // Installs the management app each time these extras are built, so the package they name
        // exists on the package manager.
        installMdm();
        Bundle b = new Bundle();
        b.putString(X + "LICENSE_DATA_UUID", "uuid-1");
        // KLM extras use KNOX_LICENSE_DATA_ keys, while elmExtras uses LICENSE_DATA_ without
        // KNOX_. Only the licence key's name is the same in both.
        b.putString(X + "KNOX_LICENSE_DATA_PACKAGENAME", MDM);
        b.putString(X + "KNOX_LICENSE_DATA_REQUEST_PACKAGENAME", MDM);
        b.putString(X + "KNOX_LICENSE_KEY", key);
        return b;
    }

    @Test
    public void activationsAndEulaAnswerFromTheStore() {
        storeActivation(MDM);
        ArrayList<ActivationInfo> all = call("getAllActivations", null, null).getParcelableArrayList("result");
        assertEquals(1, all.size());
        assertEquals(MDM, ((ActivationInfo) call("getActivations", MDM, null).getParcelable("result")).getPackageName());
        // An unknown package gets a null parcelable back, not an empty ActivationInfo.
        assertNull(call("getActivations", "com.example.other", null).getParcelable("result"));
        assertFalse(call("IsEulaAcceptedOnDevice", null, null).getBoolean("result"));
        // Recording one accepted package is enough to change the device-wide answer from false to
        // true.
        KlmsDataStore.getInstance().addEulaAcceptedPackage(5, MDM);
        assertTrue(call("IsEulaAcceptedOnDevice", null, null).getBoolean("result"));
    }

    @Test
    public void klmRegistrationWithoutEulaOpensPrivacyPolicy() {
        // The fresh store has no EULA acceptance, so the queued service opens
        // PrivacyPolicyActivity with TASK "KLM" instead of contacting a server.
        call("KLMRegistrationInternal", null, klmExtras("KLM09-AAAAA-BBBBB"));
        runService();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("KLM", screen.getStringExtra("TASK"));
    }

    @Test
    public void onPremiseKlmRegistrationWithoutNetworkIsReportedAsFailed() {
        // Both the default-network flag and the active NetworkInfo are cleared, so the agent finds
        // no network whichever check it uses.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The part after "#" names the on-premise host. Port 1 on localhost has nothing listening.
        call("KLMRegistrationInternal", null, klmExtras("KLM09-AAAAA-BBBBB#localhost:1"));
        runService();
        // the failed activation rolls the on-premise lookup host back to the one before
        assertNull(((SharedPreferences) KlmsDataStore.getInstance().storage).getString("on_premise_gslb", null));
        // Throughout these tests, op=800 goes with activation, 801 with validation and 802 with
        // deactivation.
        assertTrue(PlatformLicenseStore.getResults().toString(), PlatformLicenseStore.getResults().get(0).startsWith("KLM op=800"));
        assertTrue(PlatformLicenseStore.getResults().get(0).contains("status=fail"));
        assertTrue(dump().contains("KLM | Activation | 501 | Network disconnected"));
    }

    private Bundle elmExtras(String key) {
        installMdm();
        Bundle b = new Bundle();
        b.putString(X + "LICENSE_DATA_UUID", "uuid-2");
        b.putString(X + "LICENSE_DATA_PACKAGENAME", MDM);
        b.putString(X + "LICENSE_DATA_REQUEST_PACKAGENAME", MDM);
        b.putString(X + "KNOX_LICENSE_KEY", key);
        return b;
    }

    @Test
    public void onPremiseElmRegistrationWithoutNetworkIsReportedAsFailed() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The on-premise ELM key is "=1" followed by Base64 of the key, "!", and the host. NO_WRAP
        // keeps the encoding on one line, so no newline enters the key.
        String key = "=1" + android.util.Base64.encodeToString("ELM-KEY!localhost:1".getBytes(), android.util.Base64.NO_WRAP);
        call("ELMRegistrationInternal", null, elmExtras(key));
        runService();
        assertTrue(PlatformLicenseStore.getResults().toString(), PlatformLicenseStore.getResults().get(0).startsWith("ELM activation"));
        assertTrue(PlatformLicenseStore.getResults().get(0).contains("status=fail"));
    }

    @Test
    public void elmKeyThatFailsToParseIsRefused() {
        // Same "=1" and Base64 framing, but the decoded text has no "!" separator for the agent to
        // split on.
        call("ELMRegistrationInternal", null, elmExtras("=1" + android.util.Base64.encodeToString("no-separator".getBytes(), android.util.Base64.NO_WRAP)));
        runService();
        assertTrue(PlatformLicenseStore.getResults().toString(), PlatformLicenseStore.getResults().get(0).contains("status=fail"));
    }

    /** The platform holds an ELM licence for the management app, which is no longer installed. */
    private EnterpriseLicenseManager platformHoldsElmLicence() {
        EnterpriseLicenseManager platform = EnterpriseLicenseManager.getInstance(app);
        RightsObject ro = new RightsObject();
        ro.setLicenseType("PRD");
        // A "success" response with instance id "7" and a PRD rights object records a licence for
        // MDM on the platform. The ELM validation test later asks for that same id.
        platform.processLicenseActivationResponse("u", MDM, "1.0", null, "success", "7", ro, null, "KNOX", MDM);
        return platform;
    }

    @Test
    public void removedPackageLosesItsElmLicence() {
        EnterpriseLicenseManager platform = platformHoldsElmLicence();
        Bundle extras = new Bundle();
        // The removed package is passed under the plain key "packageName", not under the X prefix.
        extras.putString("packageName", MDM);
        call("packageRemovedInternal", null, extras);
        runService();
        // A null instance id shows the platform no longer holds the licence for MDM.
        assertNull(platform.getInstanceId(MDM));
        assertTrue(dump().contains("Permissions removed by uninstallation"));
    }

    @Test
    public void ownerRemovedReleasesEachStoredPackage() {
        storeActivation(MDM);
        EnterpriseLicenseManager platform = platformHoldsElmLicence();
        // Has no extras. The agent must work from its stored rows and the platform's licences.
        call("DeviceOwnerRemoved", null, null);
        runService();
        assertNull(platform.getInstanceId(MDM));
    }

    @Test
    public void klmDeactivationRefusesANonKlmKey() {
        // "ELM-KEY" is not a KLM key, so the refusal is logged with 3103 and no network is
        // involved.
        call("KLMDeactivationInternal", null, klmExtras("ELM-KEY"));
        runService();
        assertTrue(PlatformLicenseStore.getResults().get(0).startsWith("KLM op=802"));
        assertTrue(dump().contains("KLM | Deactivation | 3103"));
    }

    @Test
    public void validationInternalHandsEachRowToKlmValidation() {
        int id = storeActivation(MDM);
        call("licenseValidationInternal", null, new Bundle());
        // Only the first queued start is run here, not runService, so the KLM_VALIDATION start it
        // queues stays in the queue for inspection instead of being run.
        start(shadowOf(app).getNextStartedService());
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals("com.samsung.android.knox.klmsagent.intent.action.KLM_VALIDATION", next.getAction());
        assertEquals(id, next.getIntExtra("_id", -1));
    }

    @Test
    public void rebootRevalidatesAndTheAlarmReachesTheService() {
        int id = storeActivation(MDM);
        // The reboot action is sent straight to the service, which queues a validation start
        // carrying the stored row's _id.
        start(new Intent("com.samsung.android.knox.klmsagent.intent.action.DEVICE_REBOOT_UNLOCKED").setClass(app, EventListenerService.class));
        assertEquals(id, shadowOf(app).getNextStartedService().getIntExtra("_id", -1));
        // setPackage keeps the broadcast inside the agent's package. Idling the main looper
        // delivers it, and the receiver then starts EventListenerService with the same _id.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM").setPackage(app.getPackageName()).putExtra("_id", id));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EventListenerService.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("_id", -1));
    }

    @Test
    public void agreedKlmActivationLooksUpTheServerAndReportsNoNetwork() {
        Bundle extras = klmExtras("KLM09-AAAAA-BBBBB");
        extras.putString("LICENSE_TYPE", "KNOX_NOR");
        // The post-agreement entry point is started directly, bypassing the provider. Without
        // online() the lookup finds no network and logs 501.
        start(new Intent("com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_KLM").setClass(app, EventListenerService.class).putExtras(extras));
        assertTrue(PlatformLicenseStore.getResults().toString(), PlatformLicenseStore.getResults().get(0).startsWith("KLM op=800"));
        assertTrue(dump().contains("KLM | Activation | 501"));
    }

    @Test
    public void containerCheckValidatesAnAdminWithoutContainerPermission() {
        storeActivation(MDM);
        installMdm();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Makes MDM the device owner, so the container check treats it as the admin to validate.
        // The server address points at a port where nothing answers.
        shadowOf(dpm).setDeviceOwner(new ComponentName(MDM, MDM + ".Admin"));
        KlmsDataStore.getInstance().setKlmsServerAddr("https://localhost:1");
        start(new Intent("com.samsung.android.knox.klmsagent.intent.action.CONTAINER_LICENSE_CHECK").setClass(app, EventListenerService.class).putExtra("container_id", 10));
        assertTrue(PlatformLicenseStore.getResults().toString(), PlatformLicenseStore.getResults().get(0).startsWith("KLM op=801"));
        // the failed validation retries the validated row (found by its _id) in one day
        DeviceInfoRecord row = new DeviceInfoRecord();
        // rowId 1 is the row storeActivation created. fetchData binds it to "_id=?" to read that
        // row back.
        row.rowId = 1;
        // One day, 24 × 3600000 ms, replaces the stored one-hour value after the failed
        // validation.
        assertEquals("86400000", ((DeviceInfoRecord) LicenseAgentUtils.getManager().fetchData("_id=?", row).get(0)).nextValidation);
    }

    @Test
    public void registrationWithoutTargetPackageStopsBeforeEula() {
        Bundle extras = klmExtras("KLM09-AAAAA-BBBBB");
        // Without the target package, the agent stops before reading the requester, which leaves
        // nothing to report to.
        extras.remove(X + "KNOX_LICENSE_DATA_PACKAGENAME");
        call("KLMRegistrationInternal", null, extras);
        runService();
        // the requester is read after the package, so there is no one to tell
        assertTrue(PlatformLicenseStore.getResults().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void timeChangeArmsTheValidationAlarm() {
        int id = storeActivation(MDM);
        // startService only queues the intent. runService then runs it, and the alarm's saved
        // intent shows what the PendingIntent will deliver.
        app.startService(new Intent("com.samsung.android.knox.klmsagent.intent.action.DEVICE_TIME_CHANGED").setClass(app, EventListenerService.class));
        runService();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM", fired.getAction());
        assertEquals(id, fired.getIntExtra("_id", -1));
    }

    @Test
    public void dumpListsTheTables() {
        storeActivation(MDM);
        String out = dump();
        assertTrue(out.contains("Dump table deviceinfo"));
        assertTrue(out.contains(MDM));
    }

    @Test
    public void serviceStopsItselfWhenIdle() {
        call("licenseValidationInternal", null, new Bundle());
        EventListenerService service = runService();
        // Runs the idle check now instead of waiting for it to be scheduled. With no work pending,
        // the service stops itself.
        service.idleServiceChecker.run();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void klmActivationIsRefusedByTheLicenceServer() throws Exception {
        online();
        Bundle extras = klmExtras("KLM09-AAAAA-BBBBB");
        extras.putString("LICENSE_TYPE", "KNOX_NOR");
        start(new Intent("com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_KLM").setClass(app, EventListenerService.class).putExtras(extras));
        String reported = PlatformLicenseStore.getResults().toString();
        // The licence server's refusal is reported as "status=fail error=200/201/Invalid license",
        // and the history logs 3103.
        assertTrue(reported, reported.startsWith("[KLM op=800") && reported.contains("status=fail error=200/201/Invalid license"));
        assertTrue(dump().contains("KLM | Activation | 3103 | Invalid license"));
    }

    /** The request names the requester's APK by the SHA-256 of the whole file, whose size is no multiple of the read buffer. */
    @Test
    public void klmActivationSendsTheHashOfTheRequestersApk() throws Exception {
        online();
        Bundle extras = klmExtras("KLM09-AAAAA-BBBBB");
        extras.putString("LICENSE_TYPE", "KNOX_NOR");
        // 10340 bytes: 10240 ones followed by 100 zeros, so the file ends in a part smaller than
        // the first block.
        byte[] apk = new byte[10240 + 100];
        Arrays.fill(apk, 0, 10240, (byte) 1);
        File file = File.createTempFile("mdm", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        PackageInfo info = app.getPackageManager().getPackageInfo(MDM, 0);
        // Points the package's source dir at the temp file, then reinstalls it so the package
        // manager returns the changed info.
        info.applicationInfo.publicSourceDir = file.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        start(new Intent("com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_KLM").setClass(app, EventListenerService.class).putExtras(extras));
        // Standard Base64 of SHA-256 over the whole file. The JSON body may escape "/" as "\/", so
        // the request is unescaped before matching.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(apk));
        String sent = StandInServers.requestsGot().stream().filter(r -> r.startsWith("/klm-rest/v5/device/install.do: ")).findFirst().orElse("");
        assertTrue(sent, sent.replace("\\/", "/").contains("\"apkHash\":\"" + hash + "\""));
    }

    @Test
    public void elmActivationIsRefusedByTheLicenceServer() throws Exception {
        online();
        Bundle extras = elmExtras("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z1234");
        extras.putString("LICENSE_TYPE", "PRD");
        EventListenerService service = start(new Intent("com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_ELM")
                .setClass(app, EventListenerService.class).putExtras(extras));
        // The licence task sends a refused (HTTP 400) ELM call twice more, after 5 s and 10 s, then reads the refusal.
        for (int i = 0; i < 300 && PlatformLicenseStore.getResults().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(service.workerLooper).idle();
        }
        String reported = PlatformLicenseStore.getResults().toString();
        assertTrue(reported, reported.startsWith("[ELM activation") && reported.contains("status=fail error=200/201/Invalid license"));
        assertTrue(dump().contains("ELM | Activation | 201 | Invalid license"));
    }

    @Test
    public void klmValidationIsRefusedByTheLicenceServer() throws Exception {
        online();
        installMdm();
        int id = storeActivation(MDM);
        // Validation is started directly with the stored row's _id. The server's refusal is logged
        // as 3103 in the KLM history.
        start(new Intent("com.samsung.android.knox.klmsagent.intent.action.KLM_VALIDATION").setClass(app, EventListenerService.class).putExtra("_id", id));
        String reported = PlatformLicenseStore.getResults().toString();
        assertTrue(reported, reported.startsWith("[KLM op=801") && reported.contains("error=200/201/Invalid license"));
        assertTrue(dump().contains("KLM | Validation | 3103 | Invalid license"));
    }

    @Test
    public void klmDeactivationIsRefusedByTheLicenceServer() throws Exception {
        online();
        storeActivation(MDM);
        // The key is a KLM key this time, so the deactivation reaches the server, which refuses
        // it.
        call("KLMDeactivationInternal", null, klmExtras("KLM09-AAAAA-BBBBB"));
        runService();
        String reported = PlatformLicenseStore.getResults().toString();
        assertTrue(reported, reported.startsWith("[KLM op=802") && reported.contains("status=fail error=200/201/Invalid license"));
        // The refused deactivation leaves the licence in place.
        assertTrue(dump().contains("1 | com.example.mdm | ACTIVE"));
    }

    @Test
    public void onPremiseKlmRegistrationLooksUpItsServerAndPolicyAndIsRefused() throws Exception {
        online();
        // No port after "#localhost", so the lookup runs against the local server. That server
        // supplies both the licence server address and the policy JSON, which are saved to
        // preferences.
        call("KLMRegistrationInternal", null, klmExtras("KLM09-AAAAA-BBBBB#localhost"));
        runService();
        SharedPreferences prefs = (SharedPreferences) KlmsDataStore.getInstance().storage;
        assertTrue(prefs.getString("ON_PREM_KLMS_SERVER_ADDR", "").startsWith("https://localhost:"));
        assertTrue(prefs.getString("klms_policy_key", "").contains("\"enrollDevice\":\"on\""));
        String reported = PlatformLicenseStore.getResults().toString();
        assertTrue(reported, reported.startsWith("[KLM op=800") && reported.contains("status=fail error=200/201/Invalid license"));
    }

    @Test
    public void removedPackageLosesItsKlmLicenceThoughTheServerRefuses() throws Exception {
        online();
        storeActivation(MDM);
        Bundle removed = new Bundle();
        removed.putString("packageName", MDM);
        call("packageRemovedInternal", null, removed);
        runService();
        String dump = dump();
        // The header followed directly by "no data found" shows the row was deleted locally even
        // though the server refused the deactivation.
        assertTrue(dump, dump.contains("Dump table deviceinfo\n\nno data found"));
        assertTrue(dump.contains("KLM | Deactivation by uninstall | 3103"));
        // The platform receives a KLM_DEACTIVATION report for the uninstall, whatever the server
        // answered.
        assertTrue(PlatformLicenseStore.getResults().toString().contains("type=KLM_DEACTIVATION"));
    }

    @Test
    public void elmValidationRefusedAsTerminatedDropsTheLicence() throws Exception {
        online();
        installMdm();
        EnterpriseLicenseManager platform = platformHoldsElmLicence();
        // "7" matches the instance id that platformHoldsElmLicence recorded. The loop below waits
        // up to 30 s for the platform to drop that licence.
        EventListenerService service = start(new Intent("com.samsung.android.knox.klmsagent.intent.action.ELM_VALIDATION")
                .setClass(app, EventListenerService.class).putExtra("INSTANCE_ID", "7"));
        for (int i = 0; i < 300 && platform.getLicenseInfo("7") != null; i++) {
            Thread.sleep(100);
            shadowOf(service.workerLooper).idle();
        }
        assertNull(platform.getLicenseInfo("7"));
        // A 400 with code 3099 from the server leads the agent to remove the platform licence and
        // report the validation as failed.
        assertTrue(PlatformLicenseStore.getResults().toString().contains("ELM validation pkg=com.example.mdm status=fail error=400/3099/"));
    }
}
