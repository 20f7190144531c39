/*
 * Presents a dialog that lists the packages saved in the notification app list by their app
 * labels, between a header and a footer text. Dismissing, cancelling or pressing OK all call
 * onFinish, which closes the activity, so the activity exists only to host the dialog.
 */
package com.samsung.klmsagent.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;

import java.util.List;

public class TransparentActivity extends Activity{

	private static final String TAG = "TransparentActivity(): ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transparent_activity);

		// Stores this activity as the shared context that makeMessage and
		// convertFromPkgNameToAppName read.
		KLMSContextManager.setContext(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.license_dialog_title));
		builder.setMessage(makeMessage());
		builder.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface arg0) {
				onFinish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				onFinish();
			}
		});
		builder.setPositiveButton(this.getResources().getString(R.string.license_dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				onFinish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Joins header, body and footer with newlines; with no saved packages the body is the
	 * empty-list text, otherwise it has one bullet line per package name longer than one
	 * character, so ["com.example.app", "x"] gives a single line for the first entry.
	 */
	public String makeMessage(){
		String message_header;
		String message_body;
		String message_footer;

		message_header = this.getResources().getString(R.string.license_dialog_content_header);
		message_body = "\n" + this.getResources().getString(R.string.license_dialog_content_empty)+ "\n";
		List<String> pkgList = KLMSSharedPreferences.getInstance().getNotificationAppList();
		if(pkgList != null && pkgList.size() != 0){
			// change the empty body to app name.
			message_body = "\n";
			for(int i=0;i<pkgList.size();i++){
				if(pkgList.get(i).length()>1){
					// The bullet string resource goes through Html.fromHtml and is appended as
					// plain text, so any HTML entities in it become characters.
					message_body += Html.fromHtml(KLMSContextManager.getContext().getString(R.string.bullet_point)) + convertFromPkgNameToAppName(pkgList.get(i)) + "\n";
				}
			}
		}
		message_footer = this.getResources().getString(R.string.license_dialog_content_footer);
		return message_header+"\n" + message_body + "\n" + message_footer;
	}

	/**
	 * Looks up the app label for a package; if the lookup throws, for example for a package that
	 * is not installed, the package name itself is returned, and a null info gives null.
	 */
	public String convertFromPkgNameToAppName(String pkgName){
		String appName;
		try{
			PackageManager pkgManager = KLMSContextManager.getContext().getPackageManager();
			ApplicationInfo pkgInfo = pkgManager.getApplicationInfo(pkgName,0);
			appName = null;
			if(pkgInfo!= null){
				appName = (String) pkgManager.getApplicationLabel(pkgInfo);
			}
			KLMSLogger.d(TAG + "convertFromPkgNameToAppName: " + pkgName + " >> " + appName);
			pkgName = appName;
		}catch(Exception e){
			KLMSLogger.e(TAG + "convertFromPkgNameToAppName has Exception. >> " + pkgName);
			e.printStackTrace();
		}
		return pkgName;
	}

	/**
	 * Single exit point for all three dialog callbacks.
	 */
	public void onFinish(){
		this.finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onStop(){
		super.onStop();
		KLMSLogger.d(TAG + "on stop called in : "+this.getLocalClassName());
	}
}
