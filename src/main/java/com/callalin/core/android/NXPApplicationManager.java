/*
 * Holds the Application that NXPApplication.onCreate hands over; getApplicationContext throws
 * NullPointerException until then.
 */
package com.callalin.core.android;

import android.app.Application;
import android.content.Context;

public class NXPApplicationManager {
    private static final NXPApplicationManager instance = new NXPApplicationManager();

    private Application application;

    public static NXPApplicationManager getInstance() {
        return instance;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }
}
