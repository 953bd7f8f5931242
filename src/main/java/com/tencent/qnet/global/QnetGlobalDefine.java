/*
 * Two enums whose ordinals and names travel in Messages between the loading code and the screens,
 * so reordering or renaming the constants changes the codes.
 */
package com.tencent.qnet.global;

/**
 * Codes shared between the loaders and the screens.
 */
public class QnetGlobalDefine {

    /** What a Message to MainActivity.m_profile_sync_handler carries in arg1, as an ordinal. */
    public enum QnetMessageType {
        MS_NET_PROPOSAL_LOADED,
        MS_NET_PROPOSAL_LOAD_FAILED
    }

    /** How a request to the app server failed; its name is the Message's obj. */
    public enum QNET_HTTP_RESP_TYPE {
        HTTP_RESP_TIMEOUT,
        HTTP_RESP_ERROR,
        HTTP_RESP_UNDEFINED
    }
}
