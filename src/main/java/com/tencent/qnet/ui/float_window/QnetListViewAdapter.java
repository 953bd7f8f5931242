/*
 * Backs the floating window's profile ListView with a list of profile names. It recycles row views
 * through a ViewHolder stored in each row's tag. The selected position is drawn with fixed text
 * and background colours, and other rows use selector resources. FWService builds a new adapter on
 * each profile refresh and calls setSelectPosition when a row is tapped, which redraws the list.
 */
package com.tencent.qnet.ui.float_window;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class QnetListViewAdapter extends BaseAdapter
{

    private List<String> m_data;

    private Context m_context = null;

    /**
     * -1 matches no row, so nothing is highlighted until setSelectPosition is called.
     */
    private int defaultSelection = -1;
    private int text_selected_color;
    private int bg_selected_color;
    private ColorStateList colors;

    public QnetListViewAdapter(Context context, List<String> data)
    {
        m_context = context;
        m_data = data;

        Resources res = m_context.getResources();
        text_selected_color = res.getColor(R.color.fw_text_pressed);
        bg_selected_color = res.getColor(R.color.fw_bg_selected);
        colors = m_context.getResources().getColorStateList(R.color.listview_text_color_selector);
    }

    @Override
    public int getCount()
    {
        // A null list shows as zero rows.
        return m_data == null ? 0 : m_data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return m_data == null ? null : m_data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Inflates a row and stores its holder in the tag only when no recycled view is given;
     * otherwise it reads the holder back from the tag. Both highlight branches reset the text
     * colour and the background, because a recycled row may still carry the look of another
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        View retView = convertView;
        if (convertView == null)
        {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(m_context);
            retView = inflater.
                    inflate(R.layout.fw_profile_item, parent, false);

            holder.txt_item = (TextView) retView.findViewById(R.id.txt_item);
            retView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.txt_item.setText(getItem(position).toString());

        if (position == defaultSelection)
        {
            holder.txt_item.setTextColor(text_selected_color);
            retView.setBackgroundColor(bg_selected_color);
        }
        else
        {
            holder.txt_item.setTextColor(colors);
            retView.setBackgroundResource(R.drawable.fw_listview_color_selector);
        }
        return retView;
    }

    /**
     * Negative positions are ignored and keep the current highlight. A valid position triggers a
     * redraw through notifyDataSetChanged.
     */
    public void setSelectPosition(int position)
    {
        if (position >= 0 && position <= m_data.size())
        {
            defaultSelection = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's TextView so that recycled rows skip findViewById.
     */
    class ViewHolder
    {
        TextView txt_item;
    }
}
