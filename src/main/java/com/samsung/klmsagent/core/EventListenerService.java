/*
 * Runs as a started service that cannot be bound and turns incoming intent actions into numbered
 * messages for an EventMessageHandler on a background HandlerThread. onCreate builds the thread,
 * the handler and an IdleCheckHandler attached to the same looper's queue. onStartCommand picks a
 * code from the action and posts the intent's extras. onDestroy drops pending idleServiceChecker
 * posts, detaches the idle handler and quits the looper. The platform runs onCreate before
 * onStartCommand, so handler is set by the time sendMessage uses it.
 */
package com.samsung.klmsagent.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import idle.IdleServiceChecker;

import eventhandlers.IdleCheckHandler;
import eventhandlers.EventMessageHandler;

public class EventListenerService extends Service {
    private static final String TAG = "ENTM:EventListenerService";

    public IdleCheckHandler idleCallback;
    public EventMessageHandler handler;
    /**
     * Base for the message codes in onStartCommand, which are DEFAULT_CODE plus an offset; for
     * example KLM_DEACTIVATION is 0 + 1 = 1, while codes 8, 9 and 13 are written as plain numbers.
     */
    public static final int DEFAULT_CODE = 0;
    public Looper workerLooper;

    /**
     * Any callbacks of this object still posted on handler are cancelled in onDestroy.
     */
    public final IdleServiceChecker idleServiceChecker = new IdleServiceChecker(this, 3);

    /**
     * Takes a pooled Message from handler, so that handler is its target, then sets the code and
     * Bundle and queues it for the worker thread. The call returns at once without waiting for the
     * message to be handled.
     */
    public void sendMessage(int i, Bundle data) {
        Log.d(TAG, "sendMessage - " + i);
        Message obtainMessage = handler.obtainMessage();
        obtainMessage.what = i;
        obtainMessage.setData(data);
        handler.sendMessage(obtainMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        // Background priority keeps event handling off the main thread, on which onStartCommand
        // runs.
        HandlerThread thread = new HandlerThread("LicenseAgentServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // getLooper blocks until the started thread has prepared its looper, so thread.start()
        // must come first.
        workerLooper = thread.getLooper();
        handler = new EventMessageHandler(this, workerLooper);
        idleCallback = new IdleCheckHandler(this);
        // The idle handler is called each time the worker queue runs out of due messages.
        workerLooper.getQueue().addIdleHandler(idleCallback);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Pending idleServiceChecker runs are removed and the idle handler detached before
        // quitSafely, which lets messages already due finish but discards later delayed ones.
        handler.removeCallbacks(idleServiceChecker);
        Looper looper = workerLooper;
        looper.getQueue().removeIdleHandler(idleCallback);
        looper.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // A START_STICKY restart can deliver a null intent; it is logged and ignored while the
        // service keeps its sticky mode.
        if (intent == null) {
            Log.e(TAG, "intent is null");
            return START_STICKY;
        }

        Bundle extras = intent.getExtras();

        // An empty Bundle replaces missing extras, so the handler always receives data.
        if (extras == null) {
            extras = new Bundle();
        }

        // The alarm and direct validation actions share codes: ELM to 4 and KLM to 2. Unknown
        // actions are logged and nothing is posted, yet the service stays sticky.
        switch (intent.getAction()) {
            case "com.samsung.android.knox.klmsagent.intent.action.LICENSE_VALIDATION_INTERNAL":
                sendMessage(DEFAULT_CODE + 5, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.DEVICE_OR_PROFILE_OWNER_REMOVED":
                sendMessage(9, extras);
                    break;
            case "com.samsung.android.knox.klmsagent.intent.action.KLM_ACTIVATION":
                sendMessage(DEFAULT_CODE, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.PACKAGE_REMOVED":
                sendMessage(8, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.DEVICE_TIME_CHANGED":
                sendMessage(13, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_ELM":
                sendMessage(DEFAULT_CODE + 7, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.GSLB_CALL_FOR_KLM":
                sendMessage(DEFAULT_CODE + 6, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.CONTAINER_LICENSE_CHECK":
                sendMessage(DEFAULT_CODE + 10, extras);
                break;
            case "com.samsung.android.knox.intent.action.ELM_VALIDATION_ALARM":
            case "com.samsung.android.knox.klmsagent.intent.action.ELM_VALIDATION":
                sendMessage(DEFAULT_CODE + 4, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.DEVICE_REBOOT_UNLOCKED":
                sendMessage(DEFAULT_CODE + 11, extras);
                break;
            case "com.samsung.android.knox.intent.action.KLM_VALIDATION_ALARM":
            case "com.samsung.android.knox.klmsagent.intent.action.KLM_VALIDATION":
                sendMessage(DEFAULT_CODE + 2, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.ELM_ACTIVATION":
                sendMessage(DEFAULT_CODE + 3, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.KLM_DEACTIVATION":
                sendMessage(DEFAULT_CODE + 1, extras);
                break;
            case "com.samsung.android.knox.klmsagent.intent.action.DEVICE_LOCKED_REBOOT_UNLOCKED":
                sendMessage(DEFAULT_CODE + 12, extras);
                break;
            default:
                Log.e(TAG, "Unknown action received");
        }
        return START_STICKY;
    }
}
