package com.samsung.klmsagent.common;

import android.app.Application;

public class KLMSApplication extends Application {
    public static KLMSApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
