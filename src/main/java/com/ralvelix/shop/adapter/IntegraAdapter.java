/*
 * Shows members as rows of name, phone and points taken from ZeroBean, reusing row views through a
 * ViewHolder.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.ZeroBean;

import java.util.ArrayList;

/**
 * Member rows (name, phone, points). The caller fills listBean and notifies the adapter.
 */
public class IntegraAdapter extends BaseAdapter {
    /**
     * Public and filled by the caller, who must call notifyDataSetChanged after changing it.
     */
    public ArrayList<ZeroBean> listBean = new ArrayList<ZeroBean>();
    private Context context;

    public IntegraAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return listBean.size();
    }

    @Override
    public Object getItem(int position) {
        return listBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent when no recycled row is available.
            convertView = LayoutInflater.from(context).inflate(R.layout.activity_item_integra, null);
            holder = new ViewHolder();
            // The name and phone reuse the ids tv_alias and tv_telephone, the same ids the
            // selected-member row uses.
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_alias);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_telephone);
            holder.tvPoint = (TextView) convertView.findViewById(R.id.tv_point);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each bind reads the bean at the same index the ListView asks for.
        ZeroBean bean = listBean.get(position);
        holder.tvName.setText(bean.getUserName());
        holder.tvPhone.setText(bean.getCellPhone());
        // Points are shown exactly as the bean returns them, with no label or unit.
        holder.tvPoint.setText(bean.getPoint());
        return convertView;
    }

    /**
     * Caches the three text views found when the row is first inflated.
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvPhone;
        TextView tvPoint;
    }
}
