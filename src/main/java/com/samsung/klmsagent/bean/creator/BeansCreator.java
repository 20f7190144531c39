/*
 * Chooses the creator subclass that matches a process state, and provides the signature check
 * those subclasses share. getBeans stores the converted state in a static field, and
 * CheckSignature reads that field. So getBeans must run before any signature check, and the latest
 * getBeans call decides how every creator compares signatures.
 */
package com.samsung.klmsagent.bean.creator;

import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.util.JSON;
import com.samsung.klmsagent.util.KLMSLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class BeansCreator {
    private static String TAG = "BeansCreator(): ";

    private static ProcessStates processType = null;

    public static BeansCreator getBeans(ProcessStates processState){

        BeansCreator mBeansCreator = null;

        // The comparisons below use the converted value, not the raw argument.
        processType = processState.convertProcess(processState);

        if(processType == ProcessStates.ELM){
            mBeansCreator = new ELMBeansCreator();
        }else if(processType == ProcessStates.KLM){
            mBeansCreator = new KLMBeansCreator();
        }else if(processType == ProcessStates.CONTAINER){
            mBeansCreator = new ContainerBeansCreator();
        }else if(processType == ProcessStates.ATTRIBUTION){
            mBeansCreator = new AttributionBeansCreator();
        }else{
            KLMSLogger.e(TAG+"UNKNOWN STATE");
        }

        // Null is returned for any state other than the four handled, after only a log line.
        return  mBeansCreator;
    }

    public boolean CheckSignature(JSONObject requestData, JSONObject responseData)throws JSONException, Exception{

        KLMSLogger.d(TAG+"CheckSignature(): "+processType.toString());

        boolean mResult = false;
        String mRequestSign = requestData.getString("signature");
        String mResponseSign = responseData.getString("signature");

        // ELM responses carry the hash of the request signature
        if(processType == ProcessStates.ELM){
            mRequestSign = JSON.getHash(mRequestSign);
        }

        // The match is exact and case-sensitive; a missing "signature" key in either object throws
        // JSONException before this point.
        if(mRequestSign.equals(mResponseSign)){
            mResult = true;
        }
        return mResult;
    }

}
