/*
 * Robolectric tests that drive the agent the way the platform does and then check what it stored,
 * scheduled, broadcast, showed, sent to StandInServers or reported to PlatformLicenseStore.
 * deliver sends a broadcast scoped to the app's package, and runAgent runs the main looper and
 * each KLMSIntentService start this queues. await and the helpers built on it poll for work done
 * on network threads, advancing the looper's clock one second per round. Rows are seeded through
 * DataSourceManager, mainly with saveLicence. Every test starts with the platform's results
 * cleared and ends with the servers stopped.
 */
package main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PersonaInfo;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.PersonaManager;
import android.os.UserManager;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.app.enterprise.license.RightsObject;
import com.samsung.android.knox.license.PlatformLicenseStore;
import com.samsung.klmsagent.R;
import com.samsung.klmsagent.activities.ConfirmDialog;
import com.samsung.klmsagent.activities.TransparentActivity;
import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.listner.MainReciver;
import com.samsung.klmsagent.service.KLMSIntentService;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

import stubs.server.StandInServers;

/** MAIN jobs, each sent as the platform's broadcast through the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainJobsTest {
    /**
     * The application Robolectric sets up for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearPlatform() {
        // Left-over results from another test would satisfy awaitPlatformResult at once.
        PlatformLicenseStore.clear();
    }

    @After
    public void stopServers() {
        // This runs after every test, including tests that never called standInServers.
        StandInServers.stop();
    }

    /** The servers are the stand-ins; the agent's preferences outlive one test, so no server address is kept. */
    private static void standInServers() throws Exception {
        StandInServers.start();
        // With every address cleared, the agent has to look its servers up again, and
        // StandInServers answers that lookup.
        KLMSSharedPreferences.getInstance().setKLMSServerAddr(null);
        KLMSSharedPreferences.getInstance().setElmServerAddr(null);
        KLMSSharedPreferences.getInstance().setB2CKLMSServerAddr(null);
    }

    /** Lets the engine's queue and the network tasks run until the condition holds. */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds, each advancing the looper's clock 1 s and sleeping 50 ms: about 10 s
        // of real time and 200 s of looper time. The condition's final value is returned rather
        // than failing here, so the caller's assertion decides.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** The request the licence server stand-in got at this path ("" if none came). */
    private static String awaitLicenceServerGot(String path) throws Exception {
        await(() -> StandInServers.requestsGot().stream().anyMatch(r -> r.startsWith(path + ": ")));
        // Requests are recorded as "path: body", and the first match is returned. When the wait
        // runs out this gives "", so the caller's contains check fails with that empty text as its
        // message.
        return StandInServers.requestsGot().stream().filter(r -> r.startsWith(path + ": ")).findFirst().orElse("");
    }

    /** Lets the engine's queue and the network tasks run until the platform got a result. */
    private String awaitPlatformResult() throws Exception {
        // Every string contains "", so any non-empty result list ends the wait.
        return awaitPlatformResult("");
    }

    /** As above, until a result holds the given text. */
    private String awaitPlatformResult(String part) throws Exception {
        // The text is searched in the list's toString, so the part is matched across all results
        // rendered together.
        await(() -> !PlatformLicenseStore.getResults().isEmpty() && PlatformLicenseStore.getResults().toString().contains(part));
        return PlatformLicenseStore.getResults().toString();
    }

    /** Broadcasts like the platform, then runs the service the receiver started and the engine's queue. */
    private void deliver(Intent intent) {
        // setPackage restricts delivery to the app's receivers, which Robolectric finds through
        // the manifest's filters.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        runAgent();
    }

    private void runAgent() {
        // This idle lets the queued broadcast reach the receivers, which may queue service starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Every queued start is taken from the queue, but only KLMSIntentService is run,
        // synchronously through handleIntent; other services are dropped.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (KLMSIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(KLMSIntentService.class, started).create().handleIntent();
            }
        }
        // A second idle runs the messages that handling the intents posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void klatStatusIsStored() {
        // The status extra true should end up stored as the KLAT status.
        deliver(new Intent("com.sec.knox.klat.agent.action.NOTICE_KNOX_LICENSE_STATUS").putExtra("status", true));
        assertTrue(KLMSSharedPreferences.getInstance().getKnoxStatusFromKLAT());
    }

    @Test
    public void elmMigrationTakesServerAddress() {
        String data = "{\"CheckBit\":\"010\",\"ELM_SERVER_ADDR\":\"[{\\\"protocol\\\":\\\"https\\\",\\\"url\\\":\\\"elm.local\\\",\\\"port\\\":\\\"8443\\\"}]\","
                + "\"S_ELM_VALIDATE\":true,\"S_ELM_SPD\":true,\"S_ELM_ACTIVATED\":false}";
        deliver(new Intent("com.sec.esdk.elm.action.ELM_MIGRATION").putExtra("ELM_MIGRATION_DATA", data));
        assertTrue(KLMSSharedPreferences.getInstance().getELMMigrationstate());
        assertEquals("https://elm.local:8443", KLMSSharedPreferences.getInstance().getElmServerAddr());
    }

    /** A licence row for pkg as activation leaves it. */
    private static void saveLicence(String pkg) throws Exception {
        // An alarm time of now makes the licence's validation due at once.
        saveLicence(pkg, System.currentTimeMillis());
    }

    private static void saveLicence(String pkg, long alarmTime) throws Exception {
        // The data source is set up before each save, so any test can seed rows first.
        DataSourceManager.setDataSource();
        DeviceData row = new DeviceData();
        row.setPackageName(pkg);
        row.setTrackerId("T1");
        row.setTime("0");
        // The row carries licence status 1, which klmDeactivationIsRefusedByTheLicenceServer
        // expects to find unchanged; the next validation is 3600000 ms, one hour.
        row.setLicenseStatus(1);
        row.setNextValidation("3600000");
        row.setAlarmTime(Long.toString(alarmTime));
        DataSourceManager.getDataSource().saveData(row);
    }

    @Test
    public void containerCheckLocksContainerOfAppWithoutContainerPermission() throws Exception {
        saveLicence("com.example.mdm");
        ContainerData container = new ContainerData();
        container.setContainerID("7");
        container.setPackageName("com.example.mdm");
        container.setContainerStatus(1);
        // A container with status 1 belongs to the licensed package; the check for container 7
        // should answer with a status broadcast for it.
        DataSourceManager.getDataSource().saveData(container);

        deliver(new Intent("com.sec.knox.containeragent.klms.licensekey.check").putExtra("container_id", 7));

        Intent status = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.sec.knox.containeragent.klms.licensekey.status".equals(i.getAction()))
                .findFirst().orElseThrow();
        assertEquals(7, status.getIntExtra("container_id", 0));
        // getIntExtra defaults to 0, so a missing id or code cannot pass these assertions.
        assertEquals(50, status.getIntExtra("code", 0));
    }

    @Test
    public void bootArmsValidationAlarmForEachLicence() throws Exception {
        saveLicence("com.example.mdm");

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The earliest scheduled alarm must fire the agent's validation action, scoped to the
        // agent's own package.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.samsung.klmsagent.alarm.intent", fired.getAction());
        assertEquals(app.getPackageName(), fired.getPackage());
    }

    @Test
    public void klmActivationShowsEulaAndDisagreeIsReportedAsFailure() {
        PlatformLicenseStore.setKlmLicenseKey("com.example.mdm", "KLM-KEY-1");
        deliver(new Intent("edm.intent.action.knox_license.registration.internal")
                .putExtra("edm.intent.extra.knox_license.data.pkgname", "com.example.mdm")
                .putExtra("edm.intent.extra.knox_license.data.request_pkgname", "com.example.mdm"));
        // Instead of sending the request, the agent opens ConfirmDialog with TASK KLM.
        Intent eula = shadowOf(app).getNextStartedActivity();
        assertNotNull(eula);
        assertEquals(ConfirmDialog.class.getName(), eula.getComponent().getClassName());
        assertEquals("KLM", eula.getStringExtra("TASK"));

        // Cancelling the dialog is expected to report the failure synchronously: the results are
        // read right after the click, with no await.
        Robolectric.buildActivity(ConfirmDialog.class, eula).setup().get().findViewById(R.id.btn_cancel).performClick();
        String reported = PlatformLicenseStore.getResults().toString();
        // The reported text is the assertion's message, so a failure shows what was reported.
        assertTrue(reported, reported.contains("pkg=com.example.mdm status=fail") && reported.contains("601"));
    }

    @Test
    public void elmActivationWithoutReachableLookupIsReportedAsFailure() throws Exception {
        PlatformLicenseStore.setElmLicenseKey("com.example.app", "ELM-KEY-1");
        KLMSSharedPreferences.getInstance().setEula(true);
        deliver(new Intent("edm.intent.action.license.registration.internal")
                .putExtra("edm.intent.extra.license.data.pkgname", "com.example.app")
                .putExtra("edm.intent.extra.license.data.pkgversion", "1.0")
                .putExtra("edm.intent.extra.license.data.request_pkgname", "com.example.app"));
        // No server was started and no address is stored, so the activation can only fail; the
        // wait ends at the first result.
        assertTrue(awaitPlatformResult().contains("pkg=com.example.app status=fail"));
    }

    @Test
    public void elmValidationAlarmDropsTheLicenceOfAnUninstalledApp() throws Exception {
        EnterpriseLicenseManager platform = EnterpriseLicenseManager.getInstance(app);
        RightsObject rights = new RightsObject();
        rights.setLicenseType("PROD");
        // The platform records an activated ELM licence with instance id 77 for a package that is
        // never installed.
        platform.processLicenseActivationResponse("com.example.elmgone", "1", "success", "77", rights, null, "", "com.example.elmgone");
        KLMSSharedPreferences.getInstance().setElmServerAddr("https://elm.example:443");
        deliver(new Intent("com.sec.esdk.elm.alarm.AlarmIntent").putExtra("INSTANCE_ID", "77"));
        awaitPlatformResult();
        // After the agent reports, the platform no longer holds instance 77.
        assertNull(platform.getLicenseInfo("77"));
    }

    @Test
    public void klmDeactivationWithoutReachableServerIsReportedAsFailure() throws Exception {
        saveLicence("com.example.gone2");
        KLMSSharedPreferences.getInstance().setKLMSServerAddr("https://klms.example:443");
        PlatformLicenseStore.setKlmLicenseKey("com.example.gone2", "KLM-KEY-2");
        deliver(new Intent("edm.intent.action.knox_license.deactivation.internal")
                .putExtra("edm.intent.extra.knox_license.data.pkgname", "com.example.gone2"));
        assertTrue(awaitPlatformResult().contains("pkg=com.example.gone2 status=fail"));
    }

    @Test
    public void klmValidationAlarmWithoutReachableServerIsReportedAsFailure() throws Exception {
        saveLicence("com.example.valid");
        KLMSSharedPreferences.getInstance().setKLMSServerAddr("https://klms.example:443");
        int id = DataSourceManager.getDataSource().fetchData("PACKAGE_NAME=?", new DeviceData(), "ASC",
                new String[] {"com.example.valid"}).get(0).get_id();
        deliver(new Intent("com.samsung.klmsagent.alarm.intent").putExtra("_id", id));
        assertTrue(awaitPlatformResult().contains("pkg=com.example.valid status=fail"));
    }

    @Test
    public void stoppedAppsNotificationOpensTransparentActivityListingThem() {
        android.content.pm.PackageInfo gone = new android.content.pm.PackageInfo();
        gone.packageName = "com.example.gone";
        gone.applicationInfo = new android.content.pm.ApplicationInfo();
        gone.applicationInfo.packageName = gone.packageName;
        gone.applicationInfo.nonLocalizedLabel = "Gone App";
        // An installed package whose label should appear in the dialog's message.
        shadowOf(app.getPackageManager()).installPackage(gone);
        KLMSSharedPreferences.getInstance().addNotificationAppList("com.example.gone");
        KLMSUtility.showNotification("licensed apps stopped");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This assumes at least one notification was posted; the first one's content intent is
        // expected to open TransparentActivity.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(TransparentActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(TransparentActivity.class, open).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Gone App"));
    }

    @Test
    public void removedPackageLosesItsLicenceRow() throws Exception {
        KLMSSharedPreferences.getInstance().setKLMSServerAddr("https://klms.example:443");
        saveLicence("com.example.removed");
        // Robolectric skips manifest filters with <data scheme="package">: call the receiver the manifest registers.
        new MainReciver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.removed")));
        // This runs the service the receiver started and the main looper before the rounds below.
        runAgent();
        // Unlike await there is no early exit: 100 rounds advance the looper's clock 100 s in
        // about 2 s of real time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue(DataSourceManager.getDataSource().fetchData("PACKAGE_NAME=?", new DeviceData(), "ASC",
                new String[] {"com.example.removed"}).isEmpty());
    }

    @Test
    public void kapStatusRequestIsAnswered() {
        // The request should be answered with an RP notification broadcast that carries the
        // licence status.
        deliver(new Intent("com.samsung.action.knox.kap.KAP_NOTIFICATION").putExtra("KAP_LICENSE_STATUS_REQUEST", true));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.samsung.action.knox.klms.KLMS_RP_NOTIFICATION".equals(i.getAction()) && i.hasExtra("KLMS_LICENSE_STATUS")));
    }

    @Test
    public void b2bNotificationIsLoggedForAttribution() throws Exception {
        deliver(new Intent("com.samsung.action.knox.B2B_NOTIFICATION").putExtra("type", "dpm").putExtra("packageName", "com.example.seller"));
        // Logged requests are matched by the ATTRIBUTION_REQUEST ordinal and by the seller's
        // package in their JSON.
        assertTrue(DataSourceManager.getDataSource().fetchData(null, new RequestLog()).stream().anyMatch(l ->
                l.getRequestType() == ProcessStates.ATTRIBUTION_REQUEST.ordinal() && l.getJsonRequest().contains("com.example.seller")));
    }

    @Test
    public void lookupRulesFindRowsAndMapInvalid() throws Exception {
        saveLicence("com.example.asc");
        assertFalse(DataSourceManager.getDataSource().fetchData("PACKAGE_NAME=?", new DeviceData(), "ASC", new String[] {"com.example.asc"}).isEmpty());
        // Status code 5 maps to INVALID.
        assertEquals(EnumSeries.LicenseStatus.INVALID, EnumSeries.LicenseStatus.fromInt(5));
    }

    @Test
    public void klmActivationIsRefusedByTheLicenceServer() throws Exception {
        standInServers();
        KLMSSharedPreferences.getInstance().setEula(true);
        PlatformLicenseStore.setKlmLicenseKey("com.example.mdm", "KLM06-ABCDE-FGHIJ");
        deliver(new Intent("edm.intent.action.knox_license.registration.internal")
                .putExtra("edm.intent.extra.knox_license.data.pkgname", "com.example.mdm")
                .putExtra("edm.intent.extra.knox_license.data.request_pkgname", "com.example.mdm"));
        // awaitPlatformResult needs StandInServers to answer; the result is checked for its type
        // and for the refusal text.
        String reported = awaitPlatformResult();
        assertTrue(reported, reported.contains("type=800") && reported.contains("status=fail error=200/201/Invalid license"));
    }

    @Test
    public void elmActivationIsRefusedByTheLicenceServer() throws Exception {
        standInServers();
        PlatformLicenseStore.setElmLicenseKey("com.example.app", "ABCDE-FGHIJ-KLMNO");
        KLMSSharedPreferences.getInstance().setEula(true);
        deliver(new Intent("edm.intent.action.license.registration.internal")
                .putExtra("edm.intent.extra.license.data.pkgname", "com.example.app")
                .putExtra("edm.intent.extra.license.data.pkgversion", "1.0")
                .putExtra("edm.intent.extra.license.data.request_pkgname", "com.example.app"));
        String reported = awaitPlatformResult();
        assertTrue(reported, reported.contains("ELM activation") && reported.contains("status=fail error=200/201/Invalid license"));
    }

    private static int licenceStatus(String pkg) throws Exception {
        // The status of the package's first licence row; this throws when the package has no row.
        return DataSourceManager.getDataSource().fetchData("PACKAGE_NAME=?", new DeviceData(), "ASC",
                new String[] {pkg}).get(0).getLicenseStatus();
    }

    @Test
    public void klmValidationIsRefusedByTheLicenceServer() throws Exception {
        standInServers();
        saveLicence("com.example.valid");
        int id = DataSourceManager.getDataSource().fetchData("PACKAGE_NAME=?", new DeviceData(), "ASC",
                new String[] {"com.example.valid"}).get(0).get_id();
        deliver(new Intent("com.samsung.klmsagent.alarm.intent").putExtra("_id", id));
        // The refused licence is stored as invalid and validated again in a day; nothing is reported.
        for (int i = 0; i < 100 && licenceStatus("com.example.valid") != EnumSeries.LicenseStatus.INVALID.getCode(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertEquals(EnumSeries.LicenseStatus.INVALID.getCode(), licenceStatus("com.example.valid"));
        // Results are empty after the refusal, so the agent reported nothing to the platform.
        assertTrue(PlatformLicenseStore.getResults().isEmpty());
    }

    @Test
    public void klmDeactivationIsRefusedByTheLicenceServer() throws Exception {
        standInServers();
        saveLicence("com.example.gone2");
        PlatformLicenseStore.setKlmLicenseKey("com.example.gone2", "KLM-KEY-2");
        deliver(new Intent("edm.intent.action.knox_license.deactivation.internal")
                .putExtra("edm.intent.extra.knox_license.data.pkgname", "com.example.gone2"));
        // With no server address yet, the agent reports a failure at once, looks the server up and then sends the request.
        String reported = awaitPlatformResult("/201/");
        assertTrue(reported, reported.contains("type=802") && reported.contains("status=fail error=200/201/Invalid license"));
        // The status is still 1, as saveLicence seeded it, so the refused deactivation keeps the
        // row.
        assertEquals(1, licenceStatus("com.example.gone2"));
    }

    /** The platform holds an ELM licence of the installed com.example.mdm under this instance id (no results yet). */
    private EnterpriseLicenseManager elmLicenceOfInstalledMdm(String instanceId) {
        EnterpriseLicenseManager platform = EnterpriseLicenseManager.getInstance(app);
        RightsObject rights = new RightsObject();
        rights.setLicenseType("PROD");
        // The platform records an activated ELM licence under the given instance id.
        platform.processLicenseActivationResponse("com.example.mdm", "1", "success", instanceId, rights, null, "", "com.example.mdm");
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = "com.example.mdm";
        // Installing the package keeps the validation off the uninstalled-app case.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Any result recorded by the activation call is cleared so that it cannot satisfy
        // awaitPlatformResult.
        PlatformLicenseStore.clear();
        return platform;
    }

    @Test
    public void elmValidationRefusedAsTerminatedDropsTheLicence() throws Exception {
        standInServers();
        EnterpriseLicenseManager platform = elmLicenceOfInstalledMdm("78");
        deliver(new Intent("com.sec.esdk.elm.alarm.AlarmIntent").putExtra("INSTANCE_ID", "78"));
        String reported = awaitPlatformResult();
        // The report must be a failure that carries /3099/, and the platform must then drop
        // instance 78.
        assertTrue(reported, reported.contains("status=fail") && reported.contains("/3099/"));
        assertNull(platform.getLicenseInfo("78"));
    }

    /** The agent's last ELM retry alarm, parcelled as the platform delivers it, resumes the validation it holds. */
    @Test
    public void elmRetryAlarmResumesTheParcelledValidation() throws Exception {
        standInServers();
        EnterpriseLicenseManager platform = elmLicenceOfInstalledMdm("79");
        ELMValidationBean bean = new ELMValidationBean();
        bean.getValidateRequestContainer().setInstanceId("79");
        bean.getValidateRequestContainer().setPackageName("com.example.mdm");
        bean.getValidateRequestContainer().setPackageVersion("1");
        bean.getValidateRequestContainer().setLicenseKeyType("PROD");
        // A retry count of 2 marks the retry as the last one, which the test's description depends
        // on.
        bean.setRetryCount(2);
        Parcel parcel = Parcel.obtain();
        new Intent("com.sec.esdk.elm.alarm.RetryIntent").setPackage(app.getPackageName())
                .putExtra("HANDLE_TYPE", bean.getStates().ordinal()).putExtra("CONTAINER_OBJECT", bean).writeToParcel(parcel, 0);
        // The read position is reset to the start; otherwise createFromParcel would read from the
        // end of the written data.
        parcel.setDataPosition(0);
        // The intent delivered is the copy read back from the parcel, so the bean crosses a parcel
        // before the agent sees it.
        deliver(Intent.CREATOR.createFromParcel(parcel));
        String reported = awaitPlatformResult();
        assertTrue(reported, reported.contains("/3099/"));
        assertNull(platform.getLicenseInfo("79"));
    }

    /** The platform's container manager names the admin: the container is stored under it and its enrolment sent to the licence server. */
    @Test
    public void containerCreatedIsStoredAndItsEnrolmentRefusedByTheLicenceServer() throws Exception {
        standInServers();
        saveLicence("com.example.mdm");
        // Container 100 is recorded with com.example.mdm as its admin; the manager is then
        // registered as the "persona" system service, where the agent looks it up.
        PersonaManager.setPersonaInfo(100, new PersonaInfo("com.example.mdm"));
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("persona", new PersonaManager());

        deliver(new Intent("com.sec.knox.containeragent.klms.created").putExtra("container_id", 100));

        // The container id is stored as the string "100", under the admin's package.
        assertTrue(DataSourceManager.getDataSource().fetchData(null, new ContainerData()).stream().anyMatch(c ->
                "100".equals(c.getContainerID()) && "com.example.mdm".equals(c.getPackageName())));
        String got = awaitLicenceServerGot("/klm-rest/v3/container/install.do");
        // The enrolment body carries containerId as the number 100.
        assertTrue(got, got.contains("\"containerId\":100"));
    }

    @Test
    public void containerRemovedIsDroppedAndItsRemovalSentToTheLicenceServer() throws Exception {
        standInServers();
        saveLicence("com.example.mdm");
        ContainerData container = new ContainerData();
        container.setContainerID("101");
        container.setTrackerID("CT101");
        container.setPackageName("com.example.mdm");
        container.setContainerStatus(1);
        // The container is seeded with tracker CT101, which the uninstall request has to carry.
        DataSourceManager.getDataSource().saveData(container);

        deliver(new Intent("com.sec.knox.containeragent.klms.removed").putExtra("container_id", 101));

        // The row has to be gone once delivery returns, before the server request is awaited.
        assertTrue(DataSourceManager.getDataSource().fetchData(null, new ContainerData()).stream().noneMatch(c -> "101".equals(c.getContainerID())));
        String got = awaitLicenceServerGot("/klm-rest/v3/container/uninstall.do");
        assertTrue(got, got.contains("\"trackerId\":\"CT101\"") && got.contains("\"id\":101"));
    }

    /** A clock set back leaves the stored validation time ahead: its alarm is armed again for that licence. */
    @Test
    public void timeSetArmsTheValidationAlarmOfTheStoredLicenceAgain() throws Exception {
        // The stored alarm time lies 1800000 ms, 30 minutes, ahead of now.
        saveLicence("com.example.clock", System.currentTimeMillis() + 1800000);
        int id = DataSourceManager.getDataSource().fetchData("PACKAGE_NAME=?", new DeviceData(), "ASC",
                new String[] {"com.example.clock"}).get(0).get_id();

        deliver(new Intent(Intent.ACTION_TIME_CHANGED));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Any scheduled alarm may match; the default of -1 keeps an alarm without _id from
        // matching.
        assertTrue(alarms.getScheduledAlarms().stream().map(a -> shadowOf(a.operation).getSavedIntent()).anyMatch(i ->
                "com.samsung.klmsagent.alarm.intent".equals(i.getAction()) && i.getIntExtra("_id", -1) == id));
    }

    @Test
    public void newWorkProfileIsLoggedForAttributionAsAfw() throws Exception {
        // User 10 is added as a managed profile of user 0, and the USER_ADDED broadcast names that
        // same handle.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE);

        deliver(new Intent(Intent.ACTION_USER_ADDED).putExtra(Intent.EXTRA_USER_HANDLE, 10));

        assertTrue(DataSourceManager.getDataSource().fetchData(null, new RequestLog()).stream().anyMatch(l ->
                l.getRequestType() == ProcessStates.ATTRIBUTION_REQUEST.ordinal() && l.getJsonRequest().contains("\"type\":\"afw\"")));
    }

    @Test
    public void attributionRetrySendsTheLoggedRequestAgain() throws Exception {
        standInServers();
        // This setup is needed here because no saveLicence call sets up the data source first.
        DataSourceManager.setDataSource();
        // A logged attribution request for com.example.retried, which the retry intent should send
        // again.
        DataSourceManager.getDataSource().saveData(new RequestLog("{\"type\":\"dpm\",\"state\":true,\"packageName\":\"com.example.retried\"}",
                ProcessStates.ATTRIBUTION_REQUEST.ordinal(), System.currentTimeMillis()));

        deliver(new Intent("com.samsung.klmsagent.attribution.retryintent"));

        // The resent request has to reach the settings.do path with the logged package in its
        // body.
        String got = awaitLicenceServerGot("/knox-license/attribution/settings.do");
        assertTrue(got, got.contains("com.example.retried"));
    }
}
