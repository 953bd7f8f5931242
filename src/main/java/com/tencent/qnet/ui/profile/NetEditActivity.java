/*
 * Edits one network profile found by the "ID" intent extra, or builds a new default profile when
 * no profile matches that ID. onCreate calls initNetProfileUI, which fills m_listItems with one
 * NetEditTextItem per name from NetProfile.getSortedList and hands that same list to a
 * NetEditAdapter, whose dialogs change the items in place. Saving copies the name field and the
 * item values back into m_profile through updateProfileFromUI, then adds or edits it through
 * ProposalManager and finishes with RESULT_OK and the profile ID. Back and the up arrow compare a
 * profile built from the UI against m_profile and ask before leaving with changes. Deleting is
 * refused while the "Select" extra is true.
 */
package com.tencent.qnet.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.R;

import java.util.ArrayList;
import java.util.List;

public class NetEditActivity extends AppCompatActivity {

    /**
     * Shared with NetEditAdapter: its edit dialogs write into these items and updateProfileFromUI
     * reads them back, casting every entry to NetEditTextItem, so only that item type may be added
     * here.
     */
    List<NetEditBaseItem> m_listItems = new ArrayList<>();

    NetProfile m_profile = null;
    /**
     * Set when no profile matched the ID; saveProfile uses it to choose AddProposal over
     * EditProposal.
     */
    boolean m_new = false;
    /**
     * Taken from the "Select" extra; when true the delete button only shows a message.
     */
    boolean m_select = false;

    /**
     * Request code the profile list passes to startActivityForResult when it opens this screen.
     */
    public static final int ACTIVITY_CODE = 2343;

    @Override
    public void onBackPressed() {

        // A throwaway profile filled from the UI lets the comparison see unsaved edits without
        // touching m_profile; only the name and the parameters are copied into it, so only those
        // are compared.
        NetProfile profile = NetProfile.createDefault(this);
        updateProfileFromUI(profile);

        boolean changed = isProfileChanged(m_profile, profile);
        // OK saves and finishes; Cancel finishes without setResult, so the caller gets the default
        // canceled result and nothing is stored.
        if (changed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.msg_save_profile))
                    .setPositiveButton(getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveProfile(NetEditActivity.this);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {//添加取消
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetEditActivity.this.finish();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A null side counts as changed. Otherwise the name is compared first, then each parameter in
     * sorted order via getParamValue and equals, and the first difference returns true; for
     * example, only one parameter edited from 0 to 100 still returns true at that name.
     */
    private boolean isProfileChanged(NetProfile p1, NetProfile p2) {
        if (p1 == null || p2 == null) {
            return true;
        }
        if (!p1.Name.equals(p2.Name)) {
            return true;
        }
        {
            List<String> names = NetProfile.getSortedList();
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                if (!p1.getParamValue(name).equals(p2.getParamValue(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_edit);

        ActionBar action = getSupportActionBar();
        action.setDisplayHomeAsUpEnabled(true);

        initNetProfileUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed so it gets the same unsaved-changes prompt.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initNetProfileUI() {
        Intent intent = getIntent();
        String ID = intent.getStringExtra("ID");
        m_select = intent.getBooleanExtra("Select", false);

        final LinearLayout mainLayout = findViewById(com.tencent.qnet.R.id.net_edit_root);

        final LinearLayout btnSave = findViewById(com.tencent.qnet.R.id.btn_save);
        final LinearLayout btnDel = findViewById(com.tencent.qnet.R.id.btn_delete);

        final LinearLayout layoutprofileName = findViewById(com.tencent.qnet.R.id.layoutProfileName);
        ListView listView = findViewById(com.tencent.qnet.R.id.listViewEdit);
        final EditText txtProfileName = findViewById(com.tencent.qnet.R.id.txtProfileName);

        boolean readonly = false;
        final Resources res = this.getResources();
        // The lookup result picks the mode: a missing or unknown ID leads to the new-profile
        // branch.
        m_profile = ProposalManager.GetInstance().GetProposalById(ID);
        if (m_profile != null) {
            // edit
            readonly = m_profile.Preset;
            txtProfileName.setText(m_profile.Name);
            this.setTitle(m_profile.Name);

            if (readonly) {
                mainLayout.removeView(btnSave);
            }
            // This only changes focusability; the adapter's setEnabled below is what stops rows
            // from taking clicks.
            setEnabledAll(layoutprofileName, !readonly);
            setEnabledAll(listView, !readonly);
        } else {
            //new
            m_new = true;
            m_profile = NetProfile.createDefault(this);
            txtProfileName.setText(m_profile.Name);
            this.setTitle(res.getString(R.string.title_create_new_config));

            // A profile that was never stored has nothing to delete.
            mainLayout.removeView(btnDel);
        }

        {
            // Each item keeps its parameter name, so updateProfileFromUI maps values back by name
            // and not by position.
            List<String> names = NetProfile.getSortedList();
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                int iParamVal = m_profile.getParam(name).getIntValue();

                m_listItems.add(new NetEditTextItem(name, iParamVal));
            }

        }

        NetEditAdapter adapter = new NetEditAdapter(this, m_listItems);
        adapter.setEnabled(!readonly);
        listView.setAdapter(adapter);


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveProfile(view.getContext());
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = (Activity) view.getContext();
                if (activity == null) {
                    return;
                }

                // The profile marked as selected may not be deleted; the dialog only informs and
                // the screen stays open.
                if (m_select) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(getResources().getString(R.string.msg_cannot_delete_profile))
                            .setPositiveButton(view.getResources().getString(R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                }

                // The deleted ID goes back with RESULT_OK, the same code saveProfile uses.
                ProposalManager.GetInstance().DeleteProposal(m_profile.ID);

                Intent data = new Intent();
                data.putExtra("ID", m_profile.ID);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }

        });
    }

    /**
     * Unlike the back-press check, this writes the UI values into m_profile itself before passing
     * it to ProposalManager. The context is cast to Activity, so it must be one.
     */
    private void saveProfile(Context context) {
        Activity activity = (Activity) context;
        if (activity == null) {
            return;
        }

        updateProfileFromUI(m_profile);

        if (m_new) {
            ProposalManager.GetInstance().AddProposal(m_profile);
        } else {
            ProposalManager.GetInstance().EditProposal(m_profile);
        }

        Intent intent = new Intent();
        intent.putExtra("ID", m_profile.ID);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Only sets focusability, recursing through every ViewGroup child; unlike the adapter's helper
     * it never calls setEnabled.
     */
    private static void setEnabledAll(View v, boolean enabled) {
        // Consider all descendants of the current view
        v.setFocusable(enabled);
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0; i < vg.getChildCount(); i++)
                setEnabledAll(vg.getChildAt(i), enabled);
        }
    }

    /**
     * The name comes from the text field; each item's int value is written as a decimal string
     * into the matching parameter's StringValue, so an item holding 250 stores "250".
     */
    private void updateProfileFromUI(NetProfile profile) {
        EditText txtProfileName = findViewById(com.tencent.qnet.R.id.txtProfileName);
        profile.Name = txtProfileName.getText().toString();

        for (int i = 0; i < m_listItems.size(); i++) {
            NetEditTextItem item = (NetEditTextItem) m_listItems.get(i);
            String name = item.getName();
            String value = Integer.toString(item.getValue());

            profile.getParam(name).StringValue = value;
        }
    }
}
