/*
 * Keeps a static reference to the Application object, set in both the constructor and onCreate, so
 * any code can reach it through getInstance().
 */
package com.samsung.klmsagent.common;

import android.app.Application;

public class KLMSApplication extends Application {
    public static KLMSApplication instance;

    public KLMSApplication() {
        instance = this;
    }

    public static KLMSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
