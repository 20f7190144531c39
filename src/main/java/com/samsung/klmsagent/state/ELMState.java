/*
 * Routes one ELM message to the module that handles it: the process state picks the module and
 * method, and the message's obj field is cast to the bean that method takes. Each case builds a
 * new module instance, so no state is shared between calls through this class. Exceptions thrown
 * while dispatching or handling are logged and swallowed, so a failing handler does not reach the
 * caller.
 */
package com.samsung.klmsagent.state;

import android.os.Message;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.elm.ELMActivationBean;
import com.samsung.klmsagent.bean.elm.ELMUploadBean;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.module.ELMActivationModule;
import com.samsung.klmsagent.module.ELMUploadModule;
import com.samsung.klmsagent.module.ELMValidationModule;
import com.samsung.klmsagent.util.KLMSLogger;

/**
 * This class describes handling of each ELM process request. Describes each
 * state with similar attributes encapsulated in its category
 */
public class ELMState {

    private static final String TAG = "ELMState() : ";

    /**
     * The Method will be used for processing message based on request and
     * related objects
     *
     * @param pState to provide process state of the handler
     * @param pMsg   to provide actual data to be use by the handler
     */
    public static void processELM(final ProcessStates pState, final Message pMsg) {
        // pState.name() runs before the try block, so a null state throws a NullPointerException
        // straight to the caller instead of being logged below.
        KLMSLogger.i(TAG + "processELM().START - " + pState.name());
        try {
            switch (pState) {
                case ELM_ACTIVATE_REQUEST:
                    KLMSLogger.d(TAG + "processELM(): State is ELM_ACTIVATE_REQUEST. processRegisterRequest() Call");
                    // pMsg.obj must hold an ELMActivationBean here; any other type throws
                    // ClassCastException, which lands in the generic catch.
                    new ELMActivationModule()
                            .processRegisterRequest((ELMActivationBean) pMsg.obj);
                    break;
                // The response case uses the same module class as its request case but calls the
                // response method; the same pairing holds for validation and upload.
                case ELM_ACTIVATE_RESPONSE:
                    KLMSLogger.d(TAG + "processELM(): State is ELM_ACTIVATE_RESPONSE. processRegisterResponse() Call");
                    new ELMActivationModule().processRegisterResponse(
                            (ELMActivationBean) pMsg.obj);
                    break;
                case ELM_VALIDATE_REQUEST:
                    KLMSLogger.d(TAG + "processELM(): State is VALIDATE_REQUEST. processValidateRequest() Call");
                    new ELMValidationModule()
                            .processValidateRequest((ELMValidationBean) pMsg.obj);
                    break;
                case ELM_VALIDATE_RESPONSE:
                    KLMSLogger.d(TAG + "processELM(): State is VALIDATE_RESPONSE. processValidateResponse() Call");
                    new ELMValidationModule().processValidateResponse(
                            (ELMValidationBean) pMsg.obj);
                    break;
                case UPLOAD_REQUEST:
                    KLMSLogger.d(TAG + "processELM(): State is UPLOAD_REQUEST.processUploadRequest() Call.");
                    new ELMUploadModule().processUploadRequest((ELMUploadBean) pMsg.obj);
                    break;
                case UPLOAD_RESPONSE:
                    KLMSLogger.d(TAG + "processELM(): State is UPLOAD_RESPONSE. processUploadResponse() Call.");
                    new ELMUploadModule().processUploadResponse((ELMUploadBean) pMsg.obj);
                    break;
                // States meant for other dispatchers land here and are only logged; nothing is
                // processed.
                default:
                    KLMSLogger.e(TAG + "processELM(): State is not matched.");
                    break;
            }
        } catch (NullPointerException ne) {
            KLMSLogger.e(TAG + "processRegister() has NullPointException.");
            ne.printStackTrace();
        } catch (Exception e) {
            // Catches everything else, including a ClassCastException from a mismatched obj, and
            // logs it at info level.
            KLMSLogger.i(TAG + "processRegister() has Exception.");
            e.printStackTrace();
        } finally {
            KLMSLogger.i(TAG + "processELM().END");
        }
    }
}
