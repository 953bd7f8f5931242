/*
 * Feeds the profile editor's ListView with rows of three kinds: a single int value, a protocol
 * choice and a pass/drop pair. Each row view is inflated once, cached on its item through setView,
 * and returned from the cache on later calls. Tapping a row opens an AlertDialog filled with the
 * item's current value in onShow; OK writes the new value into the item and refreshes the value
 * text on the cached row. The m_enabled flag drives isEnabled and is applied recursively to each
 * view built or reused here.
 */
package com.tencent.qnet.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class NetEditAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's own list, not a copy; the dialogs change items inside it and the activity reads
     * them back from it.
     */
    private List<NetEditBaseItem> items;

    /**
     * Only views built or reused after it is set get this state, since cached views are returned
     * before setEnabledAll runs, so it must be set before the list is shown.
     */
    private boolean m_enabled = true;

    public NetEditAdapter(Context context, List<NetEditBaseItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID.
        return position;
    }


    /**
     * One view type per position, so ListView only hands back a convertView that was made for that
     * same position; five items give five types.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Every row is enabled or disabled together by the single flag.
     */
    @Override
    public boolean isEnabled(int position) {
        return m_enabled;
    }

    public void setEnabled(boolean val) {
        m_enabled = val;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetEditBaseItem baseItem = (NetEditBaseItem) getItem(position);

        View view;
        if (convertView == null) {
            // A cached view is returned as is, skipping setEnabledAll and setView below.
            if (baseItem.getView() != null) {
                return baseItem.getView();
            } else if (baseItem.isTypeEdit()) {
                NetEditTextItem item = (NetEditTextItem) baseItem;

                view = LayoutInflater.from(this.context).inflate(R.layout.net_edit_item, parent, false);
                TextView txtName = view.findViewById(com.tencent.qnet.R.id.edit_name);
                // Edit rows get a localized title from the resources; the other two kinds show the
                // raw name.
                String title = getStringResourceByName(this.context, item.getName());
                txtName.setText(title);

                TextView txtValue = view.findViewById(com.tencent.qnet.R.id.editTextValue);
                txtValue.setText(item.toString());

                // The listener finds its item through the parent ListView and the row's position,
                // so the row must be a direct child of a ListView with this adapter.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListView lv = (ListView) v.getParent();

                        NetEditTextItem item = (NetEditTextItem) ((NetEditAdapter) (lv.getAdapter())).getItem(lv.getPositionForView(v));

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(title).setView(R.layout.dialog_edit_value);

                        builder.setPositiveButton(v.getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog d = (AlertDialog) dialog;


                                EditText editval = d.findViewById(com.tencent.qnet.R.id.editValue);
                                String value = editval.getText().toString();

                                // Empty, non-numeric or out-of-range text makes parseInt throw and
                                // leaves 0: "abc" stores 0, "12" stores 12.
                                int iValue = 0;
                                try {
                                    iValue = Integer.parseInt(value);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                item.setItemValue(iValue);

                                // Refreshes the cached row directly instead of notifying the
                                // adapter; getView stored this view on the item.
                                TextView val = item.getView().findViewById(com.tencent.qnet.R.id.editTextValue);
                                val.setText(item.toString());
                            }
                        });
                        builder.setNegativeButton(v.getResources().getString(com.tencent.qnet.R.string.dialog_btn_cancel), null);


                        AlertDialog dialog = builder.create();

                        // The current value is captured when the dialog is built; onShow fills the
                        // field because the dialog's views are found only after it is shown.
                        final int currentValue = item.getValue();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                EditText editText = alertDialog.findViewById(com.tencent.qnet.R.id.editValue);
                                String value = String.format("%d", currentValue);
                                editText.setText(value);

                                // Toggles the soft keyboard; selectAll then lets the first key
                                // press replace the shown value.
                                InputMethodManager inputManager =  (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputManager != null) {
                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                }

                                editText.selectAll();
                            }
                        });
                        dialog.show();
                    }
                });
            } else if (baseItem.isTypeProtocol()) {
                NetEditProtocolItem item = (NetEditProtocolItem) baseItem;

                view = LayoutInflater.from(this.context).inflate(R.layout.net_edit_item, parent, false);
                TextView txtName = view.findViewById(com.tencent.qnet.R.id.edit_name);
                txtName.setText(baseItem.getName());

                TextView txtValue = view.findViewById(com.tencent.qnet.R.id.editTextValue);
                txtValue.setText(item.toString());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListView lv = (ListView) v.getParent();

                        NetEditProtocolItem item = (NetEditProtocolItem) ((NetEditAdapter) (lv.getAdapter())).getItem(lv.getPositionForView(v));

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(item.getName()).setView(R.layout.dialog_edit_protocol);

                        builder.setPositiveButton(v.getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog d = (AlertDialog) dialog;

                                // Reads whichever radio button is checked in the group; the
                                // buttons themselves are created in onShow.
                                RadioGroup rg = (RadioGroup) d.findViewById(com.tencent.qnet.R.id.radiogroup_protocol);
                                RadioButton selRadio = (RadioButton) d.findViewById(rg.getCheckedRadioButtonId());
                                String selProtocol = selRadio.getText().toString();

                                item.setItemValue(selProtocol);
                                TextView val = item.getView().findViewById(com.tencent.qnet.R.id.editTextValue);
                                val.setText(item.toString());
                            }
                        });
                        builder.setNegativeButton(v.getResources().getString(com.tencent.qnet.R.string.dialog_btn_cancel), null);


                        AlertDialog dialog = builder.create();

                        // The protocol text held by the item when the dialog is built; it decides
                        // which radio starts checked.
                        final String value = item.getValue();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                RadioGroup rg = (RadioGroup) alertDialog.findViewById(com.tencent.qnet.R.id.radiogroup_protocol);

                                Resources res = alertDialog.getContext().getResources();
                                // One radio per entry of arr_protocols is added each time this new
                                // dialog is shown; only the entry whose text equals the current
                                // value is pre-checked, and if none matches, none is checked.
                                String[] arrProtocols = res.getStringArray(com.tencent.qnet.R.array.arr_protocols);
                                for (int i = 0; i < arrProtocols.length; i++) {
                                    RadioButton radio = new RadioButton(alertDialog.getContext());
                                    radio.setText(arrProtocols[i]);

                                    if (arrProtocols[i].equals(value)) {
                                        radio.setChecked(true);
                                    }

                                    rg.addView(radio);
                                }
                            }
                        });
                        dialog.show();
                    }
                });
            } else if (baseItem.isTypeConDrop()) {
                NetEditConDropItem item = (NetEditConDropItem) baseItem;

                view = LayoutInflater.from(this.context).inflate(R.layout.net_edit_item, parent, false);
                TextView txtName = view.findViewById(com.tencent.qnet.R.id.edit_name);
                txtName.setText(baseItem.getName());

                TextView txtValue = view.findViewById(com.tencent.qnet.R.id.editTextValue);
                txtValue.setText(item.toString());

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ListView lv = (ListView) v.getParent();

                        NetEditConDropItem item = (NetEditConDropItem) ((NetEditAdapter) (lv.getAdapter())).getItem(lv.getPositionForView(v));

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(item.getName()).setView(R.layout.dialog_edit_con_drop);

                        builder.setPositiveButton(v.getResources().getString(com.tencent.qnet.R.string.dialog_btn_OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog d = (AlertDialog) dialog;


                                EditText editPass = d.findViewById(com.tencent.qnet.R.id.edit_pass);
                                EditText editDrop = d.findViewById(com.tencent.qnet.R.id.edit_drop);

                                String strPass = editPass.getText().toString();
                                String strDrop = editDrop.getText().toString();

                                // As in the single-value editor, input that does not parse as an
                                // int is stored as 0; a bad pass value leaves drop at 0 too.
                                int iPass = 0;
                                int iDrop = 0;
                                try {
                                    iPass = Integer.parseInt(strPass);
                                    iDrop = Integer.parseInt(strDrop);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                item.setItemValue(iPass, iDrop);

                                TextView val = item.getView().findViewById(com.tencent.qnet.R.id.editTextValue);
                                val.setText(item.toString());
                            }
                        });
                        builder.setNegativeButton(v.getResources().getString(com.tencent.qnet.R.string.dialog_btn_cancel), null);


                        AlertDialog dialog = builder.create();

                        // Both values are captured before showing, because onShow runs after this
                        // method returns.
                        final int pass = item.getPass();
                        final int drop = item.getDrop();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                EditText editPass = alertDialog.findViewById(com.tencent.qnet.R.id.edit_pass);
                                EditText editDrop = alertDialog.findViewById(com.tencent.qnet.R.id.edit_drop);

                                editPass.setText(String.format("%d", pass));
                                editDrop.setText(String.format("%d", drop));

                                InputMethodManager inputManager =  (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputManager != null) {
                                    inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                }

                                // Only the pass field is selected; the drop field keeps its cursor
                                // at the default place.
                                editPass.selectAll();
                            }
                        });
                        dialog.show();
                    }
                });
            } else {
                view = null;
            }
        } else {
            // With one view type per position, this is the view made earlier for this same
            // position.
            view = convertView;
        }
        // Applies the adapter's enabled state to the row and all its children.
        setEnabledAll(view, m_enabled);

        // Caches the view on the item so later calls return it and the dialogs can update its
        // value text.
        baseItem.setView(view);
        return view;
    }

    /**
     * Looks up a string resource named "net_title_" plus the given name in this package; with no
     * such resource the name itself is returned, so a name "abc" shows as "abc" unless
     * net_title_abc exists.
     */
    private String getStringResourceByName(Context context, String aString) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(String.format("net_title_%s", aString), "string", packageName);
        if (resId == 0) {
            return aString;
        } else {
            return context.getString(resId);
        }
    }

    /**
     * Sets both enabled and focusable on the view and, through recursion, on each child of a
     * ViewGroup.
     */
    private static void setEnabledAll(View v, boolean enabled) {
        // Consider all descendants of the current view
        v.setEnabled(enabled);

        v.setFocusable(enabled);
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for(int i = 0; i < vg.getChildCount(); i++)
                setEnabledAll(vg.getChildAt(i), enabled);
        }
    }
}
