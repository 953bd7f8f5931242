/*
 * One shared instance reads the default SharedPreferences through QnetApplication's context on
 * every call, so it always sees the stored value. It needs QnetApplication.onCreate to have run
 * first. Setters store with commit, which writes synchronously before returning.
 */
package com.tencent.qnet.global;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tencent.qnet.R;

/**
 * The app's settings, kept in its default preferences so they survive a restart. SettingsActivity
 * edits the same keys.
 */
public class GlobalSettings {

    public static final String LOG_TAG = "WeakNet";

    /**
     * Preference keys; SettingsActivity must use the same strings.
     */
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_LAST_LOGIN_DATE = "last_login_date";
    public static final String KEY_FW_CTRL = "fw_ctrl";
    public static final String KEY_FW_INFO = "fw_info";
    public static final String KEY_DUMP_PCAP = "dump_pcap";
    public static final String KEY_SERVER_ADDRESS = "server_address";

    private static final GlobalSettings s_instance = new GlobalSettings();

    /** This app's versionName, filled by MainActivity. */
    public String appVersion = "";

    public static GlobalSettings getInstance() {
        return s_instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(QnetApplication.getContext());
    }

    /** The signed-in user; "" when nobody is signed in. */
    public String getUserName() {
        return prefs().getString(KEY_USER_NAME, "");
    }

    public void setUserName(String name) {
        prefs().edit().putString(KEY_USER_NAME, name).commit();
    }

    /** The day (yyyy-MM-dd) of the last login the server took; "" when never. */
    public String getLastLoginDate() {
        return prefs().getString(KEY_LAST_LOGIN_DATE, "");
    }

    public void setLastLoginDate(String date) {
        prefs().edit().putString(KEY_LAST_LOGIN_DATE, date).commit();
    }

    public boolean showFWCtrl() {
        // true when the key has never been set.
        return prefs().getBoolean(KEY_FW_CTRL, true);
    }

    public boolean showFWInfo() {
        return prefs().getBoolean(KEY_FW_INFO, true);
    }

    /**
     * false when the key has never been set.
     */
    public boolean dumpPcap() {
        return prefs().getBoolean(KEY_DUMP_PCAP, false);
    }

    /** The app server's "host:port". */
    public String getServerAddress() {
        // Falls back to the server_address_default string resource when the key is unset.
        return prefs().getString(KEY_SERVER_ADDRESS,
                QnetApplication.getContext().getString(R.string.server_address_default));
    }
}
