/*
 * Handles container events for the B2C key source. A creation intent with a non-zero container_id
 * is registered with the server through the container handler, but only while the network is up.
 * In that case doGSLBB2CJob runs first, the id is saved to shared preferences, and a ContainerData
 * holding the id and the current time is sent after an 800 ms pause. A removal intent passes the
 * id to the same handler's onDestroy, and the other callbacks only write a debug log.
 */
package com.samsung.klmsagent.b2c.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.klmsagent.bean.ContainerData;
import com.samsung.klmsagent.bean.DeviceData;
import com.samsung.klmsagent.security.KLMSecureDetailsLoader;
import com.samsung.klmsagent.services.KLMSServices;
import com.samsung.klmsagent.services.States;
import com.samsung.klmsagent.services.i.NetworkChangeOperations;
import com.samsung.klmsagent.util.KLMSConstant;
import com.samsung.klmsagent.util.KLMSLogger;
import com.samsung.klmsagent.util.KLMSSharedPreferences;
import com.samsung.klmsagent.util.KLMSUtility;

import org.apache.http.MethodNotSupportedException;

/**
 * State Implementation for the KLMS service, used for implementing the KLMS services.
 */
public class StateImpl implements States {
    private static final String TAG = "B2C-StateImpl : ";
    private Context context;
    private KLMSServices<DeviceData> mDeviceHandler;
    /**
     * Receives both the registration request from createContainerListener and the destroy call
     * from containerRemoved.
     */
    private KLMSServices<ContainerData> mContainerHandler;

    
    /**
     * Constructor of the class with instances of the request handlers.
     * @param context Context information
     * @param mDeviceHandler Device Request handler : DeviceData Object
     * @param mContainerHandler Container Request handler : ContainerData Object
     */
    public StateImpl(Context context, KLMSServices<DeviceData> mDeviceHandler, KLMSServices<ContainerData> mContainerHandler) {
        this.context = context;
        this.mDeviceHandler = mDeviceHandler;
        this.mContainerHandler = mContainerHandler;
    }

    /**
     * Loads the License key
     * @return String License Key
     */
    public static String getB2CKey() {
        // Each call decrypts the configuration asset again and returns its B2C_LICENSE_PUB_PD
        // entry, or null if either step fails.
        return KLMSecureDetailsLoader.getB2CLicenseKey();
    }

    @Override
    public void createContainerListener(Intent intent) {
        Bundle bundle = intent.getExtras();
        // getInt yields 0 for a missing key, so an absent id and an explicit 0 are both treated as
        // no container and only logged.
        if (bundle != null && bundle.getInt("container_id") != 0) {
            // With no network the method only logs: the id is not saved and no request is sent.
            if (!KLMSUtility.isNetworkAvailable(context)) {
                KLMSLogger.u("B2C-StateImpl : createContainerListener() : No network");
            } else {
                NetworkChangeOperations.doGSLBB2CJob();
                // The id is saved as its decimal string, e.g. 100 becomes "100", the same form
                // given to ContainerData below.
                KLMSSharedPreferences.getInstance().setB2ContainerId(Integer.toString(bundle.getInt("container_id")));
                try {
                    KLMSLogger.u("B2C-StateImpl : Validating tracker id 1");
                    ContainerData mContainerData = new ContainerData();
                    mContainerData.setContainerID(Integer.toString(bundle.getInt("container_id")));
                    // Epoch milliseconds turned into a string, e.g. 1234567 becomes "1234567".
                    mContainerData.setTimestamp(System.currentTimeMillis() + "");
                    // Blocks the calling thread for 800 ms; if interrupted, the request is skipped
                    // and the exception is only logged.
                    Thread.sleep(800);
                    // Request type and key source both mark this as B2C; a
                    // MethodNotSupportedException from the handler is logged, not rethrown.
                    mContainerHandler.validateRegister(mContainerData, KLMSConstant.KLMSRequestType.CONTAINER_REGISTER_B2C,KLMSConstant.KeySource.B2C);
                } catch (MethodNotSupportedException e) {
                    KLMSLogger.e("MethodNotSupportedException", e);
                } catch (InterruptedException e) {
                    KLMSLogger.e("MethodNotSupportedException", e);
                }
            }
        } else
            KLMSLogger.u("B2C-StateImpl : createContainerListener() : container_id == NULL.");
    }

    @Override
    public void containerRemoved(Intent intent) {
        KLMSLogger.u("B2C-StateImpl : Container Removed in B2C");
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.getInt("container_id") != 0) {
            // Only the non-zero id is passed on; the second argument is always null from this
            // path.
            mContainerHandler.onDestroy(bundle.getInt("container_id"), null);
        } else {
            KLMSLogger.d("container id is null");
        }
    }

    @Override
    public void containerLockUnlock(String intentAction, Intent intent) throws MethodNotSupportedException {
        KLMSLogger.d("containerLockUnlock() Method not implmented");
    }

    @Override
    public void mdmValidateLicenseKey(Intent intent) {
        KLMSLogger.d("mdmValidateLicenseKey() Method not implmented");
    }

    @Override
    public void networkChangeListener() {
        KLMSLogger.d("networkChangeListener() Method not implmented");
    }

    @Override
    public void dateTimeChanged() {
        KLMSLogger.d("dateTimeChanged() Method not implmented");
    }

    @Override
    public void bootCompleteAction() {
        KLMSLogger.d("bootCompleteAction() Method not implmented");
    }

    @Override
    public void checkLicenseKeyStatus() {
        KLMSLogger.d("checkLicenseKeyStatus() Method not implmented");
    }
}
