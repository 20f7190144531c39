/*
 * Static helpers shared by the license modules: they schedule and cancel per-instance repeating
 * alarms and one-shot retry alarms through AlarmManager, map retry frequencies and server status
 * strings to values, and hand LicenseBean work to the LicenseEngine message handler. Alarm intents
 * for an instance id are built by one helper, so setting and removing an alarm for the same id
 * produce matching PendingIntents. Every method is static synchronized, so calls serialize on the
 * class object.
 */
package com.samsung.klmsagent.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;

import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.http.LMAsyncTask;
import com.samsung.klmsagent.process.LicenseEngine;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

public class ModuleBase {
	
	
	/**
	 * Remove Timer by instance Id
	 * @param instnaceID Instance Id for timer
	 */
	public static synchronized void removeAlarm( String instnaceID ){
		KLMSLogger.i( "ModuleBase.removeAlarm( instnaceID:" + instnaceID  + " )");
		AlarmManager am = ( AlarmManager ) KLMSContextManager.getContext().getSystemService( "alarm" );
		Intent intent= getIntent( instnaceID );
		PendingIntent pIntent = getPendingIntent( intent, instnaceID );
		am.cancel( pIntent );
	}
	
	
	/**
	 * Set Timer by instance Id
	 * @param instanceID Instance Id for timer
	 * @param intervalMilis Time value for timer
	 */
	protected static synchronized void setRepeatAlarm( String instanceID, long intervalMilis ){
		// Uses the current time as the start, so the first alarm fires one interval from now.
		setRepeatAlarm( instanceID, System.currentTimeMillis(), intervalMilis ); 
	}
	
	/**
	 * Repeat action, set timer after period repeatedly 
	 */
	public static synchronized void setRepeatAlarm( String instanceID, long startTime, long intervalMilis ) {
		KLMSLogger.i("ModuleBase.setRepeatAlarm( instanceID:" + instanceID  + ", intervalMilis:" +
				intervalMilis + " )");
		// When isONSELMActivated is true, no alarm is registered, and any existing alarm for the
		// id is left in place.
		if ( !isONSELMActivated( ) ){
	        Intent intent= getIntent( instanceID );
	        AlarmManager am = ( AlarmManager ) KLMSContextManager.getContext().getSystemService( "alarm" );
	        PendingIntent pIntent = getPendingIntent( intent, instanceID );
	        // The first trigger is startTime plus one interval, not startTime itself. For example,
	        // an interval of 3600000 set now fires in one hour and then hourly. Reusing an
	        // instance id replaces its earlier schedule, because FLAG_UPDATE_CURRENT returns the
	        // same PendingIntent.
	        am.setRepeating( AlarmManager.RTC_WAKEUP, startTime + intervalMilis, intervalMilis, pIntent );
		}
	}
	
	/**
	 * Returns true only when S-ELM activation is stored and the ELM validate option is off; every
	 * other combination returns false.
	 */
	public static synchronized boolean isONSELMActivated( ){
		boolean result = false;
		KLMSSharedPreferences mPreferences = KLMSSharedPreferences.getInstance( );
		if( mPreferences.getSELMActivated( ) ){
			if( !mPreferences.getELMValidateOption( ) ){
				KLMSLogger.i( "ModuleBase.isONSELMActivated() : S is set" );
				result = true;
			}
		}
		return result;
	}
	
	private static synchronized PendingIntent getPendingIntent( Intent intent, String instanceID ){
		int iInstanceID = 0;
		try{
			// The instance id doubles as the request code, so "1024" gives 1024. A non-numeric or
			// null id falls back to 0, and all such ids share one alarm slot.
			iInstanceID = Integer.parseInt( instanceID );
		}catch( Exception e ){
			KLMSLogger.d( "ModuleBase.getIntegerFromString() has Exception." + e.toString( ) );
		}
		return PendingIntent.getBroadcast( KLMSContextManager.getContext( ), iInstanceID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
	}
	
	private static synchronized Intent getIntent( String instanceID ){
		String sIntentName = "com.sec.esdk.elm.alarm.AlarmIntent";
		Intent intent = new Intent( sIntentName );
		// setPackage limits delivery to receivers in this package. The id rides in the INSTANCE_ID
		// extra, which the alarm receiver reads back.
		intent.setPackage( "com.samsung.klmsagent" );
		intent.putExtra( "INSTANCE_ID", instanceID );
		return intent;
	}
	
	/**
	 * @param in_freq input frequncy of Retry Time
	 */
	public static synchronized long getTime( EnumSeries.FailFrequency in_freq ){
		int return_time;
		// Values are in milliseconds: 600000 for ten minutes, 1800000 for half an hour and 3600000
		// for one hour. Any other frequency also yields one hour.
		switch( in_freq ){
		case TEN_MINUTE:
			return_time = 600000;
			break;
		case HALF_HOUR:
			return_time = 1800000;
			break;
		case ONE_HOUR:
			return_time = 3600000;
			break;
		default:
			return_time = 3600000;
			break;	
		}
		KLMSLogger.i( "ModuleBase.getTime(). Get Frequency Time.\t VALUE : " + return_time + "sec" );
		return return_time;	
	}
	
	/**
	 * Parse String for status
	 * @param status String for status
	 * @return Available EnumSeries.ResponseStatusVaule value
	 */
	protected static synchronized EnumSeries.ResponseStatusVaule getResponseStatusVaule( String status ){
		KLMSLogger.i( "ModuleBase.getResponseStatusVaule( status:" + status + " )" );	
		EnumSeries.ResponseStatusVaule statusValue = EnumSeries.ResponseStatus.getStatus( status );
		// A status the lookup does not recognize becomes FAIL, so callers never receive null.
		if( statusValue == null ){
			statusValue = EnumSeries.ResponseStatusVaule.FAIL;
		}
	    return statusValue;
	}
	
	
	/**
	 * Set alarm for sending retry intent.
	 * @param licenseBean object for containing data
	 * @param delayedTime delay before the retry intent is sent
	 */
	protected static synchronized void SendRetryAlarm( LicenseBean licenseBean, long delayedTime ){
		KLMSLogger.i( "ModuleBase.SendRetryIntent( container:" + licenseBean + ", what:" + licenseBean.getStates( ) + 
				", delayedTime:" + delayedTime + " )" );
		AlarmManager am = ( AlarmManager ) KLMSContextManager.getContext( ).getSystemService( "alarm" );
		String intentAction = "com.sec.esdk.elm.alarm.RetryIntent";
		Intent intent = new Intent( intentAction );
		// The state ordinal and the bean itself ride in the intent. ELMprocess.ReceiveRetryIntent
		// reads the bean back and re-dispatches its state.
		intent.putExtra( "HANDLE_TYPE", licenseBean.getStates( ).ordinal( ) );
		intent.putExtra( "CONTAINER_OBJECT", licenseBean );
		intent.setPackage( "com.samsung.klmsagent" );	
		// Request code 0 and a fixed action mean all retries share one PendingIntent. Scheduling a
		// new retry therefore replaces the pending one, extras included.
		PendingIntent sender = PendingIntent.getBroadcast( KLMSContextManager.getContext( ), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
		am.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis( ) + delayedTime, sender );
	}
	
	

	/**
	 * Msg Handler send
	 * @param container object for containing data
	 * @param what to designate Process loop
	 */
	protected static synchronized void SendMessageHandler( LicenseBean container, int what ){
		KLMSLogger.i( "ModuleBase.SendMessageHandler( container:" + container + ", what:" + what + " )" );
	    Message msg = LicenseEngine.getInstance( ).getObtainMessage( what );
	    msg.obj = container;
	    LicenseEngine.getInstance( ).SendMessageHandler( msg );
	}
	
	

	protected static synchronized boolean checkConnectURL( String URL, LicenseBean licenseBean ) {
		KLMSLogger.v( "ModuleBase(): checkConnectURL() : " + URL );
		boolean result = false;
		if ( URL != null ) {
			result = true;
		}
		else {
			// Without a URL, a lookup message for the bean's process kind is queued and false is
			// returned. Container, KLM and ELM go to GSLB_CALL and attribution goes to
			// GSLB_B2C_CALL; any other kind is only logged.
			switch ( licenseBean.getStates( ).convertProcess( licenseBean.getStates( ) ) ) {
			case CONTAINER:
			case KLM:
				SendMessageHandler( licenseBean, ProcessStates.GSLB_CALL.ordinal( ) );
				break;
			case ELM:
				SendMessageHandler( licenseBean, ProcessStates.GSLB_CALL.ordinal( ) );
				break;
			case ATTRIBUTION:
				SendMessageHandler( licenseBean, ProcessStates.GSLB_B2C_CALL.ordinal( ) );
				break;
			default:
				KLMSLogger.e( "ModuleBase.checkConnectURL >> Not found States Case" );
				break;
			}
		}
		return result;
	}


	protected static synchronized void startAsyncTask( LMAsyncTask LAT, String type ) {
		KLMSLogger.d( "ModuleBase(): startAsyncTask type : " + type );
		// From Honeycomb on, execute runs tasks one at a time on a serial executor, so the thread
		// pool is named explicitly to let tasks run in parallel.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			LAT.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, type );
		}else {
			LAT.execute( type );
		}
	}
}
