/*
 * Pairs a NetProfile with its list row. The profile is fixed at construction; the view is set
 * later.
 */
package com.tencent.qnet.ui.profile;

import android.view.View;

import com.tencent.qnet.net.NetProfile;

/**
 * A row of the profile list: the profile and the row view built for it.
 */
public class NetProfileItem {

    private final NetProfile m_profile;
    /**
     * Null until the list adapter builds the row and calls setView.
     */
    private View m_view;

    public NetProfileItem(NetProfile profile) {
        m_profile = profile;
    }

    public NetProfile getProfile() {
        return m_profile;
    }

    public View getView() {
        return m_view;
    }

    public void setView(View view) {
        m_view = view;
    }
}
