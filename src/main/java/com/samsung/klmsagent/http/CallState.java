/*
 * Holds the state of one outgoing request (whether it is a GSLB lookup or a KLMS call, its
 * connection type and a try count) and turns a request path into a full URL. For GSLB calls the
 * host is a stored on-premise GSLB URL or, when none is stored, a constant chosen by CSC country
 * code and test mode. For KLMS calls the host is a host:port that
 * KLMSGSLBManager.getKLMSServerAddr reads from addresses saved by an earlier GSLB lookup, so that
 * lookup must have succeeded first.
 */
package com.samsung.klmsagent.http;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSSystemProperties;
import com.samsung.klmsagent.util.KLMSUtility;

public class CallState {
    
    public enum ConnectionType{
        HTTP,HTTPS;
    }
    public enum CallType{
        GSLB,KLMS ;
    }
    
    //which call is going on
    private CallType callType = CallType.KLMS;
    
    //which connection type HTTP or HTTPS
    private ConnectionType currentConnection = ConnectionType.HTTPS; 
    
    //how many times this call has been called
    private int tryCount;
    
    protected static final String TAG = "CallState(): ";
        
    /**
     * Only HTTPS puts a host in front of the path; with HTTP the path comes back unchanged. The
     * type argument matters only for KLMS calls, where it selects the b2c, onPrem or default
     * address list.
     */
    public String getUri(String dataUrl,String type){
        KLMSLogger.d(TAG + "getUri() : " + dataUrl  + " | " + type);
        ConnectionType[] typeArray = ConnectionType.values() ;
        // Indexing values() by ordinal yields currentConnection itself.
        switch (typeArray[currentConnection.ordinal()]) {
            case HTTPS:
                if(callType == CallType.GSLB){
                    String refHost;
                    // A stored on-premise GSLB URL takes precedence over the country-based hosts.
                    if(KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl() !=null) { 
                        KLMSLogger.d(TAG + "Getting OnPremise GSLB HOST from Shared-Pref for other country.");
                        refHost = KLMSSharedPreferences.getInstance().getOnPremiseGSLBUrl();
                    } else {
                        String countryCode = KLMSSystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");
                        
                        // The match ignores case; a null or any other country code falls through
                        // to the global host.
                        if( countryCode!=null && countryCode.equalsIgnoreCase("China")) {
                            if(!KLMSUtility.isTestMode()){
                                refHost = KLMSConstant.HTTP_GSLB_CHINA_REDIRECTION_SERVER_HOST;
                            } else {
                                refHost = KLMSConstant.HTTP_GSLB_CHINA_REDIRECTION_SERVER_HOST_DEV;
                            }
                        } else {
                            if(!KLMSUtility.isTestMode()){
                                refHost = KLMSConstant.HTTP_GSLB_GLOBAL_REDIRECTION_SERVER_HOST;
                            } else {
                                refHost = KLMSConstant.HTTP_GSLB_GLOBAL_REDIRECTION_SERVER_HOST_DEV;
                            }
                        }
                    }
                    dataUrl = "https://" + refHost + dataUrl ;
                }
                else {
                    String addr = KLMSGSLBManager.getKLMSServerAddr("HTTPS",type);
                    // When no address is stored for this type, the caller receives null instead of
                    // a URL.
                    if(addr == null) dataUrl = null ;
                    else dataUrl = "https://" + addr + dataUrl ; 
                }
                KLMSLogger.u(TAG + "Calling the URL : " + dataUrl);
                // falls through: the built URL is returned as is
            case HTTP:
                break;
            default:
                KLMSLogger.d(TAG + "protocol not supported");
                dataUrl = "";
                break;
        }
        return dataUrl;
    }
    public ConnectionType getCurrentConnection() {
        return currentConnection;
    }
    public void setCurrentConnection(ConnectionType currentConnection) {
        this.currentConnection = currentConnection;
    }
    public int getTryCount() {
        return tryCount;
    }
    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }
}
