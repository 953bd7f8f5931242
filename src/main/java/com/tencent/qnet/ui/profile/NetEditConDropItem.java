/*
 * Stores the pass and drop values for one parameter and shows them as one text.
 */
package com.tencent.qnet.ui.profile;

/**
 * A pass/drop pair of periods in ms, edited together.
 */
public class NetEditConDropItem extends NetEditBaseItem {

    private int m_pass;
    private int m_drop;

    public NetEditConDropItem(String name, int pass, int drop) {
        super(name);
        m_pass = pass;
        m_drop = drop;
    }

    public int getPass() {
        return m_pass;
    }

    public int getDrop() {
        return m_drop;
    }

    public void setItemValue(int pass, int drop) {
        m_pass = pass;
        m_drop = drop;
    }

    @Override
    public boolean isTypeConDrop() {
        return true;
    }

    @Override
    public String toString() {
        // For example, pass 100 and drop 50 are shown as "100 / 50".
        return String.format("%d / %d", m_pass, m_drop);
    }
}
