/*
 * Shows the preference screen defined in res/xml/settings; the PreferenceActivity base saves each
 * change itself.
 */
package com.tencent.qnet.ui.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tencent.qnet.R;

/**
 * The float windows' switches, the pcap dump and the server address, written to the keys that
 * GlobalSettings reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference writes its own key as it changes, so nothing more is done here.
        addPreferencesFromResource(R.xml.settings);
    }
}
