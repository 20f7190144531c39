/*
 * Supplies the two JSON pieces shared by ELM requests: metadata for the requested package, and the
 * list of enrollments stored on the device. Subclasses call both while building their payload
 * inside getData.
 */
package enrollment.request;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.device.PackageInfoCollector;
import license.LicenseAgentUtils;
import license.DeviceInfoRecord;
import license.bean.LicenseBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate functionality common to all ELM enrollment requests in a reusable class.
 */
public abstract class ElmRequestBase extends RequestBase {
  public static final String TAG2 = "ENTM:".concat(ElmRequestBase.class.getSimpleName());


  public ElmRequestBase(final LicenseBean data) {
    super(data);
  }

  /**
   * A missing cached PackageInfo gives version code 0, and a null or empty hash list gives null
   * for publickey_hash. Only inactive requests also carry the full hash list under
   * publickey_hash_list.
   */
  public final JSONObject getPackageInfo() throws JSONException {
    /* Get the enrollment data from the requested enrollment */
    final LicenseBean requestData = this.request;
    final PackageInfoCollector packageData = new PackageInfoCollector(requestData.packageName);
    final List<String> publicKeys = packageData.getSignatureHashes();

    final JSONObject packageInfo = new JSONObject();
    packageInfo
        .put("package_name", requestData.packageName)
        .put("package_version", packageData.getVersionName())
        .put("package_version_code",
            (packageData.getCachedPackageInfo() != null)
                ? packageData.packageInfo.getLongVersionCode() : 0L)
        .put("publickey_hash",
            (publicKeys != null && !publicKeys.isEmpty()) ? publicKeys.get(0) : null)
        .put("apk_hash", packageData.getApkHashString());

    if (!requestData.isActive()) {
      packageInfo.put("publickey_hash_list", new JSONArray(publicKeys));
    }

    return packageInfo;
  }

  /**
   * Errors are logged and swallowed, so callers always get an array. It is empty when the fetch
   * fails, or it holds the entries built before a JSONException, for example two of three records
   * when the third fails.
   */
  public static JSONArray getKlmEnrollments() {
    final List<JSONObject> enrollmentJsonList = new ArrayList<>();
    final List<DeviceInfoRecord> deviceInfoList;

    try {
      // Each record contributes its packageName and trackerId, with its licenseStatus reported as
      // enrollmentStatus.
      deviceInfoList = (ArrayList<DeviceInfoRecord>) LicenseAgentUtils.getManager()
          .fetchData(null, new DeviceInfoRecord());
      //get device info
      for (final DeviceInfoRecord deviceInfo : deviceInfoList) {
        enrollmentJsonList.add(new JSONObject()
            .put("packageName", deviceInfo.packageName)
            .put("trackerId", deviceInfo.trackerId)
            .put("enrollmentStatus", deviceInfo.licenseStatus));
      }
    } catch (final JSONException jsonException) {
      Log.i(TAG2, "JSON exception formatting json with KLM enrollments");
      jsonException.printStackTrace();
    } catch (final Exception exception) {
      Log.i(TAG2, "Exception while retrieving KLM enrollments");
      exception.printStackTrace();
    }

    return new JSONArray(enrollmentJsonList);
  }
}
