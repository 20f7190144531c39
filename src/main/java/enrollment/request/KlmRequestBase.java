package enrollment.request;

import java.util.List;

import app.device.PackageInfoCollector;
import license.bean.KlmBean;
import license.bean.LicenseBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate functionality common to all KLM enrollment requests in a reusable class.
 */
public abstract class KlmRequestBase extends RequestBase {
  public KlmRequestBase(final LicenseBean data) {
    super(data);
  }

  /**
   * Retrieve the {@link org.json} object that represents the client package info
   *
   * @return the {@link org.json} object with the package's metadata
   */
  public final JSONObject getPackageInfo() throws JSONException {
    /* Get the enrollment data from the requested enrollment */
    final LicenseBean requestData = this.request;
    final PackageInfoCollector packageData = new PackageInfoCollector(requestData.packageName);
    final List<String> publicKeys = packageData.getSignatureHashes();
    final JSONObject packageInfo = new JSONObject();
    // KLM uses camelCase keys where ELM uses snake_case. A missing version code is sent as 0, and
    // a missing first hash drops publicKeyHash.
    packageInfo
        .put("packageName", requestData.packageName)
        .put("packageVersionName", packageData.getVersionName())
        .put("packageVersionCode",
            (packageData.getCachedPackageInfo() != null)
                ? packageData.packageInfo.getLongVersionCode() : 0L)
        .put("publicKeyHash",
            (publicKeys != null && !publicKeys.isEmpty()) ? publicKeys.get(0) : null)
        .put("apkHash", packageData.getApkHashString());

    // For requests that are not active, the bean must be a KlmBean, or the cast throws. Its
    // requesterPackageName field supplies the requester name.
    if (!requestData.isActive()) {
      packageInfo.put("publicKeyHashList", new JSONArray(publicKeys));

      /* Add in the requester info to the package */
      final KlmBean requestData2 = (KlmBean) requestData;
      putRequesterInfo(packageInfo, requestData2.requesterPackageName);
    }

    return packageInfo;
  }
}
