/*
 * Re-validates an existing activation against the server. processValidationRequest builds the
 * request JSON and starts an async POST to the validateTrackKey endpoint, provided a server
 * address is set and the caller has rights to that URL. processValidationResponse turns the
 * server's license status and response code into a stored status, saves the next validation time,
 * re-arms the alarm and runs the LicenseState action for the activation id. On failure it reports
 * to MDM and reschedules validation one day ahead. Protection is stopped after every response.
 */
package com.samsung.klmsagent.module;

import android.accounts.NetworkErrorException;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.klm.KLMValidationBean;
import com.samsung.klmsagent.bean.klm.KLMValidationRequestBean;
import com.samsung.klmsagent.bean.klm.KLMValidationResponseBean;
import com.samsung.klmsagent.datamanager.DataManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.MDMBridge;
import com.samsung.klmsagent.process.Systemprocess;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.state.LicenseState;
import com.samsung.klmsagent.util.DataBaseUtils;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.json.JSONObject;

public class KLMValidationModule extends ModuleBase{
    private static final String TAG = "KLMValidationModule(): ";

    /**
     * A failed URL check or a missing right ends the request with only a log line: no MDM report,
     * and no reschedule.
     */
    public void processValidationRequest(KLMValidationBean validataionBean) {
        KLMSLogger.i(TAG + "processValidationRequest().START");

        KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance();
        String KLMSServerAddr = preferences.getKLMSServerAddr();

        if (!checkConnectURL(KLMSServerAddr, validataionBean)) KLMSLogger.d(TAG + "connect URI is NULL CALL GSLB");
        else {
        try {
            JSONObject validationRequestJSON = DataManager.compriseKLMValidationRequestData(validataionBean.getValidationRequestBean());
            // A null body is thrown into the catch below, where it is only logged.
            if (validationRequestJSON == null) throw new Exception("compriseKLMValidationRequestData return Null.");

            if(!KLMSUtility.checkRightsToCallUrl("validateTrackKey")){
                KLMSLogger.d(TAG + "processValidationRequest(): No authorized to call this url.");
                return;
            }

            LMAsyncTask LAT = new LMAsyncTask(validationRequestJSON,
                    KLMSServerAddr + "/klm-rest/v3/validateTrackKey.do",
                    ProcessStates.KLM_VALIDATION_REQUEST, validataionBean);
            startAsyncTask(LAT, ProcessStates.KLM_VALIDATION_REQUEST.toString());
        } catch (Exception e) {
            KLMSLogger.e(TAG + "processValidationRequest() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "processValidationRequest().END");
        } }
    }

    public void processValidationResponse(KLMValidationBean validataionBean) {
        KLMSLogger.i(TAG + "processValidationResponse().START");

        // The request bean is read outside the try so that both catch blocks can use its
        // activation id for the MDM report and the reschedule.
        KLMValidationRequestBean mRequest = validataionBean.getValidationRequestBean();

        try {
            KLMValidationResponseBean mResponse = validataionBean.getValidationResponseBean();
            int responseCode = mResponse.getResponseCode();
            KLMSLogger.d(TAG + "processValidationResponse().responseCode: " + responseCode);

            // The server status is checked before the response code. -1 is stored as ACTIVE, while
            // 0 throws, so the call reports 400/4444 even if the code was 9999.
            if (mResponse.getLicenseStatus() == -1) mResponse.setLicenseStatus(EnumSeries.LicenseStatus.ACTIVE.getCode());
            else if (mResponse.getLicenseStatus() == 0) throw new Exception(TAG + "processValidationResponse(): Validation Failed.");

            // Code 9999 goes to its own catch with 500/9999. Codes 3162, 3163 and 3103 then
            // override the status to INVALID, 3101 to EXPIRED, and 3104 to TERMINATED. Any other
            // code keeps the server's status.
            if (responseCode == 9999) throw new NetworkErrorException(TAG + "processValidationResponse(): KLMS_NO_NETWORK_MDM.");

            else if (responseCode == 3162 || responseCode == 3163 || responseCode == 3103) mResponse.setLicenseStatus(EnumSeries.LicenseStatus.INVALID.getCode());
            else if (responseCode == 3101) mResponse.setLicenseStatus(EnumSeries.LicenseStatus.EXPIRED.getCode());
            else if (responseCode == 3104) mResponse.setLicenseStatus(EnumSeries.LicenseStatus.TERMINATED.getCode());

            // The schedule and status are saved before the alarm is set and the state's action
            // runs, and they all use the same activation id.
            DataBaseUtils.resetCronSettings(mRequest.getActivationId(), mResponse.getNextValidation());
            DataBaseUtils.setLicenseStatus(mRequest.getActivationId(), mResponse.getLicenseStatus());
            Systemprocess.setUpAlarm(mRequest.getActivationId());
            LicenseState state = new LicenseState(EnumSeries.LicenseStatus.fromInt(mResponse.getLicenseStatus()));
            state.takeAction(mRequest.getActivationId());

            } catch (NetworkErrorException e) {
            KLMSLogger.e(TAG + "processValidationResponse() has NetworkErrorException.");
            e.printStackTrace();
            String pkgName = DataBaseUtils.getMDMId(mRequest.getActivationId());
            MDMBridge.sendResultToMDM(500, 9999, -1, 801, "fail", pkgName, pkgName);

            // 24L * 60 * 60 * 1000 = 86,400,000 ms, which is one day. The L suffix keeps the
            // product a long.
            DataBaseUtils.resetCronSettings(mRequest.getActivationId(), 24L * 60 * 60 * 1000);
            Systemprocess.setUpAlarm(mRequest.getActivationId());
            } catch (Exception e) {
            KLMSLogger.e(TAG + "processValidationResponse() has Exception.");
            e.printStackTrace();
            String pkgName = DataBaseUtils.getMDMId(mRequest.getActivationId());
            // The generic failure path reports 400/4444, where the network path reports 500/9999.
            // Both reschedule the same way.
            MDMBridge.sendResultToMDM(400, 4444, -1, 801, "fail", pkgName, pkgName);

            DataBaseUtils.resetCronSettings(mRequest.getActivationId(), 24L * 60 * 60 * 1000);
            Systemprocess.setUpAlarm(mRequest.getActivationId());
            } finally {
            // Stops protection on every path, as the deactivation response does.
            ProtectService.getInstance().stopProtect();
            KLMSLogger.i(TAG + "processValidationResponse().END");
            }
    }
}
