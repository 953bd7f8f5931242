/*
 * Stores the application Context in a static field as soon as the process creates the Application,
 * and tells whether the build is debuggable.
 */
package com.tencent.qnet.global;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The application: gives the rest of the code a Context without one of its own.
 */
public class QnetApplication extends Application {

    /**
     * null until onCreate runs; GlobalSettings reads it on every call.
     */
    private static Context s_context;

    @Override
    public void onCreate() {
        super.onCreate();
        s_context = getApplicationContext();
    }

    public static Context getContext() {
        return s_context;
    }

    /**
     * False for a debuggable build; MainActivity then marks its title as a test build.
     */
    public boolean ReleaseMode() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
