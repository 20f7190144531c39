/*
 * Keeps an Android service in the foreground and holds its live instance in a static field.
 * onStartCommand stores the instance and enters the foreground, stopProtect stops the service
 * through that instance, and onDestroy clears the field.
 */
package com.samsung.klmsagent.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;

public class KLMprotectservice extends Service{
	
	/**
	 * Set by onStartCommand or getInstance and cleared by onDestroy; stopProtect does nothing
	 * while it is null.
	 */
	private static KLMprotectservice protect = null;
	
	public static KLMprotectservice getInstance(){
		if( protect == null )
			protect = new KLMprotectservice();
		return protect;
	}	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	 // A null intent leaves the value at START_STICKY_COMPATIBILITY and skips the
    	 // foreground setup.
    	 int retVal = Service.START_STICKY_COMPATIBILITY;
    	 if(intent !=null){	 
    		 protect = this;
    		 startForeground(0, new Notification());
    		 KLMSLogger.u("KLM service startforeground");
    		 // Cancels notification id 0, the same id just passed to startForeground.
    		 NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		 mNotificationManager.cancel(0);
    		 retVal = super.onStartCommand(intent, flags, startId);
        }
		return retVal;
    }
    
    public void stopProtect(){
    	try{
			if( protect != null ){
				// stopForeground acts on this object, while stopService is sent through the stored
				// instance; any exception from either call is only logged.
				stopForeground(true);
				protect.stopService(new Intent(KLMSContextManager.getContext(), KLMprotectservice.class));
			}
		}catch(Exception e){
			KLMSLogger.e("protect service check null");
		}
		
	}
    
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients can only start this service, never bind to it.
		return null;
	}
	
	@Override
	public void onDestroy(){
		KLMSLogger.u("KLM service stopforeground");
		// Clearing the field lets the next onStartCommand store a fresh instance and turns a later
		// stopProtect into a no-op.
		protect = null;
		super.onDestroy();
		
	}
}
