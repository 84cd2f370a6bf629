package com.callalin.core.android;

import android.app.Application;

/**
 * The SDK's Application, named in the manifest: it hands itself to NXPApplicationManager and
 * tells the lifecycle callbacks, and runs the registered finalizers when it is torn down.
 */
public class NXPApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NXPApplicationManager.getInstance().setApplication(this);
        NXPApplicationLifeCycleManager.getInstance().onCreateApplication(this);
    }

    @Override
    public void onTerminate() {
        NXPApplicationLifeCycleManager.getInstance().onTerminateApplication();
        super.onTerminate();
    }
}
