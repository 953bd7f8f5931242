/*
 * One shared instance records the profile most recently applied and, when a tunnel is running,
 * tells LocalVpnService, whose shaper then starts its pass/loss cycle again.
 */
package com.tencent.qnet.net;

import com.tencent.qnet.core.LocalVpnService;

/**
 * Keeps the profile just applied to NetworkConfig and hands it on to the running engine.
 */
public class NetConfigChange {

    public static final NetConfigChange Instance = new NetConfigChange();

    private NetProfile m_currentProfile;

    public void setCurrentProfile(NetProfile profile) {
        m_currentProfile = profile;
        LocalVpnService service = LocalVpnService.Instance;
        // Instance is null whenever no tunnel runs; then the profile is only stored.
        if (service != null) {
            service.onProfileChanged(profile);
        }
    }
}
