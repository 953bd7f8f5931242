/*
 * Restores the saved package in the constructor by looking it up in the package manager, and
 * writes a new choice to preferences in setProxyApp, so getProxyApp gives the same app after a
 * restart.
 */
package com.tencent.qnet.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app under test ("proxy app"), kept by package name in the app's preferences so that the
 * choice survives a restart. The constructor publishes the instance through Instance.
 */
public class AppProxyManager {

    private static final String PREFS_NAME = "proxy_app";
    private static final String KEY_PACKAGE = "package";

    public static AppProxyManager Instance;

    private final Context m_context;
    private AppInfo m_proxyApp;

    public AppProxyManager(Context context) {
        // The application context is kept instead of the caller's, so no activity is held by this
        // long-lived object.
        m_context = context.getApplicationContext();
        // Set before the lookup; the most recently constructed manager is the one Instance
        // returns.
        Instance = this;

        // Null means nothing has ever been chosen.
        String pkg = prefs().getString(KEY_PACKAGE, null);
        if (pkg != null) {
            try {
                PackageManager pm = m_context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                // The restored entry has its label from the package manager and no icon.
                m_proxyApp = new AppInfo(pm.getApplicationLabel(info).toString(), null, pkg);
            } catch (PackageManager.NameNotFoundException e) {
                // The app was removed: nothing is chosen.
            }
        }
    }

    /** The chosen app; null until one is chosen. */
    public AppInfo getProxyApp() {
        return m_proxyApp;
    }

    public void setProxyApp(AppInfo app) {
        m_proxyApp = app;
        // commit writes synchronously, so the choice is on disk before setProxyApp returns.
        prefs().edit().putString(KEY_PACKAGE, app.getPkgName()).commit();
    }

    private SharedPreferences prefs() {
        return m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
