/*
 * Builds and sends load-balancer lookup requests that find which license server to use. The
 * constructor writes production or staging hosts into static fields shared by every instance.
 * processGSLBRequest picks a base address (an on-premise URL from preferences, or the built-in
 * China or global host) and appends a lookup path chosen by the bean's state. processGSLBPolicy
 * instead sends to the policy path of an on-premise URL. Both post the device JSON from
 * getGSLBRequestInfo through an LMAsyncTask that carries the bean along.
 */
package com.samsung.klmsagent.module;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.RedirectionRequestInfo;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.deviceinfo.DeviceInfoCollector;
import com.samsung.klmsagent.deviceinfo.SystemProperties;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.json.JSONObject;

public class GSLBModule extends ModuleBase
{
    
    // GSLB Server
    private static final String PROD_GLOBAL_REDIRECTION_SERVER_ADDR = "gslb.example";                             // Global
    
    private static final String PROD_CHINA_REDIRECTION_SERVER_ADDR = "china-gslb.example";                     // China
    
    private static final String STAGING_GLOBAL_REDIRECTION_SERVER_ADDR = "stage-gslb.example";                    // staging
    
    private static final String STAGING_CHINA_REDIRECTION_SERVER_ADDR = "china-stage-gslb.example";            // staging china
    
    // GSLB Suburl
    private static final String REDIRECTION_ELM_SERVICE_POLICY = "/KnoxGSLB/policy";
    
    private static final String REDIRECTION_ELM_SERVICE = "/KnoxGSLB/lookup/elm";
    
    private static final String REDIRECTION_KLM_SERVICE = "/KnoxGSLB/lookup/klms";
    
    private static final String REDIRECTION_KLM_SERVICE_B2C = "/KnoxGSLB/lookup/klmb2c";
    
    /**
     * These are static but rewritten by each constructor, so the most recently built instance
     * decides the hosts every instance uses.
     */
    private static String GLOBAL_REDIRECTION_SERVER_ADDR = PROD_GLOBAL_REDIRECTION_SERVER_ADDR;  // Global
    
    private static String CHINA_REDIRECTION_SERVER_ADDR = PROD_CHINA_REDIRECTION_SERVER_ADDR; // China
    
    private String TAG = "GSLBModule : ";
    
    private String HTTPS_Connection = "https://";
    
    /**
     * Both hosts are reset to production before test mode is checked. Without this, a staging
     * choice made by an earlier instance would persist after test mode is turned off.
     */
    public GSLBModule()
    {
        GLOBAL_REDIRECTION_SERVER_ADDR = PROD_GLOBAL_REDIRECTION_SERVER_ADDR;
        CHINA_REDIRECTION_SERVER_ADDR = PROD_CHINA_REDIRECTION_SERVER_ADDR;
        
        if (KLMSUtility.isTestMode())
        {
            KLMSLogger.d(TAG + "TestMode == True. GSLB goes to Staging Server.");
            GLOBAL_REDIRECTION_SERVER_ADDR = STAGING_GLOBAL_REDIRECTION_SERVER_ADDR;
            CHINA_REDIRECTION_SERVER_ADDR = STAGING_CHINA_REDIRECTION_SERVER_ADDR;
        }
        else
        {
            KLMSLogger.d(TAG + "TestMode == False. GSLB goes to Production Server.");
        }
    }

    // GSLB Start of All process
    public void processGSLBRequest(LicenseBean lmContainer) throws Exception
    {
        KLMSLogger.i(TAG + "processGSLBRequest().START - " + lmContainer.getStates());
        
        // PreferenceUtil
        ProcessStates pStates = ProcessStates.UNKNOWN_STATE;
        KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance();
        String SERVER_ADDRESS = null;
        // The CSC country code is compared with "China", ignoring case. A null or any other value
        // selects the global host.
        String country = SystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");

        // The built-in hosts apply only when neither on-premise URL is stored. If either one is
        // stored, the state chooses between the ELM and KLM on-premise URLs instead.
        if (mPreferences.getELMOnPremiseGSLBUrl() == null && mPreferences.getKLMOnPremiseGSLBUrl() == null)
        {

            if (country != null && country.equalsIgnoreCase("China"))
            {
                SERVER_ADDRESS = HTTPS_Connection + CHINA_REDIRECTION_SERVER_ADDR;
            }
            else
            {
                SERVER_ADDRESS = HTTPS_Connection + GLOBAL_REDIRECTION_SERVER_ADDR;
            }
        }
        else
        {
            pStates = pStates.convertProcess(lmContainer.getStates());
            
            if (pStates == ProcessStates.ELM)
            {
                SERVER_ADDRESS = HTTPS_Connection + mPreferences.getELMOnPremiseGSLBUrl();
            }
            else if (pStates == ProcessStates.KLM || pStates == ProcessStates.CONTAINER)
            {
                SERVER_ADDRESS = HTTPS_Connection + mPreferences.getKLMOnPremiseGSLBUrl();
            }
            else
            {
                KLMSLogger.e(TAG + "Not Case GSLB");
            }
        }
        
        // The state here overrides pStates from above and picks the lookup path. ATTRIBUTION uses
        // the B2C path, CONTAINER the KLM path, and any other state throws before a request is sent.
        switch (lmContainer.getStates().convertProcess(lmContainer.getStates()))
        {
            case ELM:
                pStates = ProcessStates.GSLB_CALL;
                SERVER_ADDRESS = SERVER_ADDRESS + REDIRECTION_ELM_SERVICE;
                break;
            case KLM:
            case CONTAINER:
                pStates = ProcessStates.GSLB_CALL;
                SERVER_ADDRESS = SERVER_ADDRESS + REDIRECTION_KLM_SERVICE;
                break;
            case ATTRIBUTION:
                pStates = ProcessStates.GSLB_B2C_CALL;
                SERVER_ADDRESS = SERVER_ADDRESS + REDIRECTION_KLM_SERVICE_B2C;
                break;
            default:
                throw new Exception(TAG + "GSLBModule.processGSLBRequest >> Not found States Case");
        }
        
        LMAsyncTask LAT = new LMAsyncTask(getGSLBRequestInfo(), SERVER_ADDRESS, pStates, lmContainer);
        
        // The task is always started under the GSLB_CALL tag, even for B2C lookups whose task
        // state is GSLB_B2C_CALL.
        startAsyncTask(LAT, ProcessStates.GSLB_CALL.toString());
        
        KLMSLogger.i(TAG + "processGSLBRequest().END");
    }

    // GSLB Policy
    public void processGSLBPolicy(LicenseBean lmContainer)
    {
        KLMSLogger.i(TAG + "processGSLBPolicy().START");
        
        // PreferenceUtil
        KLMSSharedPreferences preference = null;
        String POLISY_SERVER_ADDRESS = null;
        preference = KLMSSharedPreferences.getInstance();
        // Only the ELM and KLM states map to an on-premise URL here. CONTAINER is not mapped,
        // although processGSLBRequest accepts it.
        ProcessStates states = lmContainer.getStates().convertProcess(lmContainer.getStates());
        
        if (states == ProcessStates.ELM)
        {
            // There is no built-in fallback: the stored on-premise URL is used as is, and ELM and
            // KLM share the same policy path.
            POLISY_SERVER_ADDRESS = preference.getELMOnPremiseGSLBUrl() + REDIRECTION_ELM_SERVICE_POLICY;
        }
        else if (states == ProcessStates.KLM)
        {
            POLISY_SERVER_ADDRESS = preference.getKLMOnPremiseGSLBUrl() + REDIRECTION_ELM_SERVICE_POLICY;
        }
        else
        {
            KLMSLogger.e(TAG + "Not Case GSLB POLICY");
        }
        
        LMAsyncTask LAT = new LMAsyncTask(getGSLBRequestInfo(), HTTPS_Connection + POLISY_SERVER_ADDRESS, ProcessStates.GSLB_POLICY_CALL, lmContainer);
        
        startAsyncTask(LAT, ProcessStates.GSLB_POLICY_CALL.toString());
        
        KLMSLogger.i(TAG + "processGSLBPolicy.END");
    }

    /**
     * Builds the request body from device data: getRandomNumber as the device id, the sales code
     * and country ISO from CSC, and the MCC. JSON.compriseRedirectionRequestJSON serializes them.
     */
    public JSONObject getGSLBRequestInfo()
    {
        RedirectionRequestInfo redirectionRequestInfo = new RedirectionRequestInfo();
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(KLMSContextManager.getContext());
        
        redirectionRequestInfo.setDeviceID(deviceInfoCollector.getRandomNumber());
        redirectionRequestInfo.setSalesCode(deviceInfoCollector.getSalesCodeFromCSC());
        redirectionRequestInfo.setCountryISO(deviceInfoCollector.getCountryISOFromCSC());
        redirectionRequestInfo.setMCC(deviceInfoCollector.getMCC());
        
        return JSON.compriseRedirectionRequestJSON(redirectionRequestInfo);
    }    
    
}
