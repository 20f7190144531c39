/*
 * Turns the API call log that MDMBridge holds for one instance into a column layout. Each log
 * entry carries a log_date and an api_call object mapping API names to counts. The result holds
 * the package's APK hash, a log_dates array with one date per entry, and for each API name an
 * array whose position i is that API's count in entry i. Positions where an API was absent are
 * padded with JSON null and then rewritten to 0 by a text replace before reparsing. A JSON parse
 * failure deletes the stored call data for the instance and returns null.
 */
package com.samsung.klmsagent.util;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.process.MDMBridge;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELMFileUtil {

    private static ELMFileUtil elmFileUtilFactory = null;

    /**
     * Lazily creates the single shared instance on first call.
     */
    public static ELMFileUtil getELMFileUtil(){
        if (elmFileUtilFactory == null) {
            elmFileUtilFactory = new ELMFileUtil();
        }
        return elmFileUtilFactory;
    }
    public JSONObject getAPICallLogFromFile(String pkgName,String _instanceID ) {

        KLMSLogger.i("ELMFileUtil.getAPICallLogFromFile().");

        // Both arguments must be non-null; otherwise only a log line is written and null is
        // returned.
        if((pkgName != null) && (_instanceID != null)) {
            try {
                JSONArray esdkAPICallLog = MDMBridge.getApiCallData(_instanceID);
                // A null log from MDMBridge falls through to return null without deleting
                // anything.
                if(esdkAPICallLog!= null) {
                    JSONObject fileLogData = new JSONObject();
                    JSONArray fileLogDatesValue = new JSONArray();
                    JSONObject fileApiCall = new JSONObject();
                    JSONArray fileApiCallValue;
                    JSONObject esdkLogSet;
                    JSONObject esdkApiCall;
                    Iterator esdkApiCallIter;
                    String esdkApiName;
                    String pkgAPKHash = JSON.getAPKHashString(KLMSContextManager.getContext(),pkgName);
                    fileLogData.put("apk_hash",pkgAPKHash);
                    KLMSLogger.d("ELMFileUtil.getAPICallLogFromFile(). InstanceID : " + _instanceID + ",pkgName:"+pkgName+", hash:"+pkgAPKHash);

                    for (int esdkCallLogIndex = 0; esdkCallLogIndex < esdkAPICallLog.length(); ++esdkCallLogIndex) {
                        esdkLogSet = esdkAPICallLog.getJSONObject(esdkCallLogIndex);
                        esdkApiCall = esdkLogSet.getJSONObject("api_call");
                        // The entry index serves as the column index for both the date and every
                        // API count, which keeps them aligned.
                        fileLogDatesValue.put(esdkCallLogIndex, esdkLogSet.get("log_date"));

                        esdkApiCallIter = esdkApiCall.keys();
                        while (esdkApiCallIter.hasNext()){
                            esdkApiName = esdkApiCallIter.next().toString();
                            // Example: entries {a:2} then {b:5} give a=[2] and b=[null,5], because
                            // JSONArray.put at index 1 pads the missing slot with null.
                            if(fileApiCall.has(esdkApiName)){
                                fileApiCallValue = fileApiCall.getJSONArray(esdkApiName);
                                fileApiCallValue.put(esdkCallLogIndex, esdkApiCall.getLong(esdkApiName));
                            }
                            else {
                                fileApiCallValue = new JSONArray();
                                fileApiCallValue.put(esdkCallLogIndex, esdkApiCall.getLong(esdkApiName));
                                fileApiCall.put(esdkApiName,fileApiCallValue);
                            }
                        }
                    }
                    fileLogData.put("log_dates",fileLogDatesValue);
                    fileLogData.put("api_call",fileApiCall);
                    // Every literal null in the serialized text becomes 0, so b=[null,5] becomes
                    // [0,5]. The text is then parsed again into a fresh object.
                    return new JSONObject(fileLogData.toString().replaceAll("null", "0"));
                }
            } catch (JSONException e) {
                // Clears the stored call data for this instance after a malformed log; null is
                // then returned below.
                MDMBridge.deleteApiCallData("success", _instanceID, null);
                e.printStackTrace();
            }
            KLMSLogger.i("ELMFileUtil.getAPICallLogFromFile(). return Null");
        }else{
            KLMSLogger.i("ELMFileUtil.getAPICallLogFromFile(). packageName:" + pkgName +", instanceId:" + _instanceID);
        }
        return null;
    }
}
