/*
 * Shows member rows from the public listData list, each with user name, phone, points and a
 * one-based row number. getView inflates a row once, keeps its text views in a ViewHolder set as
 * the view tag, and reuses that holder when the list view passes back a recycled row. The
 * constructor also obtains an ImageLoader from the context.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.Member;
import com.ralvelix.shop.utils.cache.ImageLoader;

import java.util.ArrayList;

public class MemberAdapter extends BaseAdapter {
    /**
     * Callers fill this list directly; getCount, getItem and getView all read it, so its size sets
     * the row count.
     */
    public ArrayList<Member> listData = new ArrayList<>();
    private ImageLoader mImageLoader;
    private Context mContext;
    public MemberAdapter(Context context) {
        mImageLoader = ImageLoader.getInstance(context);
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
        ViewHolder holder;
        // Only a newly inflated row runs findViewById; a recycled row gets its holder from getTag,
        // which works because every inflated row is tagged here.
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView=inflater.inflate(R.layout.item_member3, null);
            holder = new ViewHolder();
            holder.tvAlias = (TextView) convertView.findViewById(R.id.tv_alias1);
            holder.tvPoint = (TextView) convertView.findViewById(R.id.tv_point1);
            holder.tvTelephone = (TextView) convertView.findViewById(R.id.tv_telephone1);
            holder.tvID = (TextView) convertView.findViewById(R.id.tv_id1);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Prints the position to standard output on every bind.
        System.out.println(position+"===============================");
        String alias = listData.get(position).getUserName();
        String telephone = listData.get(position).getCellPhone();
        String point = listData.get(position).getPoint();
        holder.tvAlias.setText(alias);
        holder.tvTelephone.setText(telephone);
        holder.tvPoint.setText(point);
        // The parentheses make position + 1 an int addition before the string conversion, so
        // position 2 shows "3".
        holder.tvID.setText((position+1)+"");
        return convertView;
    }
    static class ViewHolder{
        private TextView tvID;
        private TextView tvAlias;
        private TextView tvTelephone;
        private TextView tvPoint;
    }
}
