/*
 * Loads privacy policy text for PrivacyPolicyActivity in one of two modes fixed by the
 * constructor. Mode 0 asks a content provider for policy info about a package list, and if no text
 * comes back it starts a mode 1 task instead. Mode 1 downloads a JSON info document, saves the
 * GDPR country list and a version in the shared data store, then picks EULA URLs by region and
 * hands them to EulaDownloader, which stores the text and shows the policy. Work runs in
 * doInBackground and results are applied on the main thread in onPostExecute, with the activity
 * held weakly and checked before use.
 */
package app.privacy2;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.device.DeviceInfoCollector;
import app.device.KlmsDataStore;
import app.privacy.ChinesePrivacyPolicyFragment;
import com.samsung.klmsagent.activities.PrivacyPolicyActivity;
import common.ConstantsUtil;
import model.PolicyFields;
import privacy.policy.util.PrivacyPolicyUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask so that each mode can return its own result type; the casts in both callbacks
 * depend on id matching the constructor used.
 */
public final class PrivacyPolicyRetriever extends AsyncTask {
    // Package list in mode 0, country to EULA base URL map in mode 1
    public final Object arg;
    public final WeakReference<PrivacyPolicyActivity> activityRef;
    // 0: query the Knox PP provider, 1: download the PPInfo and then the EULA
    public final int id;

    /**
     * The package list may be null or empty, in which case the provider is called with no extras.
     */
    public PrivacyPolicyRetriever(final PrivacyPolicyActivity activity, final ArrayList<String> packageList) {
        this.activityRef = new WeakReference<PrivacyPolicyActivity>(activity);
        this.id = 0;
        this.arg = packageList;
    }

    /**
     * Keys hold both lowercase ISO codes and lowercase country names, because the lookup
     * lowercases the device country ISO; any country not listed falls back to the KLMS base.
     */
    public PrivacyPolicyRetriever(final PrivacyPolicyActivity activity) {
        this.activityRef = new WeakReference<PrivacyPolicyActivity>(activity);
        this.id = 1;
        final CountryUrlMap countryUrlMap = new CountryUrlMap();
        countryUrlMap.put("br", "https://eula.vendor.example/EULA/LGPD");
        countryUrlMap.put("brazil", "https://eula.vendor.example/EULA/LGPD");
        countryUrlMap.put("cn", "https://eula.vendor.example/EULA/KLMS");
        countryUrlMap.put("china", "https://eula.vendor.example/EULA/KLMS");
        countryUrlMap.put("us", "https://eula.vendor.example/EULA/CCPA");
        countryUrlMap.put("usa", "https://eula.vendor.example/EULA/CCPA");
        countryUrlMap.put("tr", "https://eula.vendor.example/EULA/KVKK");
        countryUrlMap.put("turkey", "https://eula.vendor.example/EULA/KVKK");
        this.arg = countryUrlMap;
    }

    // Locale page, language-only page, then the default page
    public static String[] buildUrls(final String baseUrl) {
        // For language en and country US the name is en_US, so the pages are base/en_US.html,
        // base/en.html and base joined with /default.html.
        final String localeName = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        return new String[] { baseUrl + "/" + localeName + ".html", baseUrl + "/" + localeName.substring(0, 2) + ".html", ConstantsUtil.joinPath(baseUrl, "/default.html") };
    }

    @Override
    public final Object doInBackground(final Object[] params) {
        // Any id other than 0 takes the download path.
        switch (this.id) {
            case 0: {
                // Stays null when the activity is gone, the provider is unavailable or the call
                // throws; onPostExecute treats that like empty text and falls back to mode 1.
                Bundle bundle = null;
                final PrivacyPolicyActivity privacyPolicyActivity = this.activityRef.get();
                if (privacyPolicyActivity == null) {
                    Log.e("ENTM:KnoxPPRetriever", "lost reference to activity");
                }
                else if (!PrivacyPolicyUtils.isKnoxPpAvailable(privacyPolicyActivity)) {
                    Log.e("ENTM:KnoxPPRetriever", "KnoxPP not available in this device");
                }
                else {
                    final Uri providerUri = Uri.parse("content://com.samsung.android.ppclient.PPClientProvider");
                    final ArrayList<String> list = (ArrayList<String>) this.arg;
                    try {
                        Bundle extras;
                        // An empty list is sent as null extras rather than as an empty pkgList.
                        if (list != null && !list.isEmpty()) {
                            Log.d("ENTM:KnoxPPRetriever", "Requesting information for packages " + list);
                            extras = new Bundle();
                            extras.putStringArrayList("pkgList", new ArrayList<String>(list));
                        }
                        else {
                            extras = null;
                        }
                        // The returned Bundle is read in onPostExecute through the keys pp_text,
                        // pp_version, pp_subversion, pp_region and pp_fields.
                        bundle = privacyPolicyActivity.getContentResolver().call(providerUri, "getPPInfo", null, extras);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return bundle;
            }
            default: {
                // Mode 1 is started with a String[] passed to execute, so params is that same
                // array and the cast holds.
                return PrivacyPolicyUtils.allawEulaFromURL((String[]) params);
            }
        }
    }

    @Override
    public final void onPostExecute(final Object result) {
        switch (this.id) {
            case 0: {
                final Bundle bundle = (Bundle) result;
                super.onPostExecute(bundle);
                final PrivacyPolicyActivity privacyPolicyActivity = this.activityRef.get();
                // ppText stays null when there is no bundle, so a null bundle always reaches the
                // fallback; the version defaults are only stored when a bundle supplied text.
                String ppText = null;
                String ppRegion = null;
                String ppFields = "";
                int ppVersion = 0;
                int ppSubversion = -1;
                if (bundle != null) {
                    ppText = bundle.getString("pp_text", "");
                    ppVersion = bundle.getInt("pp_version", 0);
                    ppSubversion = bundle.getInt("pp_subversion", -1);
                    ppRegion = bundle.getString("pp_region", "");
                }
                // Missing or empty text starts a mode 1 task for the PPInfo JSON, even when the
                // activity reference is now null; that task checks the activity itself before
                // doing anything.
                if (TextUtils.isEmpty(ppText)) {
                    Log.d("ENTM:KnoxPPRetriever", "could not find knox pp text, fallback to old eula");
                    new PrivacyPolicyRetriever(privacyPolicyActivity).execute(new String[] { "https://eula.vendor.example/EULA/PPInfo" });
                    return;
                }
                // Text, version, subversion and region are saved before the activity check, so
                // they persist even if the activity is no longer usable.
                KlmsDataStore.getInstance().setEulaText(ppText);
                KlmsDataStore.getInstance().setVersion(String.valueOf(ppVersion));
                ((SharedPreferences) KlmsDataStore.getInstance().storage).edit().putInt("subversion", ppSubversion).apply();
                ((SharedPreferences) KlmsDataStore.getInstance().storage).edit().putString("region", ppRegion).apply();
                if (privacyPolicyActivity == null || privacyPolicyActivity.isDestroyed() || privacyPolicyActivity.isFinishing()) {
                    Log.e("ENTM:KnoxPPRetriever", "activity is invalid");
                    return;
                }
                // In China the pp_fields string is parsed against the package list held in arg and
                // shown in a dedicated fragment instead of the plain policy view.
                if (DeviceInfoCollector.isChina()) {
                    if (bundle != null) {
                        ppFields = bundle.getString("pp_fields", "");
                    }
                    final PolicyFields policyFields = PrivacyPolicyUtils.parseChinesePpResponse(ppFields, (ArrayList<String>) this.arg);
                    Log.d("ENTM:PrivacyPolicyActivity", "onChinesePPReady()");
                    privacyPolicyActivity.parsedFields = policyFields;
                    privacyPolicyActivity.showFragment(new ChinesePrivacyPolicyFragment(), "ENTM:ChinesePrivacyPolicyFragment", null);
                    // This path dismisses the progress itself and returns without calling
                    // showPrivacyPolicy.
                    privacyPolicyActivity.dismissProgress();
                    return;
                }
                privacyPolicyActivity.showPrivacyPolicy();
                return;
            }
            default: {
                // Mode 1 result is the downloaded PPInfo JSON text, or null.
                final String ppInfo = (String) result;
                super.onPostExecute(ppInfo);
                final PrivacyPolicyActivity privacyPolicyActivity = this.activityRef.get();
                // Unlike mode 0, nothing is saved and no EULA download starts when the activity is
                // invalid.
                if (privacyPolicyActivity == null || privacyPolicyActivity.isDestroyed() || privacyPolicyActivity.isFinishing()) {
                    Log.e("ENTM:PPInfoDownloader", "activity is invalid");
                    return;
                }
                if (ppInfo != null) {
                    try {
                        final JSONObject jsonObject = new JSONObject(ppInfo);
                        // A missing GDPR key throws JSONException, which skips the version
                        // handling as well; the EULA download below still runs.
                        final String gdprCountries = jsonObject.getString("GDPR");
                        // An empty GDPR value keeps any saved list and seeds the built-in list
                        // only when none is saved; a nonempty value overwrites the saved list.
                        if (TextUtils.isEmpty(gdprCountries)) {
                            if (TextUtils.isEmpty(((SharedPreferences) KlmsDataStore.getInstance().storage).getString("gdpr_countries", null))) {
                                ((SharedPreferences) KlmsDataStore.getInstance().storage).edit().putString("gdpr_countries", "'GR','NL', 'DK', 'DE', 'LV', 'RO', 'LU', 'LT', 'MT', 'BE', 'BG', 'SE', 'ES', 'SK','SI', 'IE', 'EE', 'GB', 'AT', 'IT ', 'CZ', 'HR', 'CY', 'PT', 'PL', 'FR', 'FI', 'HU','IS', 'LI', 'NO', 'CH'").apply();
                            }
                        }
                        else {
                            ((SharedPreferences) KlmsDataStore.getInstance().storage).edit().putString("gdpr_countries", gdprCountries).apply();
                        }
                        final String version = jsonObject.getString("version");
                        // With the provider present, version is itself a JSON object keyed by
                        // region folder; if it is {"eu":4} and the folder is eu, "4" is saved, and
                        // a bad key or bad JSON saves "-1".
                        if (PrivacyPolicyUtils.isKnoxPpAvailable(privacyPolicyActivity)) {
                            final KlmsDataStore dataStore = KlmsDataStore.getInstance();
                            int oldPpVersion = -1;
                            try {
                                oldPpVersion = new JSONObject(version).getInt(DeviceInfoCollector.getPPFolderByRegion());
                                Log.d("ENTM:PPUtils", "getVersionFromOldPP is " + oldPpVersion);
                            }
                            catch (JSONException e) {
                                Log.e("ENTM:PPUtils", "getVersionFromOldPP has Exception");
                                e.printStackTrace();
                            }
                            dataStore.setVersion(String.valueOf(oldPpVersion));
                        }
                        else {
                            // Without the provider the raw version string is saved unchanged.
                            KlmsDataStore.getInstance().setVersion(version);
                        }
                        Log.d("ENTM:PPInfoDownloader", "Saving PPInfo version: " + ((SharedPreferences) KlmsDataStore.getInstance().storage).getString("version", null));
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                else if (TextUtils.isEmpty(((SharedPreferences) KlmsDataStore.getInstance().storage).getString("gdpr_countries", null))) {
                    ((SharedPreferences) KlmsDataStore.getInstance().storage).edit().putString("gdpr_countries", "'GR','NL', 'DK', 'DE', 'LV', 'RO', 'LU', 'LT', 'MT', 'BE', 'BG', 'SE', 'ES', 'SK','SI', 'IE', 'EE', 'GB', 'AT', 'IT ', 'CZ', 'HR', 'CY', 'PT', 'PL', 'FR', 'FI', 'HU','IS', 'LI', 'NO', 'CH'").apply();
                }
                // Runs whether or not the PPInfo parsed, so the EULA is always requested once the
                // activity is valid.
                final EulaDownloader eulaDownloader = new EulaDownloader();
                eulaDownloader.activityRef = new WeakReference<PrivacyPolicyActivity>(privacyPolicyActivity);
                // Every branch except Korea replaces this array with the output of buildUrls.
                String[] urls = new String[3];
                // GDPR is checked first, so a GDPR device never reaches the Korea or country
                // lookup.
                if (DeviceInfoCollector.isGdprCountry()) {
                    urls = buildUrls("https://eula.vendor.example/EULA/GDPR");
                }
                else if (DeviceInfoCollector.isKorea()) {
                    // Korea only fills the first slot
                    if (Locale.KOREA.getDisplayLanguage().equals(Locale.getDefault().getDisplayLanguage())) {
                        // Chosen when the default locale's language has the same display name as
                        // Korean.
                        urls[0] = "https://eula.vendor.example/EULA/KLMS/korea_ko.html";
                    }
                    else {
                        urls[0] = "https://eula.vendor.example/EULA/KLMS/korea_en.html";
                    }
                }
                else {
                    // ISO "TR" lowercases to tr and maps to the KVKK base, yielding its three
                    // pages; an unlisted code such as fr uses the KLMS base.
                    final String countryIso = DeviceInfoCollector.getCountryIso();
                    if (countryIso != null) {
                        urls = buildUrls(((CountryUrlMap) this.arg).getOrDefault(countryIso.toLowerCase(), "https://eula.vendor.example/EULA/KLMS"));
                    }
                    else {
                        // A null country ISO uses the KLMS base.
                        urls = buildUrls("https://eula.vendor.example/EULA/KLMS");
                    }
                }
                // EulaDownloader stores the text and shows the policy only if the activity is
                // still valid.
                eulaDownloader.execute(urls);
                return;
            }
        }
    }
}
