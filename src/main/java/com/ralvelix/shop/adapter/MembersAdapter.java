/*
 * Binds a list of Members to rows showing a one-based number, user name, phone and a pay amount
 * with a currency sign. The caller fills the public listData. getView inflates a row when none is
 * recycled, caches its text views in a ViewHolder tag, then writes the fields of the item at that
 * position. The inflater field is looked up again each time a row is inflated.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.Members;

import java.util.ArrayList;

public class MembersAdapter extends BaseAdapter {
    public ArrayList<Members> listData = new ArrayList<>();
    private Context mContext;
    private LayoutInflater inflater;
    public MembersAdapter(Context context){
        mContext = context;
    }
    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Prints the whole list on each bind, which calls toString on every element.
        System.out.println(listData);
        ViewHolder holder;
        if(convertView == null){
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_item_member,null);
            holder = new ViewHolder();
            holder.payamount = (TextView) convertView.findViewById(R.id.payamount);
            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            holder.cell_phone = (TextView) convertView.findViewById(R.id.cell_phone);
            holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        String payamount = listData.get(position).getPayAmount();
        String username = listData.get(position).getUserName();
        String cellphone = listData.get(position).getCellPhone();
        String tv_id = listData.get(position).getTv_id();
        // Left-to-right evaluation gives (position+1)+"", so position 0 becomes "1"; passing a
        // bare int to setText would be read as a resource id.
        holder.tv_id.setText(position+1+"");
        // The color is set on every bind, so recycled rows keep the same number color.
        holder.tv_id.setTextColor(Color.parseColor("#00ADCB"));
        holder.user_name.setText(username);
        holder.cell_phone.setText(cellphone);
        // String concatenation turns a null pay amount into the text "null".
        holder.payamount.setText("￥"+payamount);
        return convertView;
    }
    static  class ViewHolder{
        private TextView tv_id;
        private TextView user_name;
        private TextView cell_phone;
        private TextView payamount;

    }
}
