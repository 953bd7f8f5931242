/*
 * Keeps one shared instance, made when the class loads and returned by Instnace. Its fields are
 * volatile, so a value written on one thread is seen by the next read on any other thread.
 */
package com.tencent.qnet.net;

/**
 * The shaping values in force, one public int field per NetProfile parameter name. MainActivity
 * sets them from the selected profile; LocalVpnService reads them for every packet, so a profile
 * switched while the test runs applies at once.
 */
public class NetworkConfig {

    private static final NetworkConfig s_instance = new NetworkConfig();

    public volatile int OutDelay;
    public volatile int InDelay;
    public volatile int OutDelayBias;
    public volatile int InDelayBias;
    public volatile int OutRate;
    public volatile int InRate;
    public volatile int OutBandwidth;
    public volatile int InBandwidth;
    public volatile int OutPass;
    public volatile int OutLoss;
    public volatile int InPass;
    public volatile int InLoss;
    public volatile int Protocol;

    public static NetworkConfig Instnace() {
        return s_instance;
    }

    /**
     * The delay in ms of one direction: network to app when isIn, else app to network.
     */
    public int getDelay(boolean isIn) {
        // Each field is read on its own. For example, getDelay(true) gives InDelay even while
        // OutDelay is being changed.
        return isIn ? InDelay : OutDelay;
    }
}
