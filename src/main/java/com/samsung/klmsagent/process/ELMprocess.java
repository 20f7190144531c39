/*
 * Turns incoming activation requests, validation alarms and requests, and retry alarms into beans,
 * then posts them as Messages to the LicenseEngine handler. Activation reads the stored key for a
 * package and unpacks on-premise keys into a server URL plus key. It records the key in
 * LicenseEngine's license map, then either posts the first step directly or shows the EULA dialog.
 * Validation gathers instance details from the SDK and posts an ELM_VALIDATE_REQUEST. Failures go
 * back to the requester through MDMBridge with an ELM error code.
 */
package com.samsung.klmsagent.process;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.app.enterprise.license.LicenseInfo;
import android.app.enterprise.license.RightsObject;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;

import com.samsung.klmsagent.activities.ConfirmDialog;
import com.samsung.klmsagent.bean.LicenseBean;
import com.samsung.klmsagent.bean.ProcessStates;
import com.samsung.klmsagent.bean.elm.ELMActivationBean;
import com.samsung.klmsagent.bean.elm.ELMValidationBean;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.datamanager.EnumSeries;
import com.samsung.klmsagent.module.ModuleBase;
import com.samsung.klmsagent.service.ProtectService;
import com.samsung.klmsagent.util.CallotherLicense;
import com.samsung.klmsagent.util.ErrorMapper;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;
import com.samsung.klmsagent.util.LicenseKeyUtil;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Listening intent message class
 */
public class ELMprocess {
	//Class Tag
	private static final String TAG = "ELMprocess(): ";
    //Singleton Instance
	private static ELMprocess mELMprocess = null;
	
	
	
	/**
	 * getInstance Method
	 * @return ELMprocess singleton instance
	 */
	public static ELMprocess getInstance( ){
		if( mELMprocess == null )
			mELMprocess = new ELMprocess( );
		return mELMprocess;
	}

	
	
	/**
	 * Alarm receiver Method
	 * @param intent result sending data
	 */
	public void ReceiveRetryIntent( Intent intent ){
		KLMSLogger.i( "ELMprocess(): ReceiveRetryIntent().START" );
		LicenseBean licenseBean = null;
		try	{
			// The bean comes from the CONTAINER_OBJECT extra set by ModuleBase.SendRetryAlarm; a
			// missing bean ends the retry quietly.
			licenseBean = (LicenseBean) intent.getParcelableExtra( "CONTAINER_OBJECT" );
			if( licenseBean == null ){
				return;
			}
			// The bean's current state ordinal becomes the message what, so the retry repeats the
			// step recorded in that state.
			int what = licenseBean.getStates( ).ordinal( ); 
			KLMSLogger.i( "ELMprocess(): ReceiveRetryIntent( container:" + licenseBean + ", what:" + what );
			// With S-ELM activated or without the right to call validateTrackKey, the retry is
			// dropped and the protect service is stopped instead.
			if( ModuleBase.isONSELMActivated( ) || !KLMSUtility.checkRightsToCallUrl( "validateTrackKey" ) ){
				KLMSLogger.d( TAG+"ReceiveRetryIntent() : Validation Option FASLE" );
				ProtectService.getInstance( ).stopProtect( );
			}else{
				Message msg = LicenseEngine.getInstance( ).getObtainMessage( what );
				msg.obj = licenseBean;
			    LicenseEngine.getInstance( ).SendMessageHandler( msg );
			}
		}catch( Exception e ){
			KLMSLogger.e( TAG+"ReceiveRetryIntent() has Exception." );
			e.printStackTrace( );
		}finally{
			KLMSLogger.i( TAG+"ReceiveRetryIntent().END" );
		}
	}
	
	
	
	/**
	 * Receive the ELM Activation Intent
	 * @param context the context for the receiver
	 * @param intent the intent received by the receiver
	 */	
	public void listeningToELMLicenseActivationRequest( Context context, Intent intent ){
		KLMSLogger.i(TAG+"listeningToELMLicenseActivationRequest().START");
		String pkgName = null, pkgVersion = null, requestPkgName = null;
		android.app.enterprise.license.Error error = null;
		int errorCode = 0;
		try{
			// Each of the three extras must be non-empty. If getExtras returns null, the
			// NullPointerException lands in the generic catch and reports 3001.
			pkgName = intent.getExtras( ).getString( "edm.intent.extra.license.data.pkgname" );
			if( pkgName == null || pkgName.isEmpty( ) || pkgName.equalsIgnoreCase("") ){
				throw new InvalidParameterException(TAG+"PackageName is NULL");
			}
			pkgVersion = intent.getExtras( ).getString( "edm.intent.extra.license.data.pkgversion" );
			if( pkgVersion == null || pkgVersion.isEmpty( ) || pkgVersion.equalsIgnoreCase("") ){
				throw new InvalidParameterException(TAG+"PackageVersion is NULL");
			}
			requestPkgName = intent.getExtras( ).getString( "edm.intent.extra.license.data.request_pkgname" );
			if( requestPkgName == null || requestPkgName.isEmpty( ) || requestPkgName.equalsIgnoreCase("") ){
				throw new InvalidParameterException(TAG+"Request PackageName is NULL");
			}
			EnterpriseLicenseManager mESDKLicenseManager = EnterpriseLicenseManager.getInstance( KLMSContextManager.getContext( ) );
			// The key is the one the SDK stored for pkgName; when none is stored, the
			// InvalidKeyException catch reports error 3020.
			String licenseKey = mESDKLicenseManager.getELMLicenseKey( pkgName ); 
			if( licenseKey == null ){
				throw new InvalidKeyException(TAG+"LicenseKey is NULL");
			}
			KLMSLogger.d(TAG+"pkgName: "+pkgName+", requestPkgName: "+requestPkgName);
			KLMSLogger.v( TAG+"listeningToELMLicenseActivationRequest( licenseKey )." );
			LicenseKeyUtil licenseKeyGenerator = new LicenseKeyUtil( );
			// An on-premise key packs a server URL together with the real key. The URL is saved as
			// the on-premise GSLB address, and only the unpacked key enters the license map, with
			// type ONS1. A plain key is stored as-is with type PROD.
			if( licenseKeyGenerator.isOnpremiseKey( licenseKey ) ){
				String onpremiseURL = licenseKeyGenerator.getURLFromPackedKey( licenseKey );
				String DecodedLicenseKey = licenseKeyGenerator.getLicenseKeyFromPackedKey( licenseKey );
				if( onpremiseURL != null && DecodedLicenseKey != null ){
					KLMSSharedPreferences.getInstance( ).setELMOnPremiseGSLBUrl( onpremiseURL );
					LicenseEngine.getInstance( ).setLicenseMap( DecodedLicenseKey, pkgName );
					checkEULA( pkgName, pkgVersion, EnumSeries.LicenseKeyType.KEY_TYPE_ONS1.toString( ), requestPkgName );
				}else{
					// Failing to unpack either part counts as an invalid key, error 3020.
					throw new InvalidKeyException(TAG+"Decoded URL/Key is null");
				}
			}else{
				LicenseEngine.getInstance( ).setLicenseMap( licenseKey, pkgName );
				checkEULA( pkgName, pkgVersion, EnumSeries.LicenseKeyType.KEY_TYPE_PROD.toString( ), requestPkgName );
			}
		}catch( InvalidParameterException e ){
			KLMSLogger.e( TAG+"listeningToELMLicenseActivationRequest() has InvalidParameterException." );
			errorCode = 10002;
			error = ErrorMapper.getELMErrorDescription( errorCode );
			MDMBridge.setActivationResult( pkgName, pkgVersion, "fail", null, null, error, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString( ), requestPkgName );						
			e.printStackTrace();
		}catch( InvalidKeyException e ){
			KLMSLogger.e( TAG+"listeningToELMLicenseActivationRequest() has InvalidKeyException." );
			errorCode = 3020;
			error = ErrorMapper.getELMErrorDescription( errorCode );
			MDMBridge.setActivationResult( pkgName, pkgVersion, "fail", null, null, error, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString( ), requestPkgName );						
			e.printStackTrace();
		}catch( Exception e ){
			KLMSLogger.e( TAG+"listeningToELMLicenseActivationRequest() has Exception." );
			// errorCode is still 0 on this path, so it reports 3001. This branch also removes any
			// license map entry already stored for pkgName.
			if( errorCode == 0 )
				errorCode = 3001;
			error = ErrorMapper.getELMErrorDescription( errorCode );
			LicenseEngine.getInstance( ).RemoveLicenseMap( pkgName );
			MDMBridge.setActivationResult( pkgName, pkgVersion, "fail", null, null, error, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString( ), requestPkgName );
			e.printStackTrace( );
		}finally{
			KLMSLogger.i(TAG+"listeningToELMLicenseActivationRequest().END");
		}
	}
	
	
	
	/**
	 * Check EULA for ELM license activation
	 * @param pkgName pre-defined package name
	 * @param pkgVer package version
	 * @param type ELM license type
	 * @param mRequestPkgName result sending package name
	 */	
	private void checkEULA( String pkgName, String pkgVer, String type, String mRequestPkgName ) {
		KLMSLogger.i( TAG+"checkEULA().START" );
		try{
			KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance( );
			// The secure setting reads as 0 when it is absent.
			int eulaForUMC = Settings.Secure.getInt( KLMSContextManager.getContext( ).getContentResolver( ), "klm_eula_shown", 0 );
			KLMSLogger.d( TAG+"checkEULA(): eulaForUMC: " + eulaForUMC + " |isEulaAccepted(): " + preferences.isEulaAccepted( )
							+ " |LicenstType: " + type + " |KLAT: " + preferences.getKnoxStatusFromKLAT( ));
			// Reads back the key the caller placed in the map, so setLicenseMap must run before
			// checkEULA.
			String app_string = LicenseEngine.getInstance( ).getLicenseMap( pkgName );
			// The EULA is skipped when any one of these holds: klm_eula_shown equals 1, the EULA
			// was accepted before, the key type is ONS1, or KLAT reports Knox status. Otherwise
			// the dialog is shown before activation.
			if( (eulaForUMC == 1) || preferences.isEulaAccepted() || (type.equalsIgnoreCase(EnumSeries.LicenseKeyType.KEY_TYPE_ONS1.toString())) || preferences.getKnoxStatusFromKLAT() ){
				KLMSLogger.d( TAG+"checkEULA(): EULA won't be displayed.");
				if( !activeLicenseWithoutEULA( app_string, pkgName, pkgVer, type, mRequestPkgName ) ){
					// A false result from either path becomes an exception, so both share the
					// cleanup below.
					throw new Exception();
				}
			} else {
				KLMSLogger.d( TAG+"checkEULA(): EULA will be displayed.");
				if( !activeLicenseWithEULA( app_string, pkgName, pkgVer, type, mRequestPkgName ) ){
					throw new Exception();
				}
			}
		}catch( Exception e ){
			KLMSLogger.e( TAG+"checkEULA() has Exception." );
			e.printStackTrace( );
			// Errors are handled here: the map entry is dropped and 3001 reported, so the caller's
			// catch blocks never see them.
			LicenseEngine.getInstance( ).RemoveLicenseMap( pkgName );
			android.app.enterprise.license.Error mError = ErrorMapper.getELMErrorDescription( 3001 );
			MDMBridge.setActivationResult( pkgName, pkgVer, "fail", null, null, mError, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString( ), mRequestPkgName );
		}finally{
			KLMSLogger.i( TAG+"checkEULA().END" );
		}
	}
	
	
	
	private boolean activeLicenseWithoutEULA( String app_string, String pkgName, String pkgVer, String type, String mRequestPkgName ){
		KLMSLogger.i(TAG+"activeLicenseWithoutEULA().START");
		boolean result = false;
		// Any null input returns false without posting anything, which checkEULA then reports as
		// 3001.
		if( app_string != null && pkgName != null && pkgVer != null && mRequestPkgName != null ){
			LicenseEngine.getInstance( ); 
			// Activation is posted at the GSLB_CALL step. The bean carries the key, package,
			// version, key type and the package that receives the result.
			Message msg = LicenseEngine.getInstance( ).getObtainMessage( ProcessStates.GSLB_CALL.ordinal( ) );
			ELMActivationBean elmActivationBean = new ELMActivationBean( );
			elmActivationBean.setRequestPackageName( mRequestPkgName );
			elmActivationBean.getRegisterRequestContainer( ).setLicenseKey( app_string );
			elmActivationBean.getRegisterRequestContainer( ).setPakcageName( pkgName );
			elmActivationBean.getRegisterRequestContainer( ).setPakcageVer( pkgVer );
			elmActivationBean.getRegisterRequestContainer( ).setLicenseKeyType( type );
			msg.obj = elmActivationBean;
    		KLMSLogger.v(TAG+"activeLicenseWithoutEULA().msg = "+msg.toString( ));
    		LicenseEngine.getInstance( ).SendMessageHandler( msg );
			result = true;
		}
		return result;
	}
	
	
	
	private boolean activeLicenseWithEULA( String app_string, String pkgName, String pkgVer, String type, String mRequestPkgName ){
		KLMSLogger.i(TAG+"activeLicenseWithEULA().START");
		boolean result = false;
		if( app_string != null && pkgName != null && pkgVer != null && mRequestPkgName != null ){
			// The dialog gets the incoming intent's extra names plus LICENSE_TYPE and TASK "ELM".
			// The license key is not put in the intent; it stays in LicenseEngine's map under
			// pkgName.
			Intent intent = new Intent( KLMSContextManager.getContext( ), ConfirmDialog.class );
			// NEW_TASK is required when starting an activity from a non-activity context.
			// CLEAR_TOP closes any activities above an existing dialog instance in the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra( "edm.intent.extra.license.data.pkgname", pkgName );
			intent.putExtra( "edm.intent.extra.license.data.pkgversion", pkgVer );
			intent.putExtra( "LICENSE_TYPE", type );
			intent.putExtra( "edm.intent.extra.license.data.request_pkgname", mRequestPkgName );
			intent.putExtra( "TASK", "ELM" );
			KLMSContextManager.getContext( ).startActivity( intent );
			result = true;
		}
		return result;
	}

	

	/**
	 * Receive AlarmManager Intent
	 * @param context the context for the receiver
	 * @param intent the intent received by the receiver
	 */	
	public void listeningToAlarm( Context context, Intent intent ) {
		KLMSLogger.i( "listeningToAlarm( context, intent )." );
		if( intent != null ){
			// INSTANCE_ID is the extra that ModuleBase.getIntent attaches to repeating alarms.
			String sInstanceId = intent.getStringExtra( "INSTANCE_ID" );
			RightsObject rightObject = MDMBridge.getRightsObject( sInstanceId );
			// An alarm whose id or rights object is missing stops the protect service instead of
			// validating.
			if( sInstanceId != null && rightObject != null ){
				KLMSLogger.i( "listeningToAlarm(). Validation InstanceId:" + sInstanceId );
				String LicenseType = rightObject.getLicenseType( );
				// INNER_INTENT marks an alarm-driven run, which startValidation refuses under
				// S-ELM or without validateTrackKey rights.
				this.startValidation( sInstanceId, LicenseType, EnumSeries.PushPointOfValidation.INNER_INTENT );
			}else{
				ProtectService.getInstance( ).stopProtect( );
			}
		}
	}
	
	

	/**
	 * Start validation for every license known to the SDK (owner user only)
	 */	
	public void listeningToLicenseValidationRequest( ) {
		KLMSLogger.i(TAG+"listeningToLicenseValidationRequest().START");
		// Only the owner user runs bulk validation; for other users the method does nothing.
		if( UserHandle.OWNER.getIdentifier( ) == UserHandle.myUserId( ) ) {			
			LicenseInfo[] arrayLicenseInfo = MDMBridge.getAllLicenseInfoFromSDK( );
			if( arrayLicenseInfo != null ){
				// Entries lacking an instance id, rights object or license type are skipped with
				// no error report.
				for( int i = 0; i < arrayLicenseInfo.length; i ++ ){
					String sInstanceId = arrayLicenseInfo[i].getInstanceId( );
					if( sInstanceId != null ){
						RightsObject rightObject = MDMBridge.getRightsObject( sInstanceId );
						if( rightObject != null ){
							String LicenseType = rightObject.getLicenseType( );
							if(LicenseType != null) {
								// KLMS_INTENT bypasses the S-ELM and rights gate in
								// startValidation, so these requests are posted whenever their
								// data is complete.
								startValidation( sInstanceId, LicenseType, EnumSeries.PushPointOfValidation.KLMS_INTENT );
							}
						}
					}
				}
			}
			KLMSLogger.i(TAG+"listeningToLicenseValidationRequest().END");
		}
	}
	
	
	
	/**
	 * Send an ELM validation request for the given license instance
	 * @param sInstanceId license instance id
	 * @param LicenseType license key type
	 * @param mPushPoint origin of the validation request
	 */	
	public void startValidation( String sInstanceId, String LicenseType, EnumSeries.PushPointOfValidation mPushPoint ) {
		KLMSLogger.i(TAG+"startValidation().START");
		// Only KLMS_INTENT requests skip this gate. For any other origin, S-ELM activation or
		// missing validateTrackKey rights stops the protect service and nothing is sent.
		if( mPushPoint != EnumSeries.PushPointOfValidation.KLMS_INTENT && ( ModuleBase.isONSELMActivated( ) || !KLMSUtility.checkRightsToCallUrl( "validateTrackKey" ) ) ){
			KLMSLogger.d( TAG+"startValidation() : Validation Option FASLE" );
			ProtectService.getInstance( ).stopProtect( );
		}else{
			try{
				KLMSSharedPreferences preferences = KLMSSharedPreferences.getInstance( );
				boolean isKLMActivated = CallotherLicense.getInstance( ).isKLMActivated( );
				KLMSLogger.d(TAG+"Check KLMS Status: " + isKLMActivated );
				if( preferences != null ){
					// The KLM activation state is copied into preferences on every attempt, before
					// any request is built.
					if ( isKLMActivated )
						preferences.setKLMSStatus( true );
					else
						preferences.setKLMSStatus( false );
				}
				LicenseInfo licenseInfo = MDMBridge.getLicenseInfoFromSDK( sInstanceId );
				Calendar calendar = new GregorianCalendar( );
				// The ID of the default time zone, such as "Europe/Berlin", is sent with the
				// request.
				String strClientTimezone = calendar.getTimeZone( ).getID( );
				// Instance id, package name, package version and license type must all be present.
				// Otherwise the instance is reported as failed with 3001.
				if( licenseInfo != null && licenseInfo.getInstanceId( ) != null && licenseInfo.getPackageName( ) != null 
								&& licenseInfo.getPackageVersion( ) != null && LicenseType != null ){
    				KLMSLogger.i("LicenseEngine.startValidation().:"+licenseInfo.getInstanceId( )+ ","+LicenseType);
					// A non-owner user returns here with nothing posted and no failure reported.
					if( UserHandle.OWNER.getIdentifier( ) != UserHandle.myUserId( ) )
						return ;					
					Message msg = LicenseEngine.getInstance( ).getObtainMessage( ProcessStates.ELM_VALIDATE_REQUEST.ordinal( ) );
					ELMValidationBean validateContainer = new ELMValidationBean( );
					validateContainer.setPushPointOfValidation( mPushPoint );
					validateContainer.getValidateRequestContainer( ).setInstanceId( licenseInfo.getInstanceId( ) );
					validateContainer.getValidateRequestContainer( ).setPackageName( licenseInfo.getPackageName( ) );
					validateContainer.getValidateRequestContainer( ).setPackageVersion( licenseInfo.getPackageVersion( ) );
					validateContainer.getValidateRequestContainer( ).setClientTimezone( strClientTimezone );
					validateContainer.getValidateRequestContainer( ).setLicenseKeyType( LicenseType );
					msg.obj = validateContainer;
				    LicenseEngine.getInstance( ).SendMessageHandler( msg );
				}else{
					int errorCode = 3001;
					android.app.enterprise.license.Error mError = ErrorMapper.getELMErrorDescription( errorCode );
					MDMBridge.processLicenseValidationResult( "fail"
							, sInstanceId, null, null, mError, EnumSeries.LicensePermissionGroup.UNKNOWN_GROUP.toString( ) );
				}
			}catch( NullPointerException e ){
				KLMSLogger.i("LicenseEngine.startValidation(). NullPointException." + e );
				e.printStackTrace( );
			}finally{
				KLMSLogger.i(TAG+"startValidation().END");
			}			
		}
	}
}
