/*
 * Robolectric tests that open the privacy-policy and EULA screens the way the licence pipeline or
 * a platform intent opens them, then check what the user's choices produce. setUp clears the
 * static singletons so that each test builds a fresh data store against the new Application, makes
 * AsyncTask work run inline and sets the country to US. Pipeline tests go through
 * openFromPipeline, which catches the activity intent that checkEula starts, builds that activity
 * and drains the main looper. Results are read back from KlmsDataStore's SharedPreferences, the
 * shadow Application's started services and broadcasts, and the results recorded in
 * PlatformLicenseStore. Tests that need server answers start StandInServers and stop them in a
 * finally block.
 */
package screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.activities.KnoxPPDetailsActivity;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;

import com.samsung.android.knox.license.PlatformLicenseStore;

import app.device.KlmsDataStore;
import app.device.LicenseUtils;
import app.privacy.PrivacyPolicyDetailsFragment;
import app.privacy.ThirdPartyFragment;
import app.privacy.WebViewRemoteFragment;
import license.agent.LicenseRequestHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.server.StandInServers;

/** The privacy-policy screens, opened as the licence pipeline or the platform opens them. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyScreensTest {
    /**
     * Shadowed through shadowOf(app), this Application holds the activities, services and
     * broadcasts the code under test starts, and tests read them from there in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The licensed package is passed to checkEula and then looked for among the accepted packages
     * and in the reported results.
     */
    private static final String PKG = "com.example.licensed";

    @Before
    public void setUp() {
        // the app is made anew for each test: statics that hold the last one are cleared
        KlmsDataStore.instance = null;
        LicenseUtils.appContext = null;
        // With Runnable::run as the executor, AsyncTask work runs on the calling thread, so
        // background retrieval has finished by the time setup() or idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tests that need another country call country() again before they open a screen, so the
        // override is in place when the screen reads it.
        country("US");
    }

    private void country(String iso) {
        // The stub SemSystemProperties.getCountryIso reads this same property through
        // SystemProperties, so the override reaches the app's country lookup.
        ShadowSystemProperties.override("ro.csc.countryiso_code", iso);
    }

    private SharedPreferences prefs() {
        // The cast assumes the store keeps its data in SharedPreferences. Tests use it to seed
        // values such as region before opening a screen and to read what retrieval stored.
        return (SharedPreferences) KlmsDataStore.getInstance().storage;
    }

    /** The KLM pipeline asks for the EULA; the screen it starts is built and its retrieval run. */
    private ActivityController<PrivacyPolicyActivity> openFromPipeline() {
        // checkEula returns no screen; it starts an activity, and the next line takes that intent
        // from the shadow Application's queue.
        LicenseRequestHandler.checkEula("uuid-1", "KEY-1", PKG, "KNOX_NOR", "com.example.mdm");
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<PrivacyPolicyActivity> c = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup();
        // Draining the main looper runs the work that setup() posted, so the EULA retrieval has
        // been applied before the controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static void clickLink(TextView view, String linkText) {
        Spanned text = (Spanned) view.getText();
        // Only the first ClickableSpan is used, and the next line checks that it covers exactly
        // linkText, so a test fails if another link comes first. Text with no spans throws here.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(linkText, text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // The span is clicked directly rather than by touch, and the idle that follows lets the
        // resulting fragment change commit before the caller inspects the views.
        link.onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void agreeSendsActivationOnAndRecordsAgreement() {
        PrivacyPolicyActivity a = openFromPipeline().get();
        Button agree = a.findViewById(R.id.btn_confirm);
        assertEquals("Agree", agree.getText().toString());
        // After Agree, the test expects an activation service carrying the key given to checkEula,
        // the package recorded as accepted, and the screen finishing.
        agree.performClick();
        // getNextStartedService returns the oldest started service not yet read, so activation
        // must be the first service this test started.
        Intent event = shadowOf(app).getNextStartedService();
        assertEquals("com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_KLM", event.getAction());
        assertEquals("KEY-1", event.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_KEY"));
        assertTrue(KlmsDataStore.getInstance().getEulaAcceptedPackages().contains(PKG));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWithoutAgreeingIsAReportedRefusal() {
        ActivityController<PrivacyPolicyActivity> c = openFromPipeline();
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        // Acceptance and the report are checked only after pause, stop and destroy have run, so
        // the refusal may be reported at any point up to destruction.
        c.pause().stop().destroy();
        assertFalse(KlmsDataStore.getInstance().getEulaAcceptedPackages().contains(PKG));
        List<String> reported = PlatformLicenseStore.getResults();
        // The last recorded result is taken. An empty list throws here, and passing last as the
        // assertion message shows the full record on failure.
        String last = reported.get(reported.size() - 1);
        assertTrue(last, last.contains("pkg=" + PKG) && last.contains("status=fail") && last.contains("/601/"));
    }

    @Test
    public void noEulaFromAnySourceShowsBuiltInTextAndBackReturns() {
        PrivacyPolicyActivity a = openFromPipeline().get();
        // No StandInServers are running, so no EULA comes from any source and the details fragment
        // must fall back to the built-in strings.
        clickLink(a.findViewById(R.id.eula_disclaimer), "licence agreement");
        assertTrue(a.getFragmentManager().findFragmentById(R.id.root) instanceof PrivacyPolicyDetailsFragment);
        String text = ((TextView) a.findViewById(R.id.pp_text)).getText().toString();
        assertTrue(text.startsWith(a.getString(R.string.eula_comment_1)));
        assertEquals(a.getString(R.string.eula_title), a.getActionBar().getTitle());
        // Back on the details fragment returns to the agreement screen, shown by the confirm
        // button being found again, instead of finishing the activity.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertNotNull(a.findViewById(R.id.btn_confirm));
    }

    @Test
    public void eulaFromTheServerIsStoredAndShown() throws Exception {
        // The servers are stopped in finally, so a failed assertion does not leave them running
        // into later tests.
        StandInServers.start();
        try {
            PrivacyPolicyActivity a = openFromPipeline().get();
            // Opening the screen alone stores the country list and the EULA text from the server
            // answers, before any link is clicked.
            assertTrue(prefs().getString("gdpr_countries", "").contains("'DE'"));
            assertTrue(prefs().getString("eula_text", "").contains("(CCPA, stand-in)"));
            clickLink(a.findViewById(R.id.eula_disclaimer), "licence agreement");
            assertTrue(((TextView) a.findViewById(R.id.pp_text)).getText().toString().startsWith("Stand-in licence agreement"));
            assertEquals("Licence agreement (CCPA, stand-in)", a.getActionBar().getTitle());
        } finally {
            StandInServers.stop();
        }
    }

    /** Neither the platform nor the CSC file tells the country: the screen still opens, as for no region. */
    @Test
    public void deviceWithoutCountryStillGetsTheAgreement() throws Exception {
        // With the country blank, the test expects the server's country list to be stored anyway
        // and the plain Agree button, which is the non-GDPR label.
        country("");
        StandInServers.start();
        try {
            PrivacyPolicyActivity a = openFromPipeline().get();
            assertTrue(prefs().getString("gdpr_countries", "").contains("'DE'"));
            assertEquals("Agree", ((Button) a.findViewById(R.id.btn_confirm)).getText().toString());
        } finally {
            StandInServers.stop();
        }
    }

    @Test
    public void gdprRegionAsksToContinueAndShowsTheNotice() {
        // Region is seeded before the screen opens. GDPR changes the button to Continue and the
        // link to the privacy notice.
        prefs().edit().putString("region", "GDPR").apply();
        PrivacyPolicyActivity a = openFromPipeline().get();
        assertEquals("Continue", ((Button) a.findViewById(R.id.btn_confirm)).getText().toString());
        clickLink(a.findViewById(R.id.eula_disclaimer), "privacy notice");
        String text = ((TextView) a.findViewById(R.id.pp_text)).getText().toString();
        assertTrue(text.startsWith(a.getString(R.string.eula_gdpr_comment_1)));
        assertTrue(text.contains(a.getString(R.string.eula_gdpr_comment_16)));
    }

    @Test
    public void koreaShowsTheKoreanAgreement() {
        country("KR");
        PrivacyPolicyActivity a = openFromPipeline().get();
        clickLink(a.findViewById(R.id.eula_disclaimer), "licence agreement");
        assertEquals(a.getString(R.string.eula_comment_kr), ((TextView) a.findViewById(R.id.pp_text)).getText().toString());
        assertEquals(a.getString(R.string.eula_title_kr), a.getActionBar().getTitle());
    }

    @Test
    public void chinaReAgreementNeedsAllBoxesThenReportsAcceptance() {
        country("CN");
        // The platform's re-agreement intent is built by hand: action, version 7, subversion 2,
        // region CHINA and an HTML policy.
        Intent intent = new Intent("com.samsung.klmsagent.PrivacyPolicyAction").setClass(app, PrivacyPolicyActivity.class)
                .putExtra("pp_version", 7).putExtra("pp_subversion", 2).putExtra("pp_region", "CHINA")
                .putExtra("pp_text", "<html><head><title>Knox PP</title></head><body>Policy text</body></html>");
        PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button next = a.findViewById(R.id.btn_continue);
        // Continue stays disabled until the required boxes are ticked. Age alone is not enough,
        // and "all" also ticks the cross-border box.
        assertFalse(next.isEnabled());
        ((CheckBox) a.findViewById(R.id.checkbox_age)).performClick();
        assertFalse(next.isEnabled());
        a.findViewById(R.id.checkbox_all).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.checkbox_crossborder)).isChecked());
        assertTrue(next.isEnabled());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Continue moves on to ThirdPartyFragment, whose confirm button sends the acceptance
        // broadcast and finishes the activity.
        assertTrue(a.getFragmentManager().findFragmentById(R.id.root) instanceof ThirdPartyFragment);
        a.findViewById(R.id.btn_confirm).performClick();
        // findFirst().get() throws NoSuchElementException if no acceptance broadcast was sent. The
        // extras must echo the 7 and 2 from the intent.
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.samsung.android.ppclient.PP_REAGREEMENT_ACCEPTED".equals(i.getAction())).findFirst().get();
        assertEquals(7, sent.getIntExtra("pp_version", 0));
        assertEquals(2, sent.getIntExtra("pp_subversion", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsShowsTheKnoxPolicyAndUpLeaves() {
        country("CN");
        Intent intent = new Intent("com.samsung.klmsagent.SettingsPrivacyPolicyAction").setClass(app, KnoxPPDetailsActivity.class)
                .putExtra("pp_text", "<html><head><title>Knox PP</title></head><body>Policy text</body></html>");
        KnoxPPDetailsActivity a = Robolectric.buildActivity(KnoxPPDetailsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The title asserted here is the text of the title element in pp_text.
        assertEquals("Knox PP", a.getActionBar().getTitle());
        WebViewRemoteFragment shown = (WebViewRemoteFragment) a.getFragmentManager().findFragmentById(R.id.root);
        assertTrue(shown.contentText.contains("Policy text"));
        // The Up (home) item finishes the activity rather than going back inside it.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
