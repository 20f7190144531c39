package enrollment.request;

import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.device.DeviceInfoCollector;
import app.device.PackageInfoCollector;
import license.bean.LicenseBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulate functionality common to all enrollment requests in a reusable class.
 *
 * The request data is built from the constructor through {@link #getData()}, so
 * subclasses must not rely on their own fields while building it.
 */
public abstract class RequestBase {
  public static final String TAG = "ENTM:".concat(RequestBase.class.getSimpleName());
  public final LicenseBean request;
  public JSONObject data;

  public RequestBase(final LicenseBean requestData) {
    /* Store the bean object as base class field, so that subclasses can use it in getData() */
    this.request = requestData;
    // Runs before any subclass field initializer, so getData() may read only this.request. Each
    // subclass getData() also assigns this.data itself, but this line overwrites it with the
    // return value, so data is null whenever building failed.
    this.data = getData();
  }

  public abstract JSONObject getData();

  /**
   * Builds a 32-character lowercase hex id from an MD5 digest of a random long, the hashed device
   * id and the current time. Returns null if any step throws.
   */
  public static String getTransactionId() {
    String transactionId = null;
    try {
      long timestamp = System.currentTimeMillis();
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update((Long.toHexString(DeviceInfoCollector.random.nextLong())
        + DeviceInfoCollector.getHashedDeviceId() + timestamp).getBytes(StandardCharsets.UTF_8));
      // Signum 1 reads the digest as unsigned, so no minus sign appears. Leading zero bytes are
      // dropped, though.
      transactionId = new BigInteger(1, md5.digest()).toString(16);
      // Restores the dropped zeros. For example, a digest starting with byte 0x00 gives at most 30
      // digits, and two zeros are prepended here.
      while (transactionId.length()  < 32) {
        transactionId = "0" + transactionId;
      }
      Log.d(TAG, "getTransactionId(): " + transactionId.length());
    } catch (Exception e) {
      Log.e(TAG, "getTransactionId() has Exception.");
      e.printStackTrace();
    }
    return transactionId;
  }

  /**
   * Leaves packageInfo untouched when requesterName is null or empty.
   */
  public final void putRequesterInfo(final JSONObject packageInfo, final String requesterName)
      throws JSONException {

    if (TextUtils.isEmpty(requesterName)) {
      return;
    }

    /* Use the application that initiated the request to populate the package's metadata */
    final LicenseBean requestData = this.request;
    final PackageInfoCollector packageData = new PackageInfoCollector(requestData.packageName);
    packageInfo.put("requesterPackageName", requesterName);
    // Reuses the collector for the enrolled package when the requester is that package, compared
    // ignoring case.
    final PackageInfoCollector requesterData = (requesterName.equalsIgnoreCase(
        requestData.packageName)) ? packageData : new PackageInfoCollector(requesterName);

    packageInfo.put("requesterPublicKeyHashList",
        new JSONArray(requesterData.getSignatureHashes()));
  }
}
