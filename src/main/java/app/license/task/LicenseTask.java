/*
 * Runs one license request over the network and turns its outcome into a message for the license
 * engine. execute drives an LMNetworkRequest through its checks, connection, send and read steps.
 * It then hands the body to processResponse, or hands a mapped Error to processExceptionError when
 * a step throws. processResponse either schedules a delayed resend or dispatches the parsed body
 * to a KlmsMessage handler chosen by process type, and its own failures also go to
 * processExceptionError. Both paths share the bean's requestRetryCount, which getRetryTime turns
 * into a delay for a one-shot Timer.
 */
package app.license.task;

import app.device.JsonEmptyException;
import app.device.KlmsDataStore;
import common.ConstantsUtil;
import app.license.KlmsMessage;
import common.StateMapper;
import license.LicenseAgentUtils;
import license.agent.TimerTaskRunner;
import license.bean.ElmActivationBean;
import license.bean.ElmValidateBean;
import license.bean.KlmActivationBean;
import license.bean.KlmDeactivationBean;
import license.bean.KlmValidationBean;
import license.bean.LicenseBean;
import license.creator.ElmBeanCreator;
import license.creator.KlmBeanCreator;
import privacy.policy.util.PrivacyPolicyUtils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.util.Pair;

import com.samsung.android.knox.license.Error;
import com.samsung.klmsagent.common.KLMSApplication;

import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a license request to the server and dispatches the response or the resulting error.
 */
public final class LicenseTask {
    /**
     * One generator is shared by every task. Its only use here is drawing taskId.
     */
    public static final SecureRandom random = new SecureRandom();
    public final int taskId;
    /**
     * The constructor appends "(taskId)", so every log line from one task carries the same id.
     */
    public String logTag = "ENTM:LicenseTask";
    /**
     * Stays -1 until execute reads the status. The JsonEmptyException handler compares this
     * against 503, so a failure before getResponseCode never matches.
     */
    public int httpResponseCode = -1;
    public final JSONObject payload;
    /**
     * Mutable. processExceptionError turns 0 into 1 and rewrites 2 for bean types 5 and 10. It
     * sets 1 again when it finishes, so processResponse reads whatever value is current.
     */
    public int states;
    /**
     * The bean is shared with every resend: it is the payload of the delayed message, and its
     * requestRetryCount is the retry counter for all paths.
     */
    public final LicenseBean requestState;
    /**
     * Set only in execute, when a retryable code arrives while the counter is below 2 and the
     * body's error code is not 3050 or 3051. processResponse reads it to choose a resend over
     * dispatch.
     */
    public boolean retryPending = false;
    public final boolean onPremise;
    public final String uri;
    /**
     * Written twice: from bean.type in execute and from states in processResponse. The handlers
     * branch on the values 4, 9 and 2.
     */
    public int processType = 0;


    /**
     * The bean must be non-null, since bean.isActive() runs here before execute's null-parameter
     * check could catch it.
     */
    public LicenseTask(int state, String uri, LicenseBean bean, JSONObject payload) {
        this.payload = payload;
        this.uri = uri;
        this.states = state;
        this.requestState = bean;
        // The on-premise flag is fixed when the task is built. A later change to the bean's active state
        // does not affect this task.
        this.onPremise = bean.isActive();
        // nextInt(900) yields 0 to 899, so the id is always 100 to 999. Two tasks can draw the
        // same id, so it only labels logs.
        this.taskId = random.nextInt(900) + 100;
        this.logTag += "(" + this.taskId + ")";
        Log.d(this.logTag, "URI >> " + uri + " || states >> " + ConstantsUtil.getStateName(state));
    }



    /**
     * Reads an integer from {"payLoad":{"responseCode":n}} or {"error":{"error_code":n}}. For
     * example, {"error":{"error_code":3050}} returns 3050. A non-object value or a non-integer
     * code throws JSONException.
     */
    public static int parseErrorCode(String responseData) throws JSONException {
        Pair<String, String> def = new Pair<>("payLoad", "responseCode");
        Pair<String, String> alt = new Pair<>("error", "error_code");

        JSONObject json = new JSONObject(responseData);
        // "payLoad" wins when both keys exist. Without it "error" is chosen even if absent, and
        // getJSONObject then throws.
        String selectedKey = json.has(def.first) ? def.first : alt.first;
        // The inner key always follows the chosen outer key, so the two pairs are never mixed.
        String codeKey = selectedKey.equals(def.first) ? def.second : alt.second;

        return json.getJSONObject(selectedKey).getInt(codeKey);
    }


    /**
     * Runs the steps in a fixed order: null check, network check, proxy, connect, send, read. For
     * process types 4 and 9 every exception handler reports through processExceptionError and
     * returns. For other types the handlers only log, and processResponse still runs with
     * whatever responseData holds, possibly null.
     */
    public final void execute() {
        PrivacyPolicyUtils.logInfo(this.logTag, "execute().START");

        // Stays null when a handler below only logs. processResponse turns that null into a
        // reported error.
        String responseData = null;
        String url = this.uri;
        int states = this.states;
        LicenseBean bean = this.requestState;
        boolean onPremise = this.onPremise;
        JSONObject payload = this.payload;

        // Validation, process type lookup and the request constructor run outside the try.
        // Anything they throw leaves execute with no error report and no processResponse call.
        StateMapper.validateState(states);
        // Taken from the bean's type rather than from states. The exception handlers below depend
        // on this value being 4 or 9.
        this.processType = ConstantsUtil.getProcessType(bean.type);

        PrivacyPolicyUtils.logDebug(this.logTag, "execute().states = " + ConstantsUtil.getTypeName(states) + ", processType = " + ConstantsUtil.getTypeName(processType));
        // Created before the try so the finally block can always disconnect it, including after
        // early returns.
        LMNetworkRequest networkRequest = new LMNetworkRequest(states, taskId);
        try {
            boolean retry;
            PrivacyPolicyUtils.logDebug(this.logTag, "execute().nullParameterCheck()");
            // Each step below runs only if the previous one returned. The first throw skips the
            // rest and lands in the matching handler.
            networkRequest.checkNullParameters(states, url, bean, payload);

            PrivacyPolicyUtils.logDebug(this.logTag, "execute().checkNetworkAvailable()");
            networkRequest.checkNetworkAvailable();

            PrivacyPolicyUtils.logDebug(this.logTag, "execute().checkProxyEnable()");
            networkRequest.configureProxy();

            PrivacyPolicyUtils.logDebug(this.logTag, "execute().setNetworkConnection()");
            networkRequest.openConnection(url);

            // toString(4) pretty-prints with an indent of four. It can itself throw JSONException,
            // which goes to the JSON handler before anything is sent.
            PrivacyPolicyUtils.logDebug(this.logTag, "execute().sendData >> " + payload.toString(4));
            // The current retry count and the on-premise flag fixed at construction travel with
            // the request.
            networkRequest.sendData(payload, bean.requestRetryCount, onPremise);

            this.httpResponseCode = networkRequest.getResponseCode();
            PrivacyPolicyUtils.logDebug(this.logTag, "execute().httpResponseCode >> " + this.httpResponseCode);
            // Whether a code is retryable is decided by LMNetworkRequest. This method only adds
            // the counter limit.
            retry = networkRequest.shouldRetry(this.httpResponseCode);
            // The retry check uses bean.requestRetryCount as the retry counter. The same counter picks the
            // delay in getRetryTime. Once it reaches 2, a retryable response code is read and
            // handled like any other response.
            if (retry && bean.requestRetryCount < 2) {
                this.retryPending = retry;

                // Stays as the result if reading the response fails
                responseData = "Call ReTry " + ConstantsUtil.getTypeName(bean.type);
                responseData = networkRequest.readResponseData(this.httpResponseCode, onPremise);

                // Only the retry path inspects the body's error code. The normal path passes the
                // body on unparsed.
                int errorCode = parseErrorCode(responseData);
                PrivacyPolicyUtils.logInfo(this.logTag, "getErrorCodeFromPayload() returned error code " + errorCode);


                // Error codes 3050 and 3051 cancel the retry, so the body goes to processResponse
                // as a final answer. A body with neither "payLoad" nor "error" makes
                // parseErrorCode throw JSONException, and that handler reports an error instead of
                // retrying.
                if (errorCode == 3050 || errorCode == 3051) {
                    PrivacyPolicyUtils.logInfo(this.logTag, "Check mismatch : Finally Re-try false");
                    this.retryPending = false;
                } else {
                    PrivacyPolicyUtils.logInfo(this.logTag, "Check mismatch : Finally Re-try true");
                }
            } else {
                responseData = networkRequest.readResponseData(this.httpResponseCode, onPremise);
            }

            // The body is parsed here only for logging. A non-JSON body still throws JSONException
            // and is reported as an error, even after a successful read.
            PrivacyPolicyUtils.logDebug(this.logTag, "execute().responseData >> " + new JSONObject(responseData).toString(4));

        } catch (NetworkErrorException e) {
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            com.samsung.android.knox.license.Error error;
            if (this.processType == 4) {
                error = PrivacyPolicyUtils.mapElmError(10000);
                PrivacyPolicyUtils.logError(this.logTag, "execute().NetworkErrorException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else if (this.processType == 9) {
                // If the mapped Error carries error code 501, processExceptionError sets the
                // counter to 2 and reports without scheduling resends.
                error = PrivacyPolicyUtils.mapKlmError(500, 501);
                PrivacyPolicyUtils.logError(this.logTag, "execute().NetworkErrorException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else {
                PrivacyPolicyUtils.logError(this.logTag, "execute().NetworkErrorException() Unknown processType : " + ConstantsUtil.getProcessName(this.processType));
            }
        } catch (InvalidParameterException e) {
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            com.samsung.android.knox.license.Error error;

            if (this.processType == 4) {
                error = PrivacyPolicyUtils.mapElmError(3001);
                PrivacyPolicyUtils.logError(this.logTag, "execute().InvalidParameterException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else if (this.processType == 9) {
                error = PrivacyPolicyUtils.mapKlmError(400, 301);
                PrivacyPolicyUtils.logError(this.logTag, "execute().InvalidParameterException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else {
                PrivacyPolicyUtils.logError(this.logTag, "execute().InvalidParameterException() Unknown processType : " + ConstantsUtil.getProcessName(this.processType));
            }
        } catch (NullPointerException e) {
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            com.samsung.android.knox.license.Error error;
            if (this.processType == 4) {
                error = PrivacyPolicyUtils.mapElmError(10002);
                PrivacyPolicyUtils.logError(this.logTag, "execute().NullPointerException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else if (this.processType == 9) {
                error = PrivacyPolicyUtils.mapKlmError(400, 1001);
                PrivacyPolicyUtils.logError(this.logTag, "execute().NullPointerException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else {
                PrivacyPolicyUtils.logError(this.logTag, "execute().NullPointerException() Unknown processType = " + ConstantsUtil.getTypeName(this.processType));
            }
        } catch (JSONException e) {
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            com.samsung.android.knox.license.Error error;
            if (this.processType == 4) {
                error = PrivacyPolicyUtils.mapElmError(3001);
                PrivacyPolicyUtils.logError(this.logTag, "execute().JSONException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else if (this.processType == 9) {
                error = PrivacyPolicyUtils.mapKlmError(400, 301);
                PrivacyPolicyUtils.logError(this.logTag, "execute().JSONException: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else {
                PrivacyPolicyUtils.logError(this.logTag, "execute().JSONException() Unknown processType = " + ConstantsUtil.getTypeName(this.processType));
            }
        } catch (JsonEmptyException e) {
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            com.samsung.android.knox.license.Error error;
            // Only code 503 is reported from here. With any other code the method falls through to
            // processResponse.
            if (this.httpResponseCode == HttpsURLConnection.HTTP_UNAVAILABLE) {
                if (this.processType == 4) {
                    error = PrivacyPolicyUtils.mapElmError(3001);
                    PrivacyPolicyUtils.logError(this.logTag, "execute().EmptyJSONException: " + error.getErrorDescription());
                    processExceptionError(error);
                    return;
                } else if (this.processType == 9) {
                    error = PrivacyPolicyUtils.mapKlmError(301, 301);
                    PrivacyPolicyUtils.logError(this.logTag, "execute().EmptyJSONException: " + error.getErrorDescription());
                    processExceptionError(error);
                    return;
                } else {
                    PrivacyPolicyUtils.logError(this.logTag, "execute().EmptyJSONException() Unknown processType = " + ConstantsUtil.getTypeName(this.processType));
                }
            }
        } catch (SSLHandshakeException | UnknownHostException e) {
            // An unknown host logs only its message, while handshake failures log the full stack
            // trace.
            String errorDetails = e instanceof UnknownHostException ? e.toString() : Log.getStackTraceString(e);
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + errorDetails);
            com.samsung.android.knox.license.Error error;
            if (this.processType == 4 || this.processType == 9) {
                // This Error is built directly instead of through the map helpers. Type 9 gets 400
                // and type 4 gets 500, both with code 603 and a fixed description.
                int httpErrorCode = (this.processType == 9) ? 400 : 500;
                error = new com.samsung.android.knox.license.Error(httpErrorCode, 603, "Client and server communication failed");
                PrivacyPolicyUtils.logError(this.logTag, "execute()." + e.getClass().getSimpleName() + ": " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else {
                PrivacyPolicyUtils.logError(this.logTag, "execute()." + e.getClass().getSimpleName() + "() Unknown processType = " + ConstantsUtil.getTypeName(this.processType));
            }
        } catch (Exception e) {
            PrivacyPolicyUtils.logError(this.logTag, "execute() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            com.samsung.android.knox.license.Error error;
            if (this.processType == 4) {
                error = PrivacyPolicyUtils.mapElmError(10001);
                PrivacyPolicyUtils.logError(this.logTag, "execute().Exception: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else if (this.processType == 9) {
                error = PrivacyPolicyUtils.mapKlmError(400, 502);
                PrivacyPolicyUtils.logError(this.logTag, "execute().Exception: " + error.getErrorDescription());
                processExceptionError(error);
                return;
            } else {
                PrivacyPolicyUtils.logError(this.logTag, "execute().Exception() Unknown processType = " + ConstantsUtil.getTypeName(this.processType));
            }
        } finally {
            // END is logged before processResponse runs, so response handling appears after it in
            // the log.
            networkRequest.disconnect();
            PrivacyPolicyUtils.logInfo(this.logTag, "execute().END");
        }

        // Reached when the try completes or a handler falls through without returning. Handlers
        // that reported an error never get here.
        processResponse(responseData);
    }

    /**
     * Either schedules a delayed resend of the request or sends the final error message built from
     * err. bean.requestRetryCount counts the resends already scheduled.
     */
    public final void processExceptionError(Error err) {
        Log.i(this.logTag, "processExceptionError().START. states = " + ConstantsUtil.getTypeName(this.states) + ", processType = " + ConstantsUtil.getTypeName(this.processType));
        Log.i(this.logTag, "processExceptionError().START. error = " + err.getHttpResponseCode() + ", " + err.getErrorCode());
        // Starts with state 0. The catch below also forces 0, so any failure sends a state-0
        // message.
        KlmsMessage message = new KlmsMessage(0);
        try {
            // A state of 0 is replaced by 1 before any mapping, so getStateCode never sees 0 here.
            if (this.states == 0)
                this.states = 1;
            Log.d(this.logTag, "processExceptionError(). states = " + ConstantsUtil.getTypeName(this.states));

            int errorCode = err.getErrorCode();

            LicenseBean bean = this.requestState;
            if (errorCode == 501) {
                Log.d(this.logTag, "processExceptionError(): Network disconnected.");
                // Forcing the counter to 2 sends this error straight to the reporting branch, with
                // no resend.
                bean.requestRetryCount = 2;
            }
            Log.d(this.logTag, "processExceptionError(). RE-TRY Count : " + bean.requestRetryCount);

            // Counter 0 resends after 5000 ms and becomes 1. Counter 1 resends after 10000 ms and
            // becomes 2. After that the error is reported. The counter lives on the shared bean,
            // so it also controls the retry check in execute.
            if (bean.requestRetryCount < 2) {
                // The resend is keyed on the current states and carries the bean itself. The
                // increment below lands on that same bean, so the resend sees the raised count.
                message.state = StateMapper.getStateCode(this.states);
                message.payload = bean;
                KlmsDataStore store = KlmsDataStore.getLicenseEngine();
                long timing = getRetryTime(bean.requestRetryCount);
                Log.i("ENTM:LicenseEngine", "processKLMSMessageDelayed().START");
                // The message is queued on a timer thread, so this method returns at once and the
                // resend runs later on that thread.
                scheduleOnce(new TimerTaskRunner(store, message), timing);
                Log.i("ENTM:LicenseEngine", "processKLMSMessageDelayed().END");
                bean.requestRetryCount++;
            } else {
                Log.d("ENTM:KLMSApplication", "getAppContext");
                // The network capabilities are read only to log them. They do not change which
                // error is sent.
                Context appContext = KLMSApplication.instance.getApplicationContext();
                NetworkCapabilities networkCapabilities = null;
                if (appContext != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    }
                }
                if (networkCapabilities != null) Log.i("ENTM:ConnectivityUtils", networkCapabilities.toString());
                // Requests with states 2 (bean types 5 and 10) are relabelled as states 5 or 10,
                // so the handler and switch below use the type's own state.
                if (this.states == 2 && (bean.type == 5 || bean.type == 10))
                    this.states = (bean.type == 5) ? 5 : 10;

                LicenseAgentUtils beansCreator = LicenseAgentUtils.createStateHandler(this.states);
                // A missing handler throws into the catch below, which sends a state-0 message.
                if (beansCreator == null)
                    throw new Exception(this.logTag + "beansCreator is Null.");

                int state = StateMapper.getStateCode(this.states);
                // Each case casts the handler to the ELM or KLM creator and sets the reply state
                // one above the request state, for example 4 to 5. A mismatched creator type
                // throws ClassCastException into the catch below.
                switch (state) {

                    case 4: {
                            Log.d(this.logTag, "processExceptionError >> ELM Register Request");
                            ElmActivationBean elmActivationBean = ((ElmBeanCreator) beansCreator).createActivationErrorBean(err, bean);
                            message.state = 5;
                            message.payload = elmActivationBean;
                            break;
                        }
                    case 6: {
                            Log.d(this.logTag, "processExceptionError >> ELM Validate Request");
                            ElmValidateBean elmValidationBean = ((ElmBeanCreator) beansCreator).createValidateErrorBean(err, bean);
                            message.state = 7;
                            message.payload = elmValidationBean;
                            break;
                        }
                    case 9: {
                            Log.d(this.logTag, "processExceptionError >> KLM Register Request");
                            KlmActivationBean klmActivationBean = ((KlmBeanCreator) beansCreator).createActivationErrorBean(err, bean);
                            message.state = 10;
                            message.payload = klmActivationBean;
                            break;
                        }
                    case 11: {
                            Log.d(this.logTag, "processExceptionError >> KLM Validation Request");
                            KlmValidationBean klmValidationBean = ((KlmBeanCreator) beansCreator).createValidationErrorBean(err, bean);
                            message.state = 12;
                            message.payload = klmValidationBean;
                            break;
                        }
                    case 13: {
                            Log.d(this.logTag, "processExceptionError >> KLM Deactivation Request");
                            KlmDeactivationBean klmDeactivationBean = ((KlmBeanCreator) beansCreator).createDeactivationErrorBean(err, bean);
                            message.state = 14;
                            message.payload = klmDeactivationBean;
                            break;
                        }
                    default:
                        // The default sends the message unchanged, with state 0 and no payload.
                        Log.d(this.logTag, "processExceptionError >> Unknown State");
                        break;
                }
                // The reply is handed to the engine synchronously on this thread.
                KlmsDataStore.getLicenseEngine().processKlmsMessage(message);
            }
            // Reset after either branch. It is skipped when the catch runs, so states then keeps
            // its rewritten value.
            this.states = 1;
        } catch (Exception e) {
            Log.i(this.logTag, "processExceptionError >> has " + Log.getStackTraceString(e));
            // The payload keeps whatever was assigned before the failure. Only the state is forced
            // to 0.
            message.state = 0;
            KlmsDataStore.getLicenseEngine().processKlmsMessage(message);
        } finally {
            Log.i(this.logTag, "processExceptionError().END");
        }
    }

    /**
     * Maps 0 to 5000, 1 to 10000 and 2 to 15000 milliseconds. Any other count, including negative
     * values, gives 0.
     */
    public final long getRetryTime(int count) {
        String startMsg = "getReTryTime().START - Count : " + count;
        Log.i(this.logTag, startMsg);
        long timing = 0L;

        switch (count) {
            case 0:
                timing = 5000L;
                break;
            case 1:
                timing = 10000L;
                break;
            case 2:
                timing = 15000L;
                break;
        }

        String endMsg = "getReTryTime().END - TIME : " + timing;
        Log.i(this.logTag, endMsg);
        return timing;
    }

    /**
     * Each call makes its own Timer and thread. Cancelling in finally stops that thread after one
     * run, even if the task throws. The wrapped task is run directly, never scheduled itself.
     */
    private static void scheduleOnce(final TimerTask task, long delay) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delay);
    }

    public final void processResponse(String result) {
        Log.i(this.logTag, "processResponse().START >> " + ConstantsUtil.getStateName(this.states));
        int states = this.states;
        // The message dispatches the response. It holds the entry value of states and ends with
        // the response tag plus taskId as its payload.
        KlmsMessage message = new KlmsMessage();
        message.payload = "ENTM:LMNetworkResponse";
        message.state = states;
        message.payload = "ENTM:LMNetworkResponse" + "(" + this.taskId + ")";

        // The process type is recomputed here from states, while execute took it from the bean's
        // type. The handlers below can therefore branch differently from those in execute.
        this.processType = ConstantsUtil.getProcessType(this.states);
        LicenseBean requestState = this.requestState;

        // Filled only by the service-lookup failure check below. It is read only in the
        // processType 2 branches of the handlers.
        Error error = null;

        try {
            // A null result arrives when execute only logged an exception and fell through. This
            // happens for an unhandled process type, or for JsonEmptyException with a code other
            // than 503. The Exception handler below reports it.
            if (result == null) {
                throw new Exception(this.logTag + "processResponse().result is Null");
            }
            // The retry path skips dispatch of the body entirely. The body is used only by
            // parseErrorCode in execute.
            if (this.retryPending) {
                int targetState = StateMapper.getStateCode(this.states);
                KlmsMessage pendingMessage = new KlmsMessage(targetState, requestState);

                KlmsDataStore store = KlmsDataStore.getLicenseEngine();
                // This counter is the same one execute compared against 2, so the delay follows
                // from that count.
                long retryDelay = getRetryTime(requestState.requestRetryCount);
                Log.i("ENTM:LicenseEngine", "processKLMSMessageDelayed().START");
                scheduleOnce(new TimerTaskRunner(store, pendingMessage), retryDelay);
                Log.i("ENTM:LicenseEngine", "processKLMSMessageDelayed().END");

                requestState.requestRetryCount++;
            } else {
                // A non-JSON body throws here and goes to the JSON handler, whatever the process
                // type.
                JSONObject json = new JSONObject(result);
                // For {"status":"x","error":{"error_code":7,"error_description":"d"}} this builds
                // Error(401, 7, "d"). The switch below still dispatches the body. The built error
                // is reported only if a later step here throws.
                if ((this.processType == 2) && (!json.isNull("status"))) {
                    Log.i(this.logTag, "processResponse().ServiceLookup fail.");
                    JSONObject errResponse = new JSONObject(new JSONObject(result).getString("error"));

                    int errCode = errResponse.getInt("error_code");
                    String errDesc = errResponse.getString("error_description");
                    error = new Error(HttpsURLConnection.HTTP_UNAUTHORIZED, errCode, errDesc);
                }
                // The switch keys on getStateCode(processType), not on processType itself. Cases 3
                // and 8 make the same call, and unmatched codes are only logged.
                switch (StateMapper.getStateCode(this.processType)) {
                    case 1:
                        Log.d(this.logTag, "processResponse(): GSLB");
                        message.handleServiceLookupResponse(requestState, json);
                        break;
                    case 2:
                        Log.d(this.logTag, "processResponse(): GSLB POLICY");
                        message.handleOnPremisePolicyResponse(result, requestState);
                        break;
                    case 3:
                        Log.d(this.logTag, "processResponse(): ELM TASK");
                        message.handleNetworkResponse(this.httpResponseCode, result, requestState, this.payload);
                        break;
                    case 8:
                        Log.d(this.logTag, "processResponse(): KLM TASK");
                        message.handleNetworkResponse(this.httpResponseCode, result, requestState, this.payload);
                        break;
                    default:
                        Log.d(this.logTag, "processResponse().UNKNOWN");
                        break;
                }
            }
        } catch (JSONException e) {
            Log.e(this.logTag, "processResponse() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            Error processError;
            if (this.processType == 4) {
                processError = PrivacyPolicyUtils.mapElmError(3001);
                Log.e(this.logTag, "processResponse().JSONException: " + processError.getErrorDescription());
                processExceptionError(processError);
            } else if (this.processType == 9) {
                processError = new Error(400, 301, "Internal error.");
                Log.e(this.logTag, "processResponse().JSONException: " + processError.getErrorDescription());
                processExceptionError(processError);
            } else if (this.processType == 2) {
                Log.e(this.logTag, "processResponse().JSONException >> GSLB_CALL, " + ConstantsUtil.getTypeName(requestState.type));
                if (requestState.type == 5) {
                    processError = (error == null) ? PrivacyPolicyUtils.mapElmError(3001) : error;
                    Log.e(this.logTag, "processResponse().JSONException >> GSLB_CALL_ELM: " + processError.getErrorDescription());
                    processExceptionError(processError);
                } else if (requestState.type == 10) {
                    processError = (error == null) ? new Error(400, 301, "Internal error.") : error;
                    Log.e(this.logTag, "processResponse().JSONException >> GSLB_CALL_KLM: " + processError.getErrorDescription());
                    processExceptionError(processError);
                }
            } else {
                Log.e(this.logTag, "processResponse().JSONException() Unknown ProcessStates : " + ConstantsUtil.getStateName(this.processType));
            }
        } catch (Exception e) {
            Log.e(this.logTag, "processResponse() with processType " + ConstantsUtil.getTypeName(this.processType) + " has " + Log.getStackTraceString(e));
            Error processError;
            if (this.processType == 4) {
                processError = PrivacyPolicyUtils.mapElmError(10001);
                Log.e(this.logTag, "processResponse().Exception: " + processError.getErrorDescription());
                processExceptionError(processError);
            } else if (this.processType == 9) {
                processError = new Error(400, 502, "General network error.");
                Log.e(this.logTag, "processResponse().Exception: " + processError.getErrorDescription());
                processExceptionError(processError);
            } else if (this.processType == 2) {
                if (requestState.type == 5) {
                    processError = (error == null) ? PrivacyPolicyUtils.mapElmError(10001) : error;
                    Log.e(this.logTag, "processResponse().Exception >> GSLB_CALL_ELM: " + processError.getErrorDescription());
                    processExceptionError(processError);
                } else if (requestState.type == 10) {
                    processError = (error == null) ? new Error(400, 502, "General network error.") : error;
                    Log.e(this.logTag, "processResponse().Exception >> GSLB_CALL_KLM: " + processError.getErrorDescription());
                    processExceptionError(processError);
                }
            } else {
                Log.e(this.logTag, "processResponse().Exception() Unknown ProcessStates : " + ConstantsUtil.getStateName(this.processType));
            }
        } finally {
            Log.i(this.logTag, "processResponse().END");
        }
    }
}
