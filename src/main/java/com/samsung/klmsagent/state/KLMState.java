/*
 * Routes one KLM-side message to its handler: the process state picks among activation,
 * deactivation, validation, container creation and removal, and attribution, each split into a
 * request and a response step. Every case creates a fresh module, casts pMsg.obj to that module's
 * bean type and calls the matching method, so nothing carries over between messages. Any exception
 * from the cast or the handler is caught, logged at error level and dropped, and the end of
 * processing is always logged.
 */
package com.samsung.klmsagent.state;

import android.os.Message;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.attribution.AttributionBean;
import com.samsung.klmsagent.bean.container.ContainerCreatedBean;
import com.samsung.klmsagent.bean.container.ContainerRemovedBean;
import com.samsung.klmsagent.bean.klm.KLMActivationBean;
import com.samsung.klmsagent.bean.klm.KLMDeactivationBean;
import com.samsung.klmsagent.bean.klm.KLMValidationBean;
import com.samsung.klmsagent.module.AttributionModule;
import com.samsung.klmsagent.module.ContainerModule;
import com.samsung.klmsagent.module.KLMActivationModule;
import com.samsung.klmsagent.module.KLMDeactivationModule;
import com.samsung.klmsagent.module.KLMValidationModule;
import com.samsung.klmsagent.util.KLMSLogger;

/**
 * This class describes handling of each KLM process request. Describes each
 * state with similar attributes encapsulated in its category
 */
public class KLMState {

    private static final String TAG = "KLMState() : ";

    /**
     * The Method will be used for processing message based on request and
     * related objects
     *
     * @param pState to provide process state of the handler
     * @param pMsg   to provide actual data to be use by the handler
     */
    public static void processKLM(final ProcessStates pState, final Message pMsg) {
        // A null pState fails here, outside the try, so that NullPointerException goes to the
        // caller unlogged.
        KLMSLogger.i(TAG + "processKLM().START - " + pState.name());
        try {
            switch (pState) {
                // Cases come in request/response pairs that share a module class; the request
                // method and the response method are separate calls, each on its own new instance.
                case KLM_ACTIVATE_REQUEST:
                    KLMSLogger.d(TAG + "processKLM(): State is KLM_ACTIVATE_REQUEST.");
                    // The cast needs pMsg.obj to be a KLMActivationBean; a null obj is passed to
                    // the module as null, since casting null does not throw.
                    new KLMActivationModule().processActivationRequest((KLMActivationBean) pMsg.obj);
                    break;
                case KLM_ACTIVATE_RESPONSE:
                    KLMSLogger.d(TAG + "processKLM(): State is KLM_ACTIVATE_RESPONSE.");
                    new KLMActivationModule().processActivationResponse((KLMActivationBean) pMsg.obj);
                    break;
                case KLM_DEACTIVATION_REQUEST:
                    KLMSLogger.d(TAG + "processKLM(): State is KLM_DEACTIVATE_REQUEST.");
                    new KLMDeactivationModule().processDeactivationRequest((KLMDeactivationBean) pMsg.obj);
                    break;
                case KLM_DEACTIVATION_RESPONSE:
                    KLMSLogger.d(TAG + "processKLM(): State is KLM_DEACTIVATE_RESPONSE.");
                    new KLMDeactivationModule().processDeactivationResponse((KLMDeactivationBean) pMsg.obj);
                    break;
                case KLM_VALIDATION_REQUEST:
                    KLMSLogger.d(TAG + "processKLM(): State is KLM_VALIDATION_REQUEST.");
                    new KLMValidationModule().processValidationRequest((KLMValidationBean) pMsg.obj);
                    break;
                case KLM_VALIDATION_RESPONSE:
                    KLMSLogger.d(TAG + "processKLM(): State is KLM_VALIDATION_RESPONSE.");
                    new KLMValidationModule().processValidationResponse((KLMValidationBean) pMsg.obj);
                    break;
                // The four container cases all use ContainerModule, with ContainerCreatedBean for
                // creation and ContainerRemovedBean for removal; sending the wrong bean throws
                // ClassCastException.
                case CONTAINER_CREATED_REQUEST:
                    KLMSLogger.d(TAG + "processKLM(): State is CONTAINER_CREATED_REQUEST.");
                    new ContainerModule().processContainerCreatedRequest((ContainerCreatedBean) pMsg.obj);
                    break;
                case CONTAINER_CREATED_RESPONSE:
                    KLMSLogger.d(TAG + "processKLM(): State is CONTAINER_CREATED_RESPONSE.");
                    new ContainerModule().processContainerCreatedResponse((ContainerCreatedBean) pMsg.obj);
                    break;
                case CONTAINER_REMOVED_REQUEST:
                    KLMSLogger.d(TAG + "processKLM(): State is CONTAINER_REMOVED_REQUEST.");
                    new ContainerModule().processContainerRemovedRequest((ContainerRemovedBean) pMsg.obj);
                    break;
                case CONTAINER_REMOVED_RESPONSE:
                    KLMSLogger.d(TAG + "processKLM(): State is CONTAINER_REMOVED_RESPONSE.");
                    new ContainerModule().processContainerRemovedResponse((ContainerRemovedBean) pMsg.obj);
                    break;
                // Attribution requests and responses also go through this dispatcher, with an
                // AttributionBean in obj.
                case ATTRIBUTION_REQUEST:
                    KLMSLogger.d(TAG + "processKLM(): State is ATTRIBUTION_REQUEST.");
                    new AttributionModule().processAttributionRequest((AttributionBean) pMsg.obj);
                    break;
                case ATTRIBUTION_RESPONSE:
                    KLMSLogger.d(TAG + "processKLM(): State is ATTRIBUTION_RESPONSE.");
                    new AttributionModule().processAttributionResponse((AttributionBean) pMsg.obj);
                    break;
                // Any state without a case here, for instance an ELM or GSLB state, is only logged
                // as unmatched.
                default:
                    KLMSLogger.e(TAG + "processKLM(): State is not matched.");
                    break;
            }

        } catch (NullPointerException ne) {
            // A NullPointerException thrown inside the dispatch or the handler is logged and
            // swallowed here; the caller sees a normal return.
            KLMSLogger.e(TAG + "processKLM() has NullPointException.");
            ne.printStackTrace();
        } catch (Exception e) {
            // Every other exception, including a ClassCastException from a mismatched bean, is
            // logged at error level and swallowed.
            KLMSLogger.e(TAG + "processKLM() has Exception.");
            e.printStackTrace();
        } finally {
            // Runs on every path through the try, so each START log line gets a matching END.
            KLMSLogger.i(TAG + "processKLM().END");
        }
    }
}
