/*
 * Stores one protocol text for a parameter; the row shows the text as it is.
 */
package com.tencent.qnet.ui.profile;

/**
 * A parameter chosen from the texts of arr_protocols.
 */
public class NetEditProtocolItem extends NetEditBaseItem {

    private String m_value;

    public NetEditProtocolItem(String name, String value) {
        super(name);
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }

    public void setItemValue(String value) {
        m_value = value;
    }

    @Override
    public boolean isTypeProtocol() {
        return true;
    }

    @Override
    public String toString() {
        // Returns the stored text unchanged, which is null when the item was built with a null
        // value.
        return m_value;
    }
}
