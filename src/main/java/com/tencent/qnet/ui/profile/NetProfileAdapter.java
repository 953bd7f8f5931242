/*
 * Shows the network profiles on the main screen, one row per NetProfileItem, caching each built
 * row on its item. A row shows the profile name and description, with a preset label in front for
 * preset profiles, and an edit button. The edit button starts NetEditActivity for a result with
 * the profile ID and whether this row is the config in use. Each newly bound row is passed to
 * MainActivity.updateProfileSelected.
 */
package com.tencent.qnet.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.qnet.R;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class NetProfileAdapter extends BaseAdapter {

    private Context context;
    private List<NetProfileItem> items;

    public NetProfileAdapter(Context context, List<NetProfileItem> items) {
        this.context = context;
        this.items = items;
    }

    public List<NetProfileItem> getItems() {
        return items;
    }

    public void setItems(List<NetProfileItem> items) {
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
        return position;
    }

    /**
     * ListView needs at least one view type, so an empty list reports 1 instead of 0.
     */
    @Override
    public int getViewTypeCount() {
        if (getCount() > 0) {
            return getCount();
        }

        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetProfileItem item = (NetProfileItem) getItem(position);
        NetProfile profile = item.getProfile();
        final String id = profile.ID;

        View view;
        // A cached row is returned without binding the name or description again.
        if (item.getView() != null) {
            return item.getView();
        } else if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.net_profile_item, parent, false);
        } else {
            view = convertView;
        }

        TextView txtName = view.findViewById(com.tencent.qnet.R.id.template_name);
        TextView txtDesc = view.findViewById(com.tencent.qnet.R.id.template_desc);

        txtName.setText(profile.Name);
        if (profile.Preset) {
            txtDesc.setText(String.format("[%s]%s",view.getContext().getResources().getString(com.tencent.qnet.R.string.profile_preset), profile.Desc));
        } else {
            txtDesc.setText(profile.Desc);
        }

        LinearLayout btnEdit = view.findViewById(com.tencent.qnet.R.id.template_edit);
        // The listener is attached only once per view, so it keeps the ID captured at the first
        // binding.
        if (!btnEdit.hasOnClickListeners()) {
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's context is cast to MainActivity, so it must be one.
                    MainActivity activity = (MainActivity) context;
                    final View currentInUseProfile = activity.getCurrentSelectConfigView();

                    Intent intent = new Intent(activity, NetEditActivity.class);
                    intent.putExtra("ID", id);
                    // True when this button's parent row is the view MainActivity reports as
                    // selected; NetEditActivity then refuses deletion.
                    intent.putExtra("Select", currentInUseProfile == v.getParent());
                    activity.startActivityForResult(intent, NetEditActivity.ACTIVITY_CODE);
                }
            });
        }

        item.setView(view);
        // Runs for every row bound here, so MainActivity can update the selection state of the
        // row.
        MainActivity.getMainActivity().updateProfileSelected(item);

        return view;
    }

    /**
     * Wraps each profile in a NetProfileItem in the same order; an empty list gives an empty
     * result.
     */
    public static List<NetProfileItem> CovertToProfileItemList(List<NetProfile> profiles) {
        List<NetProfileItem> itemList = new ArrayList<>();
        for (NetProfile profile : profiles) {
            itemList.add(new NetProfileItem(profile));
        }
        return itemList;
    }
}
