/*
 * Imports settings handed over in a migration broadcast into the shared preferences. onReceive
 * acts only on the ELM_MIGRATION action and reads a JSON string from the ELM_MIGRATION_DATA extra.
 * A CheckBit string decides which of three optional values are copied, while three booleans are
 * always copied before migration is marked done. Any exception (bad JSON, missing key, short
 * CheckBit) is logged and stops the import. Values written before the failure stay stored.
 */
package com.samsung.klmsagent.listner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the settings handed over by the ELM agent migration broadcast.
 */
public class ELMMigrationReceiver extends BroadcastReceiver{
	private static final String TAG = "ELMMigrationReceiver() : ";
	private KLMSSharedPreferences mPreferences ;
	private String DEV_INSTANCE_ID = "DEV_INSTANCE_ID";
	private String ELM_SERVER_ADDR = "ELM_SERVER_ADDR";
	private String S_ELM_URL = "S_ELM_URL";
	private String S_ELM_VALIDATE = "S_ELM_VALIDATE";
	private String S_ELM_SPD = "S_ELM_SPD";
	private String S_ELM_ACTIVATED = "S_ELM_ACTIVATED";

	@Override
	public void onReceive(Context context, Intent intent) {
		KLMSContextManager.setContext(context);
		KLMSLogger.i(TAG + "Received ELMAgent Migration");
		if(intent == null){
			KLMSLogger.i(TAG + "Intent is Null");
		}else{
			if(intent.getAction().equalsIgnoreCase("com.sec.esdk.elm.action.ELM_MIGRATION")){
				try{
					KLMSLogger.i(TAG + "ELM Migration Start");
					String migrationData = intent.getStringExtra("ELM_MIGRATION_DATA");
					if(migrationData==null){
						KLMSLogger.i(TAG + "ELM MIGRATION DATA is Null");
					}else{

						JSONObject migrationJson = new JSONObject(migrationData);
						mPreferences = KLMSSharedPreferences.getInstance();

						// Each CheckBit position flags whether the matching optional value is present
						String CheckBit= migrationJson.getString("CheckBit");
						// Position 0 guards the instance ID, 1 the server address and 2 the
						// on-premise URL. For example, "101" imports the ID and URL but skips the
						// address. A CheckBit shorter than needed throws after earlier writes.
						if(CheckBit.charAt(0)=='1'){
							// The ID arrives as a string; non-numeric text throws
							// NumberFormatException.
							mPreferences.setDevInstanceID(Integer.parseInt(migrationJson.getString(DEV_INSTANCE_ID)));
						}
						if(CheckBit.charAt(1)=='1'){
							// The address value is JSON array text inside a string, so it is
							// parsed a second time before makeAddress joins it.
							JSONArray array = new JSONArray(migrationJson.getString(ELM_SERVER_ADDR));
							String Address = KLMSUtility.makeAddress(array);
							mPreferences.setElmServerAddr(Address);
						}
						if(CheckBit.charAt(2)=='1'){
							mPreferences.setELMOnPremiseGSLBUrl(migrationJson.getString(S_ELM_URL));
						}
						// These booleans are required whatever CheckBit says; a missing one throws
						// and the migration flag stays unset.
						mPreferences.setELMValidateOption(migrationJson.getBoolean(S_ELM_VALIDATE));
						mPreferences.setSPDOption(migrationJson.getBoolean(S_ELM_SPD));
						mPreferences.setSELMActivated(migrationJson.getBoolean(S_ELM_ACTIVATED));
						// Reached only after every write above succeeds, so the flag marks a
						// completed import.
						KLMSSharedPreferences.getInstance().setELMMigrationstate(true);
						KLMSLogger.i(TAG + "ELM Migration Finished");
					}
				}catch(Exception e){
					KLMSLogger.i(TAG + "Migration fail");
					e.printStackTrace();
				}
			}
		}
	}
}
