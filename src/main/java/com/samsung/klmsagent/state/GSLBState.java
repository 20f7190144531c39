package com.samsung.klmsagent.state;

import android.os.Message;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.module.GSLBModule;
import com.samsung.klmsagent.util.KLMSLogger;

/**
 * This class describes handling of each GSLB process request. Describes each
 * state with similar attributes encapsulated in its category
 */
public class GSLBState {
    private static final String TAG = "GSLBState() : ";

    /**
     * The Method will be used for processing message based on request and
     * related objects
     *
     * @param pState to provide process state of the handler
     * @param pMsg   to provide actual data to be use by the handler
     */
    public static void processGSLB(final ProcessStates pState,
                                   final Message pMsg) {
        // pState must be non-null, since name() runs before the try and its NullPointerException
        // is not caught here.
        KLMSLogger.i(TAG + "processGSLB().START - " + pState.name());
        try {
            switch (pState) {
                case GSLB_CALL:
                    KLMSLogger.d(TAG + "processGSLB(): State is GSLB_CALL.");
                    new GSLBModule().processGSLBRequest((LicenseBean) pMsg.obj);
                    break;
                case GSLB_POLICY_CALL:
                    KLMSLogger.d(TAG + "processGSLB(): State is GSLB_POLICY_CALL.");
                    new GSLBModule().processGSLBPolicy((LicenseBean) pMsg.obj);
                    break;
                // B2C calls share the plain GSLB request path; only GSLB_POLICY_CALL goes to
                // processGSLBPolicy.
                case GSLB_B2C_CALL:
                    KLMSLogger.d(TAG + "processGSLB(): State is GSLB_B2C_CALL.");
                    new GSLBModule().processGSLBRequest((LicenseBean) pMsg.obj);
                    break;
                default:
                    KLMSLogger.e(TAG + "processGSLB(): State is not matched.");
                    break;
            }
        } catch (NullPointerException ne) {
            KLMSLogger.e(TAG + "processGSLB() has NullPointException.");
            ne.printStackTrace();
        } catch (Exception e) {
            KLMSLogger.i(TAG + "processGSLB() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "processGSLB().END");
        }
    }
}
