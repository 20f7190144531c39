/*
 * Shows a license-agreement screen and records the user's answer. The agree button is enabled only
 * while the check box row is toggled on. Agreeing stores acceptance and then either reports a
 * network error or starts the server address lookup. Disagreeing stores refusal and reports a
 * failure for the package named in the launching intent's extras. The check state and scroll
 * position survive recreation through the saved instance bundle, and leaving toward a home app
 * without pressing a button counts as disagreeing.
 */
package com.samsung.klmsagent.useragreement;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.samsung.klmsagent.R;
import com.samsung.klmsagent.context.KLMSContextManager;
import com.samsung.klmsagent.context.State;
import com.samsung.klmsagent.http.KLMSGSLBManager;
import com.samsung.klmsagent.services.i.KLMSValidator;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSSystemProperties;
import com.samsung.klmsagent.util.KLMSUtility;

import java.util.Iterator;
import java.util.List;

public class ConfirmDialog extends Activity {

    private final static String TAG = "ConfirmDialog(): ";

    /**
     * Mirrors the check box and decides whether the agree button is enabled; it is flipped by
     * mCheckBoxListener and brought back by onRestoreInstanceState.
     */
    private boolean check_confirm = false;//Check Box is enabled or disabled
    private LinearLayout tr_agree = null;
    private TextView tv_agreeView = null;
    private TextView eula_title = null;
    private Bundle extras = null;
    private ScrollView mScrollView = null;
    /**
     * sViewX and sViewY hold the saved scroll offsets until the posted Runnable applies them.
     */
    private int sViewX;
    private int sViewY;
    /**
     * Becomes true as soon as either button is clicked, so that onStop no longer treats leaving
     * the screen as an implicit refusal.
     */
    private boolean IsUserSeleteButton = false;
    private Button confirm = null;
    private Button cancel  = null;
    private CheckBox chkagree = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KLMSLogger.u(TAG + "onCreate()");
        setContentView(R.layout.userconfirmpopup);
        this.mScrollView = (ScrollView)findViewById(R.id.scrollView1);

        // The bundle is expected to hold "packageName", which both the refusal and the no-network
        // paths report; the server lookup receives the whole bundle.
        extras = getIntent().getExtras();

        confirm = (Button) findViewById(R.id.eula_bottom_confirm_agree);
        confirm.setOnClickListener(mAgreeBtnListener);

        cancel  = (Button) findViewById(R.id.eula_bottom_confirm_disagree);
        cancel.setOnClickListener(mDisagreeBtnListener);

        tv_agreeView = (TextView)findViewById(R.id.textview_agree1);
        this.eula_title = (TextView) findViewById(R.id.eula_title);

        // The title and body strings come from the country code system property, compared ignoring
        // case; a null or any other value falls through to the default strings.
        String country = KLMSSystemProperties.get(KLMSContextManager.getContext(), "ro.csc.country_code");

        //If country code is KOREA, give a different string.
        if (country != null && country.equalsIgnoreCase("Korea")) {
            eula_title.setText(R.string.eula_title_kr);
            tv_agreeView.setText(R.string.eula_comment_kr);
        }
        else {
            eula_title.setText(R.string.eula_title);
            tv_agreeView.setText(R.string.eula_comment);
        }

        // LinkMovementMethod makes links inside the agreement text respond to taps.
        tv_agreeView.setMovementMethod(LinkMovementMethod.getInstance());

        chkagree = (CheckBox)findViewById(R.id.checkBox1);

        tr_agree = (LinearLayout)findViewById(R.id.eula_bottom_check);
        // The row and the box share one listener, so a tap on either one toggles the same flag
        // once.
        tr_agree.setOnClickListener(mCheckBoxListener);
        chkagree.setOnClickListener(mCheckBoxListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offsets and the check flag are stored so that a recreated activity can
        // restore both the view and the button state.
        outState.putInt("sViewX", mScrollView.getScrollX());
        outState.putInt("sViewY", mScrollView.getScrollY());
        outState.putBoolean("check_confirm",check_confirm);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        KLMSLogger.u(TAG + "onRestoreInstanceState()");
        sViewX = savedInstanceState.getInt("sViewX");
        sViewY = savedInstanceState.getInt("sViewY");
        check_confirm = savedInstanceState.getBoolean("check_confirm");
        // Rebuilds the box, the button enablement and the colour from the saved flag, using the
        // same two colours as the toggle listener.
        chkagree.setChecked(check_confirm);
        confirm.setEnabled(check_confirm);
        if (check_confirm) {
            confirm.setTextColor(Color.parseColor("#0094b0"));
        }
        else
        {
           confirm.setTextColor(Color.parseColor("#B3E0DC"));
        }
        // post queues the scroll until after the view has been laid out, so the restored offsets
        // apply to content that has already been measured.
        mScrollView.post(new Runnable() {
            public void run() {
                mScrollView.scrollTo(sViewX, sViewY);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back key is treated as a refusal.
        disagree();
        finish();
    }

    @Override
    protected void onStop() {
        // Runs only when no button was pressed, which is the case where the screen is being left
        // some other way.
        if (IsUserSeleteButton == false) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
            PackageManager pm = getPackageManager();
    
            // Asks for just the most recent task; the loop leaves TopActivity as that task's base
            // package, or empty when the list is empty.
            List<RunningTaskInfo> runningList = am.getRunningTasks(1);  // Latest visited task
            Iterator<RunningTaskInfo> runningListInter = runningList.iterator(); 
            String TopActivity = "";
    
            while (runningListInter.hasNext()) {
                RunningTaskInfo runningInfo = runningListInter.next();
                TopActivity = runningInfo.baseActivity.getPackageName();
            } 
    
            // Lists every activity that answers the home intent; if the top package matches any of
            // them, the user went home, so the agreement is refused and the screen closes, while
            // an empty TopActivity matches none.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homeApps = pm.queryIntentActivities(homeIntent, PackageManager.GET_ACTIVITIES);
            
            for (int i=0; i < homeApps.size(); i++) {
                ResolveInfo temp = homeApps.get(i);
                
                if (TopActivity.equals(temp.activityInfo.packageName)) {
                    disagree();
                    finish();
                    break;
                }
            }
        }
        super.onStop();
    }

    private View.OnClickListener mCheckBoxListener = new View.OnClickListener() {
        public void onClick(View v) {
            KLMSLogger.u(TAG + "CheckBox.onClick()" + check_confirm);
            // The flag is toggled instead of read from the box because a tap on the row does not
            // change the box itself; setChecked then keeps the box in line.
            check_confirm = !check_confirm;
            chkagree.setChecked(check_confirm);
            confirm.setEnabled(check_confirm);
            if (check_confirm) {
                confirm.setTextColor(Color.parseColor("#0094b0"));
            }
            else
            {
               confirm.setTextColor(Color.parseColor("#B3E0DC"));
            }
        }
    };

    private void disagree() {
        KLMSLogger.u(TAG + "disagree()");
        // Stores the refusal first, then reports it through processError with the package name
        // taken from the intent extras.
        KLMSSharedPreferences.getInstance().setEula(false);
        KLMSValidator.processError(500, 7777, 900, 800, "fail", extras.getString("packageName"));
        finish();
    }

    private View.OnClickListener mDisagreeBtnListener = new View.OnClickListener() {
        public void onClick(View v) {
            KLMSLogger.u(TAG + "Disagree.onClick()");
            IsUserSeleteButton = true;
            disagree();
            finish();
        }
    };

    private View.OnClickListener mAgreeBtnListener = new View.OnClickListener() {
        public void onClick(View v) {    
            KLMSLogger.u(TAG + "Agree.onClick()");
            IsUserSeleteButton = true;
            // Acceptance is stored before the network check, so it stays recorded even when the
            // no-network branch runs.
            KLMSSharedPreferences.getInstance().setEula(true);

            // With no network, the code reports an error for the package and runs the general
            // action of a State built with code 9999 instead of contacting the server.
            if (!KLMSUtility.isNetworkAvailable(KLMSContextManager.getContext())) {
                KLMSLogger.u(TAG + "Network not available before enroll device");

                KLMSValidator.processError(200, 9999, 900, 800, "fail",
                        extras.getString("packageName"));
                State state = new State(9999);
                state.takeActionGeneral();

                finish();
            } else {
                try {
                    // The wait flag is raised before the address lookup starts; the finally block
                    // closes the screen even if setKLMSServerAddr throws.
                    KLMSSharedPreferences.getInstance().setWaitForGslbResponse(true);
                    KLMSGSLBManager.setKLMSServerAddr(extras, "b2b");
                } catch (Exception e) {
                    KLMSLogger.e(TAG + "agree.onClick() has Exception : " + e);
                } finally {
                    finish();
                }
            }
        }
    };
}
