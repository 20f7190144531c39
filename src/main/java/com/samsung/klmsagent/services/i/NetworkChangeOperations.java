/*
 * Replays stored request logs to the license server and fills in missing server addresses through
 * GSLB lookups. uploadRequestLog reads every RequestLog, wraps its stored JSON in a Message whose
 * what is the request type ordinal, adds extras, then picks a REST path by type and hands it to a
 * KLMSHttpAsynchCall. The B2C address lookup runs only just before an attribution upload. The data
 * source is closed once the loop ends or fails.
 */
package com.samsung.klmsagent.services.i;

import android.os.Bundle;
import android.os.Message;

import com.samsung.klmsagent.bean.RequestLog;
import com.samsung.klmsagent.database.DataSource;
import com.samsung.klmsagent.database.DataSourceManager;
import com.samsung.klmsagent.http.KLMSGSLBManager;
import com.samsung.klmsagent.http.KLMSHttpAsynchCall;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeOperations {

  private static final String TAG = "NetworkChangeOperations(): ";

  /**
   * Initializes GSLB Job
   *
   * @param requestData extra data passed on to the GSLB lookup
   */
  public static void doGSLBJob(Bundle requestData) {
    // The lookup runs only while no address is stored, so repeated calls after one has been saved
    // just log and return.
    if (KLMSSharedPreferences.getInstance().getKLMSServerAddr() == null) {
      KLMSLogger.d(TAG + "Get KLMS B2B Server Address from GSLB.");
      KLMSGSLBManager.setKLMSServerAddr(requestData, "b2b");
    } else {
      KLMSLogger.d(TAG + "KLMS B2B Server Address alreay Set. No need to call GSLB.");
    }
  }

  /**
   * Initializes GSLB Job
   */
  public static void doGSLBJob() {
    // Same check as the overload, passing null as the extra lookup data.
    doGSLBJob(null);
  }

  /**
   * Initializes B2C GSLB Job
   */
  public static void doGSLBB2CJob() {
    if (KLMSSharedPreferences.getInstance().getB2CKLMSServerAddr() == null) {
      KLMSLogger.d(TAG + "Get KLMS B2C Server address from GSLB.");
      KLMSGSLBManager.setKLMSServerAddr(null, "b2c");
    } else {
      KLMSLogger.d(TAG + "KLMS B2C Server Sddress alreay Set. No need to call GSLB.");
    }
  }

  /**
   * Performs request upload operations using asynchronous HTTP calls
   */
  public void doNetworkJob() {

    // Failures are logged and not rethrown, so callers never see an error from the upload.
    try {
      uploadRequestLog();
    } catch (JSONException ex) {
      KLMSLogger.e("JSONException:" + ex);
    } catch (Exception ex) {
      KLMSLogger.e("Exception:" + ex);
    }
  }

  /**
   * Performs request upload operations using asynchronous HTTP calls
   *
   * @throws Exception
   * @throws JSONException
   */
  public static void uploadRequestLog() throws JSONException, Exception {
    KLMSLogger.u(TAG + "uploadRequestLog().START ");
    DataSource dataSource = DataSourceManager.getDataSource();
    List<RequestLog> lstOfRequest = null;
    try {
      // No selection is given, so every stored log is read, with "TIME ASC" passed as the ordering
      // so the oldest requests are dispatched first.
      lstOfRequest = dataSource.fetchData(null, new RequestLog(), "TIME ASC",
          (String[]) null);

      if (lstOfRequest != null && lstOfRequest.isEmpty() == false) {
        for (RequestLog request : lstOfRequest) {
          Message reqObj = new Message();
          // A log whose stored text is not valid JSON throws here; the catch below then ends the
          // whole loop, so later logs are skipped on this run.
          JSONObject json = new JSONObject(request.getJsonRequest());
          reqObj.obj = json;

          int reqType = request.getRequestType();
          KLMSLogger.d(TAG + " req.what = log.getRequestType() = " + reqType);
          String reqId = request.getId();
          KLMSLogger.d(TAG + " req.what = log.getId() = " + reqId);

          reqObj.what = request.getRequestType();
          // Every type except KNOX_ATTRIBUTION must carry a "signature" field, which becomes
          // transaction_id; if it is missing, getString throws and the batch stops as above.
          if (!(reqType == KLMSConstant.KLMSRequestType.KNOX_ATTRIBUTION.ordinal())) {
            KLMSLogger.d(TAG + "If reqType is not B2C_RP, Add signature in reqObj.");
            reqObj.getData().putString("transaction_id", json
                .getString("signature"));
            if (KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() != null) {
              KLMSLogger.u(TAG + "uploadRKPStatus().OnPremise");
              reqObj.getData().putBoolean("onPrem", true);
            } else {
              KLMSLogger.u(TAG + "uploadRKPStatus().NORMAL");
              reqObj.getData().putBoolean("onPrem", false);
            }
          }
          // Every message carries its database id, whatever the type.
          reqObj.getData().putString("REQUEST_DB_ID", reqId);

          KLMSHttpAsynchCall cronTask = new KLMSHttpAsynchCall(reqObj);

          String url = null;
          // what holds the enum ordinal, so values()[what] maps it back; for example, a log stored
          // with the ordinal of CONTAINER_UNINSTALL is posted to uninstall.do.
          switch (KLMSConstant.KLMSRequestType.values()[reqObj.what]) {
            case CONTAINER_REGISTER:
              url = "/klm-rest/v3/container/install.do";
              KLMSLogger.v(TAG + "uploadRequestLog().url : " + url);
              cronTask.execute(url);
              break;

            case CONTAINER_UNINSTALL:
              url = "/klm-rest/v3/container/uninstall.do";
              KLMSLogger.v(TAG + "uploadRequestLog().url : " + url);
              cronTask.execute(url);
              break;

            case KNOX_ATTRIBUTION:
              // While an on-premise GSLB URL is stored, attribution logs start no HTTP task.
              if (KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() != null) {
                // On-premise attribution requests are not uploaded
                KLMSLogger.u(TAG + "uploadRequestLog().RP_MODE" + " : OnPremise Case. ");
              } else {
                KLMSLogger.v(TAG + "uploadRequestLog().RP_MODE" + " : Normal Case. ");
                url = "/knox-license/attribution/settings.do";
                KLMSLogger.v(TAG + "uploadRequestLog().url : " + url);

                // The B2C address is looked up first, if not stored yet, before the attribution
                // request is sent.
                doGSLBB2CJob();

                cronTask.execute(url);
              }
              break;

            // Any other type is logged, and no task is executed for it.
            default:
              KLMSLogger.v(TAG + "uploadRequestLog().url : No mapping for this handler.");
          }
        }
      }
    } catch (Exception ex) {
      KLMSLogger.e(TAG + "uploadRequestLog() has Exception.", ex);
    } finally {
      // Runs on success and after any caught exception, so the data source is closed once per
      // call.
      dataSource.close();
      KLMSLogger.u(TAG + "uploadRequestLog().END ");
    }
  }

}
