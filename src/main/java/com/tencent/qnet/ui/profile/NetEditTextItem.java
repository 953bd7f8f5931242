/*
 * Stores one int for a parameter; setItemValue replaces it and toString gives the text for its
 * row.
 */
package com.tencent.qnet.ui.profile;

/**
 * A parameter edited as one whole number.
 */
public class NetEditTextItem extends NetEditBaseItem {

    private int m_value;

    public NetEditTextItem(String name, int value) {
        super(name);
        m_value = value;
    }

    public int getValue() {
        return m_value;
    }

    public void setItemValue(int value) {
        m_value = value;
    }

    @Override
    public boolean isTypeEdit() {
        return true;
    }

    /** The value as the row shows it. */
    @Override
    public String toString() {
        // For example, 250 is shown as "250", and negative values keep their sign.
        return Integer.toString(m_value);
    }
}
