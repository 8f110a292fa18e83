/*
 * Shows search results as rows of item name, price and unit, read from the public mSreachObjInfo
 * list that callers fill. getView inflates a row only when no recycled view is given, caches the
 * three text views in a ViewHolder tag, and binds the item at the requested position.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.SreachObjInfo;

import java.util.ArrayList;

public class ObjInfomationAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * getCount, getItem and getView all read this list, so its size sets the number of rows.
     */
    public ArrayList<SreachObjInfo>mSreachObjInfo= new ArrayList<>();
    private LayoutInflater mInflater;
    public ObjInfomationAdapter(Context context){
        mContext = context;
    }

    @Override
    public int getCount() {
        return  mSreachObjInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mSreachObjInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            // The inflater is fetched from the context on each inflation and kept in the field.
            mInflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.activity_obj_item,null);
            holder=new ViewHolder();
            holder.tv_obj_name= (TextView) convertView.findViewById(R.id.tv_obj_name);
            holder.tv_obj_price= (TextView) convertView.findViewById(R.id.tv_obj_price);
            holder.tv_obj_unit= (TextView) convertView.findViewById(R.id.tv_obj_unit);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        String name = mSreachObjInfo.get(position).getItemName();
        String unit = mSreachObjInfo.get(position).getItemUnit();
        // The price is an int, so it shows with no decimal part; 1250 shows as "1250".
        int price = mSreachObjInfo.get(position).getItemPrice();
        holder.tv_obj_name.setText(name);
        // Appending "" turns the int into text, because setText with a bare int would look up a
        // string resource instead.
        holder.tv_obj_price.setText(price+"");
        holder.tv_obj_unit.setText(unit);
        return convertView;
    }
    static class ViewHolder{
        private TextView tv_obj_name;
        private TextView tv_obj_price;
        private TextView tv_obj_unit;
    }
}
