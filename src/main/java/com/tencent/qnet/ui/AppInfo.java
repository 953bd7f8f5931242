/*
 * A holder for one app's label, icon and package name, each set once in the constructor and only
 * read afterwards.
 */
package com.tencent.qnet.ui;

import android.graphics.drawable.Drawable;

/**
 * An installed app that can be tested: its label, icon (null when not loaded) and package.
 */
public class AppInfo {

    private final String m_label;
    private final Drawable m_icon;
    private final String m_pkgName;

    public AppInfo(String label, Drawable icon, String pkgName) {
        m_label = label;
        // May be null: AppProxyManager builds an AppInfo with no icon when it restores the choice
        // from preferences.
        m_icon = icon;
        m_pkgName = pkgName;
    }

    public String getAppLabel() {
        return m_label;
    }

    public Drawable getAppIcon() {
        return m_icon;
    }

    public String getPkgName() {
        return m_pkgName;
    }
}
