/*
 * Holds the name and a lazily set row view. The three isType checks default to false, and a
 * subclass overrides the one that fits it.
 */
package com.tencent.qnet.ui.profile;

import android.view.View;

/**
 * A row of the profile editor: the parameter's name and the row view built for it. Each subclass
 * answers true to the one isType check that NetEditAdapter builds its row by.
 */
public abstract class NetEditBaseItem {

    private final String m_name;
    /**
     * Null until the adapter builds the row and calls setView.
     */
    private View m_view;

    protected NetEditBaseItem(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public View getView() {
        return m_view;
    }

    public void setView(View view) {
        m_view = view;
    }

    public boolean isTypeEdit() {
        return false;
    }

    public boolean isTypeProtocol() {
        return false;
    }

    public boolean isTypeConDrop() {
        return false;
    }
}
